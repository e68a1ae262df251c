package valritor.logging;

/**
 * Receives the trace option listing written by jiLogManager.initTrace.
 */
public interface jiLoggingLogger {
    public void log(String message);
}
