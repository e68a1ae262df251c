package valritor.io;

/**
 * A background load whose completion can be asked for.
 */
public interface LoadTask {
    public boolean isComplete();
}
