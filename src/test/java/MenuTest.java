/*
 * Runs one game for the whole class and returns to the main menu before each test. Tests drive
 * menu pages by key presses and check labels, texts and the Settings and HighScores records.
 * Because the game is shared, a test that changes a setting such as the language sets it back
 * before ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the menu book: options, language, help, about, best times, web link. */
public class MenuTest {

    /**
     * Main menu entry indices; the page each entry opens is passed separately to open.
     */
    static final int OPTIONS = 3, BEST_TIMES = 4, HELP = 5, ABOUT = 6, WEB_LINK = 7;

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu();
    }

    /**
     * Backs out at most five pages, so a test that ends deep in the menu still leaves the next one
     * on page 0.
     */
    @Before
    public void backToTheMainMenu() {
        for (int i = 0; i < 5 && Game.page() != 0; i++) {
            Game.press(Game.SOFT_RIGHT);
        }
        Game.await("the main menu", () -> Game.page() == 0 && GameController.pauseState == -1);
    }

    /**
     * Selects a main menu entry, confirms it and waits until the given page index is shown.
     */
    private static void open(int entry, int page) {
        Game.select(entry);
        Game.press(Game.FIRE);
        Game.await("page " + page, () -> Game.page() == page);
    }

    @Test
    public void optionsSwitchSoundAndVolumeAndAreSavedOnLeaving() throws Exception {
        open(OPTIONS, 1);
        assertTrue(Platform.isSoundEnabled());
        Game.press(Game.FIRE);
        assertFalse(Platform.isSoundEnabled());
        assertEquals("Sound: off", Game.label(12));
        Game.press(Game.FIRE);
        assertEquals("Sound: on", Game.label(12));

        Game.select(1);
        // Fixes a known starting volume so that the label steps that follow are predictable.
        Platform.setVolume(60);
        Game.press(Game.RIGHT);
        assertEquals("Volume: 4", Game.label(11));
        Game.press(Game.RIGHT);
        assertEquals("Volume: on", Game.label(11));
        // Five steps left from the highest setting are expected to reach off. One step right from
        // off then gives volume 20.
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        assertEquals("Volume: off", Game.label(11));
        Game.press(Game.RIGHT);
        assertEquals(20, Platform.getVolume());

        Game.press(Game.SOFT_RIGHT);
        Game.await("the main menu", () -> Game.page() == 0);
        // The Settings record is read in this order: volume byte, sound flag, language index.
        // Leaving the options is what writes it.
        DataInputStream settings = Game.record("Settings");
        assertEquals(20, settings.readByte());
        assertTrue(settings.readBoolean());
        assertEquals(0, settings.readByte());
    }

    @Test
    public void languageChosenFromTheMenuReloadsTheTexts() throws Exception {
        open(OPTIONS, 1);
        Game.select(2);
        Game.press(Game.FIRE);
        Game.await("the language page", () -> Game.page() == 4);
        Game.select(1);
        Game.press(Game.FIRE);
        Game.await("the options", () -> Game.page() == 1);
        // With language index 1 the texts switch to Polish, so text 0 and the sound label change
        // at once.
        assertEquals("Kontynuuj", Game.text(0));
        assertTrue(Game.label(12).startsWith("Dźwięk: "));
        DataInputStream settings = Game.record("Settings");
        settings.readByte();
        settings.readBoolean();
        assertEquals(1, settings.readByte());

        // The first language is restored because later tests in this class share the same running
        // game.
        Game.select(2);
        Game.press(Game.FIRE);
        Game.await("the language page", () -> Game.page() == 4);
        Game.select(0);
        Game.press(Game.FIRE);
        Game.await("the options", () -> Game.page() == 1);
        assertEquals("Continue", Game.text(0));
    }

    @Test
    public void helpOpensInThePopupAndScrolls() {
        open(HELP, 2);
        Popup help = GameController.screen.overlay;
        assertNotNull(help);
        assertEquals(0, help.scroll);
        // A long hold scrolls over several frames. The shorter hold on UP must lower the scroll
        // but need not bring it back to 0.
        Game.hold(Game.DOWN, 400);
        assertTrue(help.scroll > 0);
        int scrolled = help.scroll;
        Game.hold(Game.UP, 150);
        assertTrue(help.scroll < scrolled);
        Game.press(Game.SOFT_RIGHT);
        Game.await("the main menu", () -> Game.page() == 0);
    }

    @Test
    public void aboutShowsTheVersionVendorAndName() {
        String about = Game.label(10);
        assertTrue(about, about.contains("1.0.0") && about.contains("Flame Run team"));
        // Label 10 is the about text; it must not contain a "/".
        assertFalse(about, about.contains("/"));
        open(ABOUT, 2);
        assertNotNull(GameController.screen.overlay);
    }

    @Test
    public void bestTimesListEveryLevelAndResetEmptiesThem() throws Exception {
        // Sets level 1's best entry in memory before the table is built. 75 seconds shows as
        // 01:15, and every other level shows the default name with 00:00.
        GameController.highNames[1] = "ANNA";
        GameController.highScores[1] = 75;
        open(BEST_TIMES, 23);
        Page table = Game.currentPage();
        for (int level = 0; level < GameScreen.levelCount; level++) {
            String time = level == 1 ? "ANNA: 01:15" : "Nick: 00:00";
            assertEquals(Game.text(79 + level) + " - " + time, table.getEntry(level).getText(GameController.screen));
        }
        Game.press(Game.SOFT_RIGHT);

        open(OPTIONS, 1);
        Game.select(3);
        Game.press(Game.FIRE);
        // Page 6 is the reset prompt, and entry 0 confirms the reset.
        Game.await("the reset prompt", () -> Game.page() == 6);
        Game.select(0);
        Game.press(Game.FIRE);
        Game.await("the options", () -> Game.page() == 1);
        assertEquals(0, GameController.highScores[1]);
        DataInputStream record = Game.record("HighScores");
        // The HighScores record holds one UTF name followed by one short time for each level, in
        // level order; after a reset every pair is empty and zero.
        for (int level = 0; level < GameScreen.levelCount; level++) {
            assertEquals("", record.readUTF());
            assertEquals(0, record.readShort());
        }
    }

    @Test
    public void webLinkIsHandedToThePlatform() {
        // Flag 12 marks the web link as offered; it is expected here, where the game's properties
        // give a link.
        assertTrue(GameController.screen.isFlag(12));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the test can see the request text. The finally block
        // restores the old stream even if the wait times out.
        System.setOut(new PrintStream(printed, true));
        try {
            open(WEB_LINK, 0);
            Game.await("the request", () -> printed.toString().contains("http://127.0.0.1:8765/"));
        } finally {
            System.setOut(out);
        }
        Game.await("the menu again", () -> GameController.getStage() == 3);
    }
}
