import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host runs: it sets up the device layer and the game and starts the loop.
 */
public final class GameMidlet extends MIDlet {

    protected void startApp () {
        // startApp runs again after every pause; this guard stops a second canvas and loop thread
        // from starting.
        if (!Platform.running) {
            Platform.init (this);
            GameController.getInstance (this);
            Platform.start ();
        }
    }

    protected void pauseApp () {
        GameController.pauseGame ();
    }

    protected void destroyApp (boolean unconditional) {
        Platform.running = false;
    }
}
