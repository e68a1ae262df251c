package valritor.io;

import java.net.URL;

/**
 * The viewer's loader context: a JarClassLoaderPool over the archives of its code base.
 */
public class JarLoaderContext extends JarClassLoaderPool implements LoaderContext {

    public JarLoaderContext(Class parentClass, URL[] urls, URL codeBase, boolean cacheJarInMemory, boolean includeJi) {
        super(parentClass, urls, codeBase, cacheJarInMemory, includeJi);
    }

    /** Jars whose classes the parent class loader gives when their descriptor prefers it. */
    public void setClasspathJars(String[] jars) {
        setPreferParentJars(jars);
    }

    /** Jars kept in the pool's own class loaders though the parent provides them. */
    public void setAcmJars(String[] jars) {
        setParentJars(jars);
    }

    public void start() {
        acquire();
    }

    public void close() {
        dispose();
    }

    public ClassLoader getClassLoader(Object request, String key) {
        return getOrCreateLoader((request instanceof JarFetcher) ? (JarFetcher) request : null, key);
    }
}
