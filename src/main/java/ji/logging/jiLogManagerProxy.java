package ji.logging;

import valritor.logging.jiLogManager;

/**
 * A jiLogger that writes to jiLogManager under one log identifier.
 */
public class jiLogManagerProxy implements jiLogger {
    private String logId;

    public jiLogManagerProxy(String logId) {
        this.logId = logId;
    }

    public void log(String message) {
        jiLogManager.logText(logId, message);
    }

    public void log(String message, Throwable t) {
        jiLogManager.logText(logId, message);
        jiLogManager.handleException(logId, t);
    }
}
