// created for AnnotationEditor callers; owner: SERVER
package app.net;

import java.net.HttpURLConnection;
import java.net.URLConnection;

/** Describes a failed connection for the log and for the user. */
public class NetErrorUtil {

    /** The address and, for HTTP, the status line of the reply. */
    public static String describe(URLConnection connection, String key) {
        if (connection == null) {
            return "no connection";
        }
        StringBuffer text = new StringBuffer(String.valueOf(connection.getURL()));
        if (connection instanceof HttpURLConnection) {
            try {
                HttpURLConnection http = (HttpURLConnection) connection;
                text.append(" (").append(http.getResponseCode()).append(' ').append(http.getResponseMessage()).append(')');
            } catch (Exception e) {
                text.append(" (").append(e.getMessage()).append(')');
            }
        }
        return text.toString();
    }

    /** A failure is also shown in a dialog, not only logged. */
    public static boolean shouldShowDialog() {
        return true;
    }
}
