import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Best time name entry and the upload of a best time to the results server stand-in. */
public class ResultsTest {

    static ResultsServer server;

    @BeforeClass
    public static void start() throws Exception {
        File log = File.createTempFile("results", ".log");
        log.deleteOnExit();
        server = new ResultsServer(0, log.getPath());
        Game.start("Results-Server", "http://127.0.0.1:" + server.port() + "/results");
        Game.firstStartToMenu();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void backToTheMainMenu() {
        Game.toMainMenu();
    }

    @Test
    public void aQualifyingTimeIsNamedByMultiTapAndSaved() throws Exception {
        Game.newGameToPlay();
        GameScreen.levelTimer = 42;
        Game.clearLevel();
        Game.await("the name entry", () -> GameController.getStage() == 5);
        assertEquals(Game.text(35) + Game.text(79) + " " + Game.text(40), String.join(" ", GameScreen.resultLines));

        MultiTapField entry = GameController.nameField;
        GameController.nameField = new MultiTapField("BA", GameController.textBundle, 6, true);
        Game.press(Game.CLEAR);
        assertEquals("one delete in the compact field takes one character", "B", GameController.nameField.text);
        GameController.nameField = entry;

        while (GameController.nameField.text.length() > 0) {
            Game.press(Game.CLEAR);
        }
        Game.press(Game.SOFT_LEFT);
        assertEquals("an empty name is not taken", 5, GameController.getStage());
        Game.press(Game.KEY_NUM2, Game.KEY_NUM2);
        assertEquals("the same key again cycles", "B", GameController.nameField.text);
        Game.press(Game.RIGHT, Game.KEY_NUM2);
        assertEquals("B" + "A", GameController.nameField.text);
        Game.sleep(600);
        Game.press(Game.KEY_NUM9, Game.KEY_NUM9, Game.KEY_NUM9);
        assertEquals("BAY", GameController.nameField.text);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("BA", GameController.nameField.text);
        Game.press(Game.SOFT_LEFT);

        Game.await("the next level's choice", () -> GameController.getStage() == 4 && GameScreen.menuOpen);
        assertEquals(1, GameScreen.menuIndex);
        DataInputStream scores = Game.record("HighScores");
        assertEquals("BA", scores.readUTF());
        assertEquals(42, scores.readShort());
        for (int level = 1; level < GameScreen.levelCount; level++) {
            scores.readUTF();
            scores.readShort();
        }
        assertEquals("the first record holds every level", -1, scores.read());
    }

    @Test
    public void aNameEnteredInTrainingLeadsBackToTheMenu() {
        GameScreen.levelCleared[0] = true;
        GameController.highScores[0] = 0;
        Game.select(2);
        Game.press(Game.FIRE);
        Game.await("the level choice", () -> GameScreen.menuOpen && !GameScreen.menuMoving);
        GameScreen.menuIndex = 0;
        Game.playChosenLevel();
        Game.clearLevel();
        Game.await("the name entry", () -> GameController.getStage() == 5);
        Game.press(Game.KEY_NUM2, Game.SOFT_LEFT);
        Game.await("the main menu", () -> GameController.getStage() == 3 && Game.page() == 0);
        assertEquals("A", GameController.highNames[0]);
    }

    @Test
    public void aTimeNoBetterThanTheBestIsNotNamed() {
        GameController.highScores[0] = 30;
        Game.newGameToPlay();
        GameScreen.levelTimer = 30;
        Game.clearLevel();
        Game.await("the next level's choice", () -> GameScreen.menuOpen);
        assertEquals(4, GameController.getStage());
        assertEquals(30, GameController.highScores[0]);
    }

    private static void offerUpload(int level) {
        Game.select(4);
        Game.press(Game.FIRE);
        Game.await("the best times", () -> Game.page() == 23);
        Game.select(level);
        Game.press(Game.FIRE);
    }

    @Test
    public void anUploadTheServerTakesLeadsToPage21() {
        GameController.highNames[2] = "OLA";
        GameController.highScores[2] = 61;
        offerUpload(2);
        Game.await("the upload prompt", () -> Game.page() == 24);
        assertEquals(Game.text(109) + " " + Game.text(81) + " " + Game.text(110), Game.label(14));
        Game.press(Game.FIRE);
        Game.await("the answer", () -> Game.page() == 21);
        assertEquals(Arrays.asList("OlympicFire\t3\tOLA\t61\tLOCAL"), server.recorded());
    }

    @Test
    public void anUnreachableServerLeadsToPage22() throws Exception {
        ResultsServer closed = new ResultsServer(0, File.createTempFile("closed", ".log").getPath());
        int port = closed.port();
        closed.stop();
        GameController.resultsServer = "http://127.0.0.1:" + port + "/results";
        try {
            GameController.highNames[3] = "EWA";
            GameController.highScores[3] = 90;
            offerUpload(3);
            Game.await("the upload prompt", () -> Game.page() == 24);
            Game.press(Game.FIRE);
            Game.await("the failure", () -> Game.page() == 22);
        } finally {
            GameController.resultsServer = "http://127.0.0.1:" + server.port() + "/results";
        }
    }

    @Test
    public void aLevelWithoutTimeOffersNoUpload() {
        GameController.highScores[5] = 0;
        offerUpload(5);
        Game.sleep(300);
        assertEquals(23, Game.page());
    }
}
