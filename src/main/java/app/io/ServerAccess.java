package app.io;

import java.util.Hashtable;

/**
 * The server addresses an instance reports to. No start or parameter of this viewer names a
 * usage report address, so getReportUrl answers null and no report is sent.
 */
public class ServerAccess {

    private static final Hashtable instances = new Hashtable();

    private String reportUrl = null;

    public static synchronized ServerAccess get(String logName) {
        String key = logName == null ? "" : logName;
        ServerAccess a = (ServerAccess) instances.get(key);
        if (a == null) instances.put(key, a = new ServerAccess());
        return a;
    }

    /** The address usage reports are sent to, or null when none is configured. */
    public String getReportUrl() {
        return reportUrl;
    }
}
