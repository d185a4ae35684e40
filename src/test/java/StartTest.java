import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The start: loading, intro, language and sound prompts, the main menu. */
public class StartTest {

    @Test
    public void firstStartReachesTheMenuInTheChosenLanguage() throws Exception {
        Game.start();
        Game.await("the language page", () -> Game.page() == 5);
        Page languages = Game.currentPage();
        assertEquals(2, countEntries(languages));
        assertEquals("English", languages.getEntry(0).getText(GameController.screen));
        assertEquals("Polski", languages.getEntry(1).getText(GameController.screen));

        Game.press(Game.DOWN, Game.FIRE);
        Game.await("the sound prompt", () -> Game.page() == 7);
        assertEquals("Kontynuuj", Game.text(0));
        DataInputStream settings = Game.record("Settings");
        settings.readByte();
        settings.readBoolean();
        assertEquals(1, settings.readByte());

        Game.await("the prompt to take keys", () -> GameController.pauseState == -1);
        Game.press(Game.DOWN, Game.FIRE);
        Game.await("the main menu after its opening", () -> Game.page() == 0 && GameController.getStage() == 3
            && GameController.pauseState == -1);
        assertEquals(0, Platform.getVolume());
        assertEquals("Głośność: wył.", Game.label(11));
        assertFalse("no save: no continue entry", GameController.screen.isFlag(11));
        assertEquals(1, Game.currentPage().selectedIndex);
        Game.press(Game.DOWN);
        assertEquals(2, Game.currentPage().selectedIndex);
        assertTrue(GameController.hasPlayed);

        assertThrows("a book that cannot be read fails its load", RuntimeException.class,
            () -> new PageBook().load(Platform.resourceContext(), "/missing.smi"));
    }

    private static int countEntries(Page page) {
        int count = 0;
        try {
            while (true) {
                page.getEntry(count);
                count++;
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            return count;
        }
    }
}
