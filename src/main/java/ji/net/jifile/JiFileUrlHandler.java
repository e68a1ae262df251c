package ji.net.jifile;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import app.net.FileUrlConnection;

import valritor.logging.jiLogManager;

/**
 * URLStreamHandler implementation for the jifile protocol.
 */
public class JiFileUrlHandler extends URLStreamHandler {
    private String logName;

    /**
     * @param logName the name used for logging
     */
    public JiFileUrlHandler(String logName) {
        super();
        this.logName = logName;
    }

    /** Open a connection for the specified URL; Method of URLStreamHandler. */
    protected URLConnection openConnection(URL url) throws IOException {
        // The message is only built when this trace check passes, so connections opened without
        // tracing do no string work.
        if (jiLogManager.isTrace(jiLogManager.TRACE)) {
            jiLogManager.logText(logName, getClass().getName() + "openConnection() to " + url);
        }
        // Every call returns a new connection, and this handler holds no state except the log
        // name.
        return new FileUrlConnection(url, logName);
    }
}
