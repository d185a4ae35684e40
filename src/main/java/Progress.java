import javax.microedition.midlet.MIDlet;

/**
 * The web link: a platform request for the link that the app properties name (MIDlet-Info-URL).
 */
public final class Progress {

    private static Thread request;
    /**
     * Written by the request thread and read by the caller's thread.
     */
    private static volatile boolean done;

    /** True when the app properties name a link. */
    public static boolean isSupported () {
        String link = link ();
        return link != null && link.length () > 0;
    }

    /** Starts the request on the first call; true once it has been handed to the platform. */
    public static boolean isFinished () {
        if (request == null) {
            // Cleared before the thread starts, so a finished earlier request cannot end this one
            // at once.
            done = false;
            request = new Thread () {
                public void run () {
                    try {
                        Platform.resourceContext ().platformRequest (link ());
                    } catch (Exception e) {
                    }
                    // Set even when the platform throws, so a caller polling isFinished always
                    // stops waiting.
                    done = true;
                }
            };
            request.start ();
        }
        if (done) {
            // Forgetting the finished thread lets the next call send the request again.
            request = null;
        }
        return done;
    }

    private static String link () {
        MIDlet midlet = Platform.resourceContext ();
        return midlet == null ? null : midlet.getAppProperty ("MIDlet-Info-URL");
    }
}
