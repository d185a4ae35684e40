/*
 * Builds a GET query from a result, sends it on a thread that the constructor starts, and reads
 * the whole response body to set status, which callers poll. A body starting with OK gives 1; any
 * other body, or a response other than HTTP 200, gives 3; any exception while opening, requesting
 * or reading gives 4. Until run finishes, status keeps its default of 0.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a best time to the results server in its own thread. The server answers a line that
 * starts with OK when it took the result.
 */
public final class ResultsUploader implements Runnable {

    /** 0 while sending, 1 taken, 3 refused, 4 the server could not be reached. */
    public volatile int status;

    private final String url;

    /** values: time, level, id. */
    public ResultsUploader (String server, String game, String name, String[] values) {
        // Joins with & when the server address already carries a query: "host/r?x=1" gets
        // "&game=…", while "host/r" gets "?game=…". values needs at least three entries, in the
        // order time, level, id.
        url = server + (server.indexOf ('?') < 0 ? "?" : "&") + "game=" + encode (game) + "&name=" + encode (name)
                + "&time=" + encode (values [0]) + "&level=" + encode (values [1]) + "&id=" + encode (values [2]);
        // The thread starts inside the constructor, so status can change as soon as the object
        // exists.
        new Thread (this).start ();
    }

    public void run () {
        HttpConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpConnection) Connector.open (url);
            connection.setRequestMethod (HttpConnection.GET);
            StringBuffer answer = new StringBuffer ();
            // Any other response code leaves answer empty, which ends as status 3 below.
            if (connection.getResponseCode () == HttpConnection.HTTP_OK) {
                input = connection.openInputStream ();
                int c;
                while ((c = input.read ()) != -1) {
                    answer.append ((char) c);
                }
            }
            status = answer.toString ().startsWith ("OK") ? 1 : 3;
        } catch (Exception e) {
            status = 4;
        } finally {
            // Errors while closing are ignored so that they cannot replace the status already set.
            try {
                if (input != null) {
                    input.close ();
                }
                if (connection != null) {
                    connection.close ();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps ASCII letters, digits, '-', '_' and '.', and writes everything else as '%' plus two
     * uppercase hex digits taken from the character code; a space (0x20) becomes "%20".
     */
    private static String encode (String text) {
        StringBuffer result = new StringBuffer ();
        for (int i = 0; i < text.length (); i++) {
            char c = text.charAt (i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                    || c == '.') {
                result.append (c);
            } else {
                result.append ('%');
                result.append ("0123456789ABCDEF".charAt ((c >> 4) & 15));
                result.append ("0123456789ABCDEF".charAt (c & 15));
            }
        }
        return result.toString ();
    }
}
