package valritor.io;

/**
 * The class loaders the viewer loads its extension classes with, for one code base.
 */
public interface LoaderContext extends LoaderHandle {
    /**
     * The class loader for a request; a request that is a JarFetcher also fetches the jars.
     */
    public ClassLoader getClassLoader(Object request, String key);

    public void close();
}
