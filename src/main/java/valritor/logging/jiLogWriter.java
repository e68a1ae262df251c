package valritor.logging;

/**
 * A destination for the log output of one log identifier, registered with
 * jiLogManager.setLogWriter in place of the console.
 */
public interface jiLogWriter {
    /**
     * @return true if the writer wants the bare "id> text" form of a message
     * rather than the fully formatted one.
     */
    public boolean createFormattedMessage();

    public void logText(String text);

    public void logStackTrace(Throwable throwable);
}
