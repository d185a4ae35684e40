import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: runs the game in MicroEmulator (headless, in this JVM) as the host runs it, with
 * the app properties of game.jad (some replaced), and presses its keys.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the game; properties are name, value pairs that replace or add JAD lines. */
    static void start(String... properties) throws IOException {
        Properties jad = new Properties();
        try (InputStream in = new java.io.FileInputStream("game.jad")) {
            jad.load(in);
        }
        // Values come in name, value pairs; an odd count throws.
        for (int i = 0; i < properties.length; i += 2) {
            // A null value drops the line altogether, as with a link that must be absent.
            if (properties[i + 1] == null) {
                jad.remove(properties[i]);
            } else {
                jad.setProperty(properties[i], properties[i + 1]);
            }
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            for (String name : jad.stringPropertyNames()) {
                // Written as "name: value"; Properties.load takes ':' as a separator, so both
                // forms read back.
                out.write(name + ": " + jad.getProperty(name) + "\n");
            }
        }
        // The record store backend comes from the game.rms system property, memory unless it is
        // set.
        String rms = System.getProperty("game.rms", "memory");
        // The system class loader makes the game's classes the same ones this test loads, so tests
        // read and set the game's static fields directly. The screen is 240 x 320.
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--resizableDevice",
            "240", "320", "--propertiesjad", file.getPath(), "GameMidlet"});
        await("the first page of the menu", () -> GameController.getStage() == 3);
    }

    /** Starts the game and goes on to its main menu in the first language, sound on. */
    static void startToMenu() throws IOException {
        start();
        firstStartToMenu();
    }

    /** From the language page of a first start to the main menu: the first language, sound on. */
    static void firstStartToMenu() {
        // A first start asks for the language and then about sound; FIRE takes the first entry of
        // each.
        await("the language page", () -> page() == 5);
        press(FIRE);
        await("the sound prompt", () -> page() == 7 && GameController.pauseState == -1);
        press(FIRE);
        await("the main menu after its opening", () -> page() == 0 && GameController.getStage() == 3
            && GameController.pauseState == -1);
    }

    /** From the main menu through the level choice, the level's pages and start prompt into play. */
    static void newGameToPlay() {
        newGameToLevelChoice();
        playChosenLevel();
    }

    /** From the main menu to the first level's choice screen, confirming over a save. */
    static void newGameToLevelChoice() {
        select(1);
        press(FIRE);
        // A saved game first brings up the prompt on page 18, whose entry 0 confirms.
        await("the level choice or the save prompt", () -> GameScreen.menuOpen || page() == 18);
        if (page() == 18) {
            select(0);
            press(FIRE);
        }
        await("the level choice", () -> GameController.getStage() == 4 && GameScreen.menuOpen && !GameScreen.menuMoving);
    }

    /** Back to the main menu from wherever the game is. */
    static void toMainMenu() {
        // At most 20 key actions; if the menu is still not reached, the await after the loop fails
        // the test.
        for (int i = 0; i < 20; i++) {
            int stage = GameController.getStage();
            if (stage == 3 && page() == 0 && GameController.pauseState == -1) {
                return;
            } else if (GameController.paused) {
                // Entry 2 of the pause menu goes back to the main menu.
                select(2);
                press(FIRE);
            } else if (stage == 3) {
                // back, or the only way on from a notice page
                int shown = page();
                // A page that SOFT_RIGHT does not leave is a notice page, which FIRE moves on
                // from.
                press(SOFT_RIGHT);
                if (page() == shown) {
                    press(FIRE);
                }
            } else if (stage == 5) {
                // The name entry is ended by key 0 and then soft left.
                press(KEY_NUM0, SOFT_LEFT);
            } else if (GameScreen.endScreen) {
                await("the end text", () -> GameScreen.endStage == 2);
                press(SOFT_LEFT);
            } else if (GameScreen.inTransition) {
                // Keys are pressed only once the transition has come to the point where it takes
                // them.
                await("the transition to take keys", () -> !GameScreen.transitionDone);
                press(SOFT_LEFT);
            } else if (GameScreen.menuOpen) {
                await("the level choice to settle", () -> !GameScreen.menuMoving);
                // In training or at the first level, SOFT_RIGHT leaves the choice; otherwise the
                // level is played and a later pass pauses it.
                if (GameScreen.menuMode == 1 || GameScreen.currentLevel == 0) {
                    press(SOFT_RIGHT);
                } else {
                    playChosenLevel();
                }
            } else if (GameScreen.dialogOpen) {
                press(FIRE);
            } else if (GameScreen.introActive) {
                press(LEFT);
            } else {
                press(SOFT_RIGHT);
                await("the pause menu", () -> GameController.paused);
            }
            sleep(100);
        }
        await("the main menu", () -> GameController.getStage() == 3 && page() == 0 && GameController.pauseState == -1);
    }

    /** From the level choice screen into play. */
    static void playChosenLevel() {
        await("the level choice to settle", () -> !GameScreen.menuMoving);
        press(FIRE);
        await("the level's pages", () -> GameScreen.dialogOpen);
        // At most six confirms, in case the pages do not close.
        for (int i = 0; i < 6 && GameScreen.dialogOpen; i++) {
            press(FIRE);
        }
        await("the start prompt", () -> !GameScreen.dialogOpen && GameScreen.introActive);
        press(LEFT);
        await("play", () -> !GameScreen.introActive);
    }

    /** Drains the car's bonus time as hits do, and confirms the cleared level. */
    static void clearLevel() {
        // Just above zero, so both run out within a few frames as they would after hits.
        GameScreen.bonusTime = 2;
        GameScreen.powerTimer = 2;
        await("the cleared transition", () -> GameScreen.inTransition && GameScreen.transitionStep == 1);
        press(SOFT_LEFT);
        await("the level to close", () -> !GameScreen.inTransition);
    }

    static int page() {
        return GameController.screen.getCurrentIndex();
    }

    static Page currentPage() {
        return GameController.screen.currentPage;
    }

    static String label(int index) {
        return GameController.screen.labels[index];
    }

    static String text(int id) {
        return GameController.textBundle.getString(id);
    }

    /** Moves the cursor of the current page to the entry. */
    static void select(int entry) {
        // At most 30 steps down; an entry still not reached fails the test.
        for (int i = 0; i < 30 && currentPage().selectedIndex != entry; i++) {
            press(DOWN);
        }
        if (currentPage().selectedIndex != entry) {
            throw new AssertionError("entry " + entry + " cannot be selected on page " + page());
        }
    }

    /** Presses and releases each key, a few frames of the game loop apart. */
    static void press(int... keyCodes) {
        for (int code : keyCodes) {
            // Each key is held 90 ms and followed by 90 ms without a key.
            hold(code, 90);
        }
    }

    static void hold(int keyCode, int millis) {
        // A menu page ignores keys until a frame without a key has passed since it opened.
        await("the page to take keys", () -> !(GameController.getStage() == 3 || GameController.paused)
            || !GameController.screen.dirty);
        Platform canvas = (Platform) Platform.getCanvas();
        canvas.keyPressed(keyCode);
        sleep(millis);
        canvas.keyReleased(keyCode);
        sleep(90);
    }

    static void await(String what, Condition condition) {
        // Every wait gives up after 15 s, naming the stage and page it stopped at.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (stage " + GameController.getStage()
                    + ", page " + page() + ")");
            }
            sleep(20);
        }
    }

    static DataInputStream record(String name) {
        return Platform.openRecord(name);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    interface Painter {
        void paint(Graphics g);
    }

    /** The pixels of an image of the size that the painter draws on. */
    static int[] pixels(Painter painter, int width, int height) {
        Image image = Image.createImage(width, height);
        painter.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /** The colour at the centre of a 64 x 64 image that the painter draws on. */
    static int colourOf(Painter painter) {
        // Index 32 * 64 + 32 = 2080 is pixel (32, 32).
        return pixels(painter, 64, 64)[32 * 64 + 32];
    }

    /** True when the painter draws some pixel in the colour on a screen-sized image. */
    static boolean painted(Painter painter, int colour) {
        for (int pixel : pixels(painter, Platform.screenWidth, Platform.screenHeight)) {
            if (pixel == colour) {
                return true;
            }
        }
        return false;
    }

    static final int KEY_NUM0 = Canvas.KEY_NUM0, KEY_NUM1 = Canvas.KEY_NUM1, KEY_NUM2 = Canvas.KEY_NUM2,
        KEY_NUM9 = Canvas.KEY_NUM9, CLEAR = -8;
}
