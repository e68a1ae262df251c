package valritor.io;

/**
 * Marks the installer's own class loaders (the jar class loader and the caching class loader),
 * which log under the installer's log name.
 */
public interface LoaderLogger {
}
