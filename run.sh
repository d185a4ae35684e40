#!/usr/bin/env bash
# Builds the game, starts the stand-in results server (stubs/ResultsServer.java, log results.log)
# and runs the game in MicroEmulator 2.0.4 at 240x320 with the app properties of game.jad.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
java stubs/ResultsServer.java 8765 results.log &
server=$!
trap 'kill $server' EXIT
java -cp "$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar:target/classes" \
    org.microemu.app.Main --resizableDevice 240 320 --propertiesjad game.jad GameMidlet
