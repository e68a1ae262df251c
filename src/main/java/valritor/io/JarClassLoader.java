/*
 * A URLClassLoader that loads classes and resources from the jars named by its URLs, choosing per
 * name whether to ask the parent loader or its own jars first. A class lookup runs findClass,
 * fetchClassBytes, readClassBytes, readResourceBytes, locateResource and locateInJars in that
 * order. The last step tries the last opened jar, then every URL without downloading, then every
 * URL with downloading through a JarFetcher. Each opened jar becomes a ZipArchive kept in openJars
 * by URL, and a found entry comes back as a jar: URL whose JarUrlStreamHandler reads from that
 * archive. Lookup, idle release and shutdown share openJars and resourceCache; a static active
 * handle and a static descriptor table serve all instances.
 */
package valritor.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;
import valritor.zip.ZipArchive;

public abstract class JarClassLoader extends URLClassLoader implements LoaderLogger, JarUrlStreamHandler.TraceLogger, ContextClassLoader {
    /**
     * Static, so every instance shares one table, and whichever registerDescriptors call first
     * adds entries serves all loaders.
     */
    protected static final HashMap descriptorRegistry = new HashMap(); // filled by the subclass on first use
    /**
     * Platform package prefixes added by the constructor; names starting with one are looked up in
     * the parent before the own jars.
     */
    private Vector parentFirstPrefixes = new Vector();
    /**
     * Prefixes added at run time by addParentFirstPrefix; isParentFirst checks them after the
     * built-in list, with the same effect.
     */
    private Vector extraParentFirstPrefixes = new Vector();
    /**
     * Prefixes added by addCustomOnlyPrefix; isParentFirst checks these before both parent-first
     * lists, so a match sends the name to the own jars first.
     */
    private Vector customOnlyPrefixes = new Vector();
    /**
     * When true, locateResource asks the parent for a name that none of the jars holds.
     */
    private boolean useParentResources = false;
    /**
     * Passed to ZipArchive.open for every jar this loader opens.
     */
    private boolean verifyJars = false;
    public static LoaderHandle activeLoader = null;
    /**
     * When true, a class looked up custom-first and missing from the jars fails at once instead of
     * falling back to the parent.
     */
    private boolean disableParentFallback = false;
    /**
     * Taken from the class given to the constructor and handed to every defineClass call, so all
     * classes defined here share that domain.
     */
    ProtectionDomain protectionDomain = null;
    /**
     * When set, the constructor traces the protection domain it picked up.
     */
    static boolean logProtectionDomain = false;

    /**
     * Locks on resourceCache like the other cache methods, so a lookup can't fall between the
     * release and clear steps of releaseCachedEntries.
     */
    public Releasable getCachedEntry(Object key) {
        synchronized (resourceCache) {
            return (Releasable) resourceCache.get(key);
        }
    }

    public void putCachedEntry(Object key, Releasable obj) {
        synchronized (resourceCache) {
            resourceCache.put(key, obj);
        }
    }

    public Object getResourceCache() {
        return resourceCache;
    }

    /**
     * Releases every entry and then empties the cache under one lock, so no entry can be put in
     * between and dropped without being released.
     */
    public void releaseCachedEntries() {
        synchronized (resourceCache) {
            Enumeration e = resourceCache.elements();
            while (e.hasMoreElements()) {
                Releasable r = (Releasable) e.nextElement();
                r.release();
            }
            resourceCache.clear();
        }
    }

    /**
     * Releases the memory of in-memory archives that haven't been used in the last 10 seconds.
     *
     * @return Returns true if at least one in-memory jar was used in the last 10 seconds.
     */

    public boolean releaseIdleJars() {
        // Only archives held in memory are looked at, using the lastAccess time that
        // openJarAndFind stamps on each lookup. A jar last used 12000 ms ago is released; one used
        // 3000 ms ago is kept and makes the result true.
        boolean anyRecentlyUsed = false;
        Enumeration e = openJars.keys();
        while (e.hasMoreElements()) {
            Object k = e.nextElement();
            CachedJar cjf = (CachedJar) openJars.get(k);
            if (cjf != null) {
                if (cjf.jarFile.isInMemory()) {
                    long diff = System.currentTimeMillis() - cjf.lastAccess;
                    if (diff > 10000) {
                        try {
                            if (isReleaseTraceEnabled()) {
                                trace("Releasing memory for " + cjf.jarFile.getFile());
                            }
                            cjf.jarFile.releaseMemory();
                        } catch (IOException ioe) {
                            // If the memory can't be released, the entry is dropped, so the next
                            // lookup of that URL opens the jar again.
                            openJars.remove(k);
                        }

                    } else {
                        anyRecentlyUsed = true;
                    }
                }
            }
        }
        return anyRecentlyUsed;
    }

    public void addParentFirstPrefix(String str) {
        extraParentFirstPrefixes.add(str);
    }

    public void addCustomOnlyPrefix(String str) {
        customOnlyPrefixes.add(str);
    }

    /**
     * Maps each jar URL to its CachedJar: filled by openJarAndFind, emptied by shutdown, and
     * pruned by releaseIdleJars when freeing memory fails.
     */
    Hashtable openJars = new Hashtable();
    /**
     * Holds Releasable objects by key; filled only through putCachedEntry and emptied by
     * releaseCachedEntries.
     */
    Hashtable resourceCache = new Hashtable();
    private JarFetcher fetcher;
    private String loaderName;
    /**
     * A fetcher's own debug flag decides; without a fetcher, the log manager's class-loader trace
     * setting applies.
     */
    public final boolean isTraceEnabled() {
        if (fetcher != null) {
            return fetcher.isDebugJar();
        } else {
            return jiLogManager.isTrace(jiLogManager.TRACE_CLASSLOADER);
        }
    }

    private final boolean isReleaseTraceEnabled() {
        return jiLogManager.isTrace(jiLogManager.TRACE_PRO);
    }

    /**
     * Sends trace lines to the fetcher's log when there is a fetcher, else to the log manager
     * under "CL".
     */
    public void trace(String str) {
        if (fetcher != null) {
            fetcher.logLine(str);
        } else {
            jiLogManager.logText("CL", str);
        }
    }

    /**
     * Without a fetcher, the message is traced and the exception is handed to the log manager
     * separately.
     */
    private void logException(String s, Throwable t) {
        if (fetcher != null) {
            fetcher.logError(s, t);
        } else {
            trace(s);
            jiLogManager.handleException("CL", t);
        }
    }

    /**
     * Releases idle in-memory jars and cached entries first, then removes and closes each
     * remaining archive, so later lookups must open their jars afresh.
     */
    public void shutdown() {
        releaseIdleJars();
        releaseCachedEntries();
        Enumeration e = openJars.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            CachedJar cjf = (CachedJar) openJars.remove(key);
            if (cjf != null) {
                if (isReleaseTraceEnabled()) {
                    trace("Closing jar: " + cjf.jarFile.getFile());
                }
                cjf.jarFile.close();
            }
        }
        openJars.clear();
        if (isReleaseTraceEnabled()) {
            trace("jcl shutdown");
        }
    }

    /**
     * Any Throwable from release is printed to standard output rather than thrown, and in that
     * case the handle stays set.
     */
    public static synchronized void disposeCurrent() {
        try {
            if (activeLoader != null) {
                activeLoader.release();
                activeLoader = null;
            }
        } catch (Throwable e) {
            System.out.println("Problem removing previous version from memory: " + e.getMessage());
        }
    }

    /**
     * Builds the parent-first list and takes the protection domain from clazz; linkExternalClasses
     * is stored as cacheInMemory, which decides whether opened jars are held in memory.
     */
    protected JarClassLoader(Class clazz, URL[] urls, ClassLoader parent, boolean linkExternalClasses, JarFetcher fetcher, String loaderName) {
        super(urls, parent);
        this.fetcher = fetcher;
        this.loaderName = loaderName;

        if (isTraceEnabled()) {
            try {
                if (parent != null)
                    trace("Parent Classloader:      " + parent.getClass().getName());
                trace("System classloader:         " + getSystemClassLoader().getClass().getName());
                trace("Thread Context classloader: " + Thread.currentThread().getContextClassLoader().getClass().getName());
            } catch (Throwable tt) {
                tt.printStackTrace();
            }
        }
        // Field initializers run before this constructor body, so this value replaces the false
        // given at cacheInMemory's declaration.
        this.cacheInMemory = linkExternalClasses;
        // These platform packages always go to the parent first; defineClass rejects names
        // starting with "java." in any case.
        parentFirstPrefixes.add("com.sun.");
        parentFirstPrefixes.add("java.");
        parentFirstPrefixes.add("javax.");

        parentFirstPrefixes.add("sun.");
        parentFirstPrefixes.add("netscape.");
        parentFirstPrefixes.add("org.w3c.");
        parentFirstPrefixes.add("org.xml.");
        parentFirstPrefixes.add("org.omg.");
        if (urls != null && isTraceEnabled()) {
            if (urls != null) {
                for (int i=0;i<urls.length;i++) {
                    trace(this +": ClassLoader URL["+i+"] = " + urls[i]);
                }
            }
        }
        this.protectionDomain = clazz.getProtectionDomain();
        if (logProtectionDomain) {
            trace(this +": Init protectionDomain " + protectionDomain);

        }
    }

    /**
     * The public entry point never resolves the class it returns.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    /**
     * Synchronized on the loader, so two threads can't define the same class at once. If both
     * sources fail, the last ClassNotFoundException is thrown. linkExternalClasses only decides
     * whether the returned class is resolved.
     */
    protected synchronized Class loadClass(String name, boolean linkExternalClasses) throws ClassNotFoundException {
        // First check if it's already been found
        Class retcls = findLoadedClass(name);
        if (retcls != null) {
            return retcls;
        }
        if (isParentFirst(name)) {

            // The parent lookup throws an exception when it can't find the class
            try {
                retcls = findParentClass(name);
                if (isTraceEnabled()) {
                    trace("Class " + name + " loaded from parent loader (first)");
                }
            } catch (ClassNotFoundException cnf) {
                if (isTraceEnabled()) {
                    trace("Attempting to load Class " + name + " custom loader (first)");
                }
                // A failure here propagates as this call's ClassNotFoundException.
                retcls = findClass(name);
                if (isTraceEnabled()) {
                    trace("Class " + name + " loaded from custom loader (first)");
                }
            }
        } else {
            try {
                retcls = findClass(name);
                if (isTraceEnabled()) {
                    trace("Class " + name + " loaded from custom loader");
                }
            } catch (ClassNotFoundException e) {
                if (disableParentFallback) {
                    throw e;
                } else {
                    if (isTraceEnabled()) {
                        trace("Attempting to load Class " + name + " from parent loader");
                    }
                    try {
                        retcls = findParentClass(name);
                    } catch (ClassNotFoundException pcnf) {
                        if (isTraceEnabled()) {
                            trace("Could not find class in parent: " + pcnf.toString());
                        }
                        // The parent's exception is rethrown in place of the one from the jars.
                        throw pcnf;
                    }
                    if (isTraceEnabled()) {
                        trace("Class " + name + " loaded from parent loader");
                    }
                }
            }
        }
        if (linkExternalClasses) {
            resolveClass(retcls);
        }
        return retcls;
    }

    /**
     * Custom-only prefixes are checked first and win, then the built-in and extra parent-first
     * lists; a name matching none is custom-first. For example, with "javax.xml." added as
     * custom-only, "javax.xml.Foo" returns false although "javax." is built in.
     */
    private boolean isParentFirst(String name) {
        Enumeration e = customOnlyPrefixes.elements();
        while (e.hasMoreElements()) {
            String str = (String) e.nextElement();
            if (name.startsWith(str)) {
                return false;
            }
        }
        e = parentFirstPrefixes.elements();
        while (e.hasMoreElements()) {
            String str = (String) e.nextElement();
            if (name.startsWith(str)) {
                return true;
            }
        }
        e = extraParentFirstPrefixes.elements();
        while (e.hasMoreElements()) {
            String str = (String) e.nextElement();
            if (name.startsWith(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no parent, the system class loader is asked instead.
     */
    protected Class findParentClass(String name) throws ClassNotFoundException {
        return getParent() == null ? findSystemClass(name) : getParent().loadClass(name);
    }

    /**
     * Gets the given resource, looking in the parent loaders first or in the custom loader first depending on the name's prefix.

     */

    public URL getResource(String name) {
        // Parent-first names go through the inherited getResource before the jars; all other names
        // try the jars first and then the parent.
        URL resourceURL = null;
        if (isParentFirst(name)) {
            {
                resourceURL = super.getResource(name); // first look in the parent class loaders
                if (resourceURL == null) {
                    resourceURL = findResource(name); // last look in the custom classloader
                }
            }
        } else {
            resourceURL = findResource(name); // first look in the custom classloader
            if (resourceURL == null) {
                resourceURL = getParent().getResource(name); // last look in the parent class loaders
            }
        }
        return resourceURL;
    }

    /**
     * Reads the class bytes through the jar search, defines the package if needed, then defines
     * the class with the stored protection domain. Any error while defining is logged and rethrown
     * as ClassNotFoundException. Null comes back only when fetchClassBytes returned no bytes
     * without throwing.
     */
    public Class findClass(String className) throws ClassNotFoundException {
        Class retcls = null;
        byte[] b01 = fetchClassBytes(className);

        if (b01 != null) {
            if (isTraceEnabled()) {
                trace(this +": findClass2 " + className);
            }
            try {
                // define the package once, if it isn't defined yet
                int lastDot = className.lastIndexOf('.');
                // "a.b.C" gives package "a.b", and a class in the unnamed package has no dot, so
                // it skips this. getPackage also sees packages defined by parent loaders, and
                // definePackage throws for a package that already exists, hence the check.
                if (lastDot > -1) {
                    String packageName=className.substring(0,lastDot);
                    if (getPackage(packageName)==null) {
                        definePackage(packageName, null, null, null, null, null, null, null);
                    }
                }
                retcls = defineClass(className, b01, 0, b01.length, protectionDomain);
            } catch (Throwable e) {
                logException("Could not load class " + className, e);
                throw new ClassNotFoundException(className, e);
            }
        } else {
            if (isTraceEnabled()) {
                trace(className + " not found in custom space");
            }
        }
        return retcls;
    }


    /**
     * Handle set by the owner; getContext exposes it only when it is also a LoaderContext.
     */
    LoaderHandle handler;

    public void setHandler(LoaderHandle handler) {
        this.handler = handler;
    }

    public LoaderHandle getHandler() {
        return handler;
    }

    public LoaderContext getContext() {
        return (handler instanceof LoaderContext) ? (LoaderContext) handler : null;
    }

    /**
     * Class names become jar entry paths, so "a.b.C" becomes "a/b/C.class"; resource names are
     * used as given. A leading slash is cut because jar entry names have none. The jars are
     * searched first, and the parent only when useParentResources is set.
     */
    private URL locateResource(String name, boolean isResource) throws IOException {
        if (isTraceEnabled()) {
            trace("Looking for: " + name + ", isResource = " + isResource);
        }
        URL resource = null;
        if (!isResource) {
            // class name -> resource path
            name = StartupUtil.replaceAll(name, ".", "/") + ".class";
        }
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        resource = locateInJars(name);
        if (resource == null) {
            if (useParentResources) {
                resource = (getParent().getResource(name));
            }
        }
        if (isTraceEnabled()) {
            if (resource != null) {
                trace("Found object " + name + " - url: " + resource.toExternalForm());
            } else {
                trace("Can't find object: " + name);
            }
        }
        return resource;
    }

    /* called for resources */
    private URL getResourceUrl(String name) throws IOException {
        URL resURL = locateResource(name, true);
        if (resURL == null) {
            throw new IOException("Unable to find resource " + name);
        }
        return resURL;
    }

    /**
     * Downloads through the fetcher. hasBeenSeen is false on the first fetch and true when an
     * already fetched file couldn't be opened. Without a fetcher this throws.
     */
    private File fetchJar(URL maybe, boolean hasBeenSeen) throws IOException {
        if (fetcher != null) {
            return fetcher.fetchJar(maybe, hasBeenSeen);
        } else {
            throw new IOException("No fetcher available for jar download");
        }
    }

    /**
     * Asks the fetcher for a jar without downloading; a failure is logged and, like a missing
     * fetcher, yields null.
     */
    protected File getJarFile(URL jarUrl) {
        if (fetcher != null) {
            try {
                return fetcher.fetchJarByUrl(jarUrl);
            } catch (IOException e) {
                logException("Unable to get JAR", e);
            }
        } else {
            if (isTraceEnabled()) {
                trace("No fetcher available for jar retrieval");
            }
        }
        return null;
    }

    /**
     * Say the URLs are [A, B] and the entry is only in B, which isn't on disk yet. A is checked,
     * both jars are tried locally, and only the last pass fetches B.
     */
    protected URL locateInJars(String name) throws IOException {
        URL resource=openJarAndFind(name, false, currentJarUrl);
        if (resource == null) {
            resource = searchJars(name, false); // don't fetch if it isn't already...
            if (resource == null) {
                resource = searchJars(name, true);
            }
        }
        return resource;
    }

    protected URL searchJars(String name, boolean download) throws IOException {
        return searchJarsExcept(name, download,null);
    }

    /**
     * Goes through getURLs in order, skipping any URL equal to except, and stops at the first jar
     * that holds the entry; null when none does or there are no URLs.
     */
    protected URL searchJarsExcept(String name, boolean download, URL except) throws IOException {
        URL resource = null;
        URL[] jars = getURLs();
        if (jars != null && jars.length > 0) {
            if (isTraceEnabled()) {
                String sep = "";
                StringBuffer sb = new StringBuffer();
                for (int ii = 0; ii < jars.length; ii++) {
                    sb.append(sep).append(jars[ii].toExternalForm());
                    sep = ", ";
                }
                if (isTraceEnabled()) {
                    trace("Searching jars " + sb.toString() + " with download: " + download);
                }
            }

            for (int i = 0; i < jars.length && resource == null; i++) {
                if (except==null || !jars[i].equals(except)) {
                    resource = openJarAndFind(name, download, jars[i]);
                }
            }
        } else {
            if (isTraceEnabled()) {
                trace("No downloadable jars to search.");
            }
        }
        if (resource == null) {
            if (isTraceEnabled()) {
                trace("Unable to find " + name + " in jars");
            }
        }
        return resource;
    }

    /**
     * A jar not yet in openJars is first fetched or got locally, then opened as a ZipArchive. A
     * failed open closes the partial archive, re-fetches with hasBeenSeen true and tries again, up
     * to three attempts. Fetch failures propagate as IOException. A jar that can't be got or
     * opened, or that lacks the entry, gives null.
     */
    protected URL openJarAndFind(String name, boolean tryDownload, URL currentJar) throws IOException {
        if (currentJar == null) {
            return null;
        }
        CachedJar cachedJarFile = (CachedJar) openJars.get(currentJar);
        if (cachedJarFile == null) {
            File downloadedJar = null;

            File localJar = null;
            if (isTraceEnabled()) {
                trace("Opening JAR: " + currentJar);
            }
            long tt1 = System.currentTimeMillis();
            if (tryDownload) {
                try {
                    if (isTraceEnabled()) {
                        trace("Fetching jar (download): " + currentJar);
                    }
                    downloadedJar = fetchJar(currentJar, false);
                    if (downloadedJar == null) {
                        if (isTraceEnabled()) {
                            trace("Unable to fetch jar: " + currentJar);
                        }
                    }
                } catch (IOException ioe) {
                    if (isTraceEnabled()) {
                        trace("Couldn't download jar " + currentJar);
                    }
                    throw ioe;
                }
            } else {
                if (isTraceEnabled()) {
                    trace("Getting jar (no download): " + currentJar);
                }
                downloadedJar = getJarFile(currentJar);
                if (downloadedJar == null) {
                    if (isTraceEnabled()) {
                        trace("Unable to get jar: " + currentJar);
                    }
                }
            }
            long t2 = System.currentTimeMillis();
            if (downloadedJar != null) {
                if (isTraceEnabled()) {
                    trace("Fetch of " + downloadedJar.getName() + " took " + (t2 - tt1) + " ms");
                }
                localJar = downloadedJar;
            } else {
                // Without a local file there is nothing to search.
                return null;
            }
            tt1 = System.currentTimeMillis();
            String downloadedJarName = localJar.getName();
            if (isTraceEnabled()) {
                trace("Searching " + downloadedJarName + " for " + name);
            }
            for (int checks = 0; checks < 3; checks++) {

                ZipArchive zf = null;

                try {
                    if (fetcher == null) {
                        if (isTraceEnabled()) {
                            trace("No fetcher available to search");
                        }
                        break;
                    }
                    zf = new ZipArchive(fetcher.getInstallPath());

                    tt1 = System.currentTimeMillis();
                    boolean cacheJarInMemory = cacheInMemory;
                    // don't cache large jars in memory
                    if (localJar.length() > 1024 * 1024 * 4) { // 4Mb
                        cacheJarInMemory = false;
                    }
                    zf.open(localJar.getAbsolutePath(), true, cacheJarInMemory, verifyJars, false);
                    t2 = System.currentTimeMillis();
                    if (isTraceEnabled()) {
                        trace("Reading headers for " + localJar.getName() + " took " + (t2 - tt1) + " ms" + ", cached in mem: " + cacheJarInMemory);
                    }
                    cachedJarFile = new CachedJar();
                    cachedJarFile.jarFile = zf;
                    // Once open, the archive is cached by URL and becomes the jar that
                    // locateInJars tries first.
                    openJars.put(currentJar, cachedJarFile);
                    currentJarUrl = currentJar;
                    break;
                } catch (Throwable e) {
                    if (zf != null) {
                        zf.close();
                        zf = null;
                    }
                    downloadedJar = null;
                    try {
                        downloadedJar = fetchJar(currentJar, true);
                        localJar = downloadedJar;
                    } catch (IOException ioe) {
                        if (isTraceEnabled()) {
                            trace("Couldn't download jar " + currentJar);
                        }
                        throw ioe;
                    }
                }
            } // for ...
        } // cachedJarFile is null
        if (cachedJarFile != null) {
            // Stamps the use time that releaseIdleJars compares against its 10000 ms limit.
            cachedJarFile.lastAccess = System.currentTimeMillis();
            if (cachedJarFile.jarFile.hasEntry(name)) {
                URL baseURL = cachedJarFile.jarFile.getFile().toURL();
                // The handler is bound to this archive, so opening the URL reads the entry from
                // the ZipArchive rather than through the default jar protocol.
                return new URL(null, "jar:" + baseURL + "!/" + name, new JarUrlStreamHandler(cachedJarFile.jarFile, this));
            }
        }
        if (isTraceEnabled()) {
            trace("Could not locate " + name + " in the JAR " + currentJar.getPath());
        }
        return null;
    }

    /**
     * Resolves the name through locateResource and copies the whole stream into a byte array in
     * 8192-byte chunks; null when neither a jar nor the parent holds it.
     */
    public byte[] readResourceBytes(String resName, boolean isResource) throws IOException {
        URL resURL = locateResource(resName, isResource);
        if (resURL != null) {
            InputStream strm = resURL.openStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int nbytes = -1;
            while ((nbytes = strm.read(buffer)) > -1) {
                bos.write(buffer, 0, nbytes);
            }
            bos.close();
            strm.close();
            return bos.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Replaces the URLClassLoader lookup with the jar search. A miss or a failed download is
     * traced and returns null, which the fallbacks in getResource test for.
     */
    public URL findResource(String name) {
        URL resourceURL = null;
        try {
            resourceURL = getResourceUrl(name);
            if (isTraceEnabled()) {
                if (resourceURL == null) {
                    trace("Resource " + name + " cannot be found.");
                } else {
                    trace("Resource " + name + " URL is " + resourceURL);
                }
            }
        } catch (IOException e) {
            if (isTraceEnabled()) {
                trace("Failed to find resource " + name + ": " + e.getMessage());
            }
        }
        return resourceURL;
    }

    /**
     * A read refused by the security manager is retried inside doPrivileged, so the permission
     * check stops at this code's own domain. If that retry fails, the error is printed and the
     * result stays null. ClassNotFoundException passes through, and other errors are wrapped in
     * one.
     */
    byte[] fetchClassBytes(final String className) throws ClassNotFoundException {
        byte[] b01 = null;
        try {
            b01 = readClassBytes(className);
        } catch (AccessControlException ace) {

            try {
                b01 = (byte[]) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        return readClassBytes(className);
                    }
                });
            } catch (PrivilegedActionException pae) {
                trace("LoadClass: failure using doPriviledged");
                pae.printStackTrace();
            }
        } catch (ClassNotFoundException cnfe) {
            throw cnfe;
        } catch (Exception e) {
            throw new ClassNotFoundException("Unable to load class " + className, e);
        }
        return b01;
    }

    /**
     * Turns a missing class file into ClassNotFoundException, which loadClass needs in order to
     * try the other source.
     */
    byte[] readClassBytes(String className) throws IOException, ClassNotFoundException {
        byte[] b01 = null;
        b01 = readResourceBytes(className, false);
        if (b01 == null) {
            throw new ClassNotFoundException(className);
        }
        return b01;
    }
    /**
     * Set from the constructor's linkExternalClasses flag; openJarAndFind uses it, within the size
     * limit, to decide whether an archive is held in memory.
     */
    private boolean cacheInMemory = false;

    public final boolean isCacheDisabled() {
        return false;
    }

    public boolean isCacheEnabled() {
        return true;
    }

    public static synchronized LoaderHandle getActiveLoader() {
        if (activeLoader != null) {
            return activeLoader;
        } else {
            return null;
        }
    }

    public static synchronized void setActiveLoader(LoaderHandle handler) {
        activeLoader = handler;
    }

    /**
     * Objects kept in resourceCache; release is called on each before the cache is emptied.
     */
    public interface Releasable {
        void release();
    }

    /**
     * Cache entry for one jar: the opened archive and the time in ms of its last lookup.
     */
    private class CachedJar {
        ZipArchive jarFile;
        long lastAccess;
    }

    /**
     * URL of the jar most recently opened by openJarAndFind; null until a jar is opened.
     */
    protected URL currentJarUrl = null;

    /**
     * Returns the first descriptor whose matches accepts the resource, or null. HashMap iteration
     * order is unspecified, so when two descriptors match, which one wins isn't fixed.
     */
    protected JarInfo findDescriptor(String resource) {
        ensureDescriptors();
        Collection c = descriptorRegistry.values();
        Iterator di = c.iterator();
        while (di.hasNext()) {
            JarInfo ji = (JarInfo) di.next();
            if (ji.matches(resource)) {
                return ji;
            }
        }
        return null;
    }

    /**
     * Only an empty table is filled, so registerDescriptors runs again on later calls for as long
     * as it adds nothing.
     */
    protected void ensureDescriptors() {
        if (descriptorRegistry.size() == 0) {
            registerDescriptors(descriptorRegistry);
        }
    }
    protected abstract void registerDescriptors(HashMap descriptorReistry);

}
