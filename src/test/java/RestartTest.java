import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

/** What one start stores is read back at the next: each start runs in a JVM of its own. */
public class RestartTest {

    @Test
    public void theNextStartSkipsTheLanguagePageAndOffersToContinue() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        String first = start(home, "first");
        assertTrue(first, first.contains("FIRST DONE"));
        String second = start(home, "second");
        assertTrue(second, second.contains("PAGE 7 Kontynuuj CONTINUE true"));
        assertTrue(second, second.contains("CONTINUED AT 1"));
    }

    private static String start(File home, String which) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + home,
            "-Dgame.rms=file", "RestartTest", which).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                output.write(buffer, 0, n);
            }
        }
        process.waitFor();
        return output.toString("UTF-8");
    }

    /** One start: the first chooses Polish and clears level 1, the second reports what it shows. */
    public static void main(String[] args) throws Exception {
        try {
            Game.start();
            if (args[0].equals("first")) {
                Game.await("the language page", () -> Game.page() == 5);
                Game.press(Game.DOWN, Game.FIRE);
                Game.await("the sound prompt", () -> Game.page() == 7 && GameController.pauseState == -1);
                Game.press(Game.FIRE);
                Game.await("the main menu", () -> Game.page() == 0 && GameController.pauseState == -1);
                Game.newGameToPlay();
                Game.clearLevel();
                Game.await("the name entry", () -> GameController.getStage() == 5);
                Game.press(Game.KEY_NUM2, Game.SOFT_LEFT);
                Game.await("the next level's choice", () -> GameScreen.menuOpen);
                System.out.println("FIRST DONE");
            } else {
                Game.await("the sound prompt", () -> Game.page() == 7);
                System.out.println("PAGE " + Game.page() + " " + Game.text(0) + " CONTINUE "
                    + GameController.screen.isFlag(11));
                Game.await("the prompt to take keys", () -> GameController.pauseState == -1);
                Game.press(Game.FIRE);
                Game.await("the main menu", () -> Game.page() == 0 && GameController.pauseState == -1);
                Game.select(0);
                Game.press(Game.FIRE);
                Game.await("the saved level", () -> GameController.getStage() == 4);
                System.out.println("CONTINUED AT " + GameScreen.currentLevel);
            }
        } finally {
            System.exit(0);
        }
    }
}
