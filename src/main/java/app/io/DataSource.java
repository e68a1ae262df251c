package app.io;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import valritor.logging.jiLogManager;

/**
 * The cache and temporary-file directory of one viewer instance, keyed by the instance's log
 * name. init registers it with the configured cache path; the lookups create a default one under
 * the system temporary directory when none is registered yet (get alone does not).
 */
public class DataSource {

    private static final Hashtable instances = new Hashtable();
    private static int tempCounter = 0;

    private String logName;
    private String rootPath;
    private String path;
    private String type = "local";
    private boolean cacheEnabled = true;
    private boolean failed = false;
    private Object context;

    private DataSource(String logName, String rootPath, String title) {
        this.logName = logName;
        this.rootPath = rootPath;
        String sub = (title == null || title.length() == 0 ? "viewer" : title).replace(' ', '_')
            + File.separator + (logName == null ? "default" : logName.replace('~', '-').replace(File.separatorChar, '-'));
        this.path = rootPath + File.separator + sub;
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            failed = true;
            jiLogManager.logText(logName, "Cache directory not available: " + path);
        }
    }

    /** Registers the data source of an instance. */
    public static synchronized DataSource init(String logName, String cachePath, String title,
                                               boolean cacheEnabled, boolean localCache, Object context) {
        String root = (cachePath == null || cachePath.trim().length() == 0) ? defaultRoot() : cachePath.trim();
        DataSource ds = new DataSource(logName, root, title);
        ds.cacheEnabled = cacheEnabled;
        ds.type = localCache ? "local" : "shared";
        ds.context = context;
        instances.put(key(logName), ds);
        return ds;
    }

    private static String defaultRoot() {
        return System.getProperty("java.io.tmpdir");
    }

    private static String key(String logName) {
        return logName == null ? "" : logName;
    }

    /** The registered data source, or null. */
    public static synchronized DataSource get(String logName) {
        return (DataSource) instances.get(key(logName));
    }

    /** The registered data source, made with default settings when there is none. */
    public static synchronized DataSource getInstance(String logName) {
        DataSource ds = get(logName);
        if (ds == null) {
            ds = new DataSource(logName, defaultRoot(), null);
            instances.put(key(logName), ds);
        }
        return ds;
    }

    /** Removes every data source and deletes its temporary files. */
    public static synchronized void clearAll() {
        for (Enumeration e = instances.elements(); e.hasMoreElements();) {
            ((DataSource) e.nextElement()).close();
        }
        instances.clear();
    }

    public static String getCacheRoot() {
        return defaultRoot();
    }

    public static String getTempDirectory() {
        String t = defaultRoot();
        return t.endsWith(File.separator) ? t : t + File.separator;
    }

    public static File createTempFile(String logName) throws IOException {
        return new File(getInstance(logName).createTempName());
    }

    // ---- instance

    public String getPath() { return path; }
    public String getRootPath() { return rootPath; }
    public File getDirectory() { return new File(path); }
    public String getType() { return type; }
    public boolean isFailed() { return failed; }
    public boolean isCacheEnabled() { return cacheEnabled; }
    public Object getContext() { return context; }

    /** A new, unused file name in this source's directory. */
    public synchronized String createTempName() {
        new File(path).mkdirs();
        String name;
        do {
            name = path + File.separator + "tmp" + System.currentTimeMillis() + "-" + (tempCounter++) + ".tmp";
        } while (new File(name).exists());
        return name;
    }

    /** The spool file of a decoded item: named by its hash and suffix, so a second request finds it. */
    public String getSpoolFile(String type, boolean create, long hash, String suffix) {
        File dir = new File(path, "spool");
        if (create) dir.mkdirs();
        return new File(dir, Long.toHexString(hash) + suffix + "." + type).getPath();
    }

    /** The image of a key (an icon of the document tree): the resource image of that name, or null. */
    public java.awt.Image getImage(Object key) {
        return key == null ? null : ji.res.jiRepository.getImage(null, String.valueOf(key), null, null, logName);
    }

    /** Deletes the temporary files of this source. */
    public void close() {
        File dir = new File(path);
        deleteTree(dir);
        instances.remove(key(logName));
    }

    private static void deleteTree(File f) {
        File[] list = f.listFiles();
        if (list != null) {
            for (int i = 0; i < list.length; i++) deleteTree(list[i]);
        }
        f.delete();
    }
}
