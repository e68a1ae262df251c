package ji.logging;

/**
 * A sink for the log messages of a filter, renderer or server request.
 */
public interface jiLogger {
    public void log(String message);

    public void log(String message, Throwable t);
}
