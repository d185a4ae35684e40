import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** With ONLINE set to N and no link in the app properties, nothing is sent and no link is offered. */
public class OfflineTest {

    @Test
    public void offlineOffersNoUploadAndNoWebLink() throws Exception {
        // ONLINE off and the link line removed from the app properties.
        Game.start("ONLINE", "N", "MIDlet-Info-URL", null);
        Game.firstStartToMenu();
        assertNull(GameController.resultsServer);
        // Flag 12 clear means no web link is offered.
        assertFalse(GameController.screen.isFlag(12));
        GameController.highNames[0] = "ANNA";
        GameController.highScores[0] = 30;
        Game.select(4);
        Game.press(Game.FIRE);
        Game.await("the best times", () -> Game.page() == 23);
        // FIRE on the best times would send them; offline the page stays and no request is made
        // within 300 ms.
        Game.press(Game.FIRE);
        Game.sleep(300);
        assertEquals(23, Game.page());
        assertNull(GameController.resultsRequest);
    }
}
