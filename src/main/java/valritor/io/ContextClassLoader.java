package valritor.io;

/**
 * A class loader that belongs to a loader context.
 */
public interface ContextClassLoader {
    public LoaderContext getContext();
}
