/*
 * Opens the exit prompt from main menu entry 8 and confirms it with the left soft key. It then
 * waits for the game loop to stop and for the emulator to drop the game's MIDlet.
 */
import org.junit.Test;

/** Exit: the loop ends and the MIDlet is destroyed. */
public class ExitTest {

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        Game.startToMenu();
        Game.select(8);
        Game.press(Game.FIRE);
        Game.await("the exit prompt", () -> Game.page() == 3);
        Game.press(Game.SOFT_LEFT);
        Game.await("the end of the loop", () -> !Platform.running);
        Game.await("the MIDlet to go", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }
}
