package app.util;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import app.document.DocumentPanel;
import ji.v1event.ActivationListener;
import valritor.logging.jiLogManager;

/**
 * The local copy of the viewer that the installer keeps for a code base (under the user's home),
 * read from, marked for a restart and removed here. Libraries a filter needs are downloaded into
 * the cache folder.
 */
public class CacheCleaner
{
    /** What a class loader of a code base is asked for. */
    public static class Request
    {
        public final String base;
        public final boolean cached;
        public final URL codeBase;
        public final Object extra;
        public final Applet applet;

        public Request(String base, boolean cached, URL codeBase, Object extra, Applet applet)
        {
            this.base = base;
            this.cached = cached;
            this.codeBase = codeBase;
            this.extra = extra;
            this.applet = applet;
        }
    }

    public static String getCacheDir()
    {
        File dir = new File(System.getProperty("user.home"), ".viewer" + File.separator + "cache");
        dir.mkdirs();
        return dir.getPath();
    }

    /** The folder of the local copy of a code base. */
    static File installDir(URL codeBase)
    {
        String name = (codeBase == null) ? "local" : (codeBase.getHost() + codeBase.getPath()).replaceAll("[^A-Za-z0-9.]", "_");
        return new File(getCacheDir(), name);
    }

    public static boolean checkLocalInstall(URL codeBase, Applet applet, String key)
    {
        return installDir(codeBase).isDirectory();
    }

    public static void removeLocalFiles(URL codeBase, Applet applet, String key)
    {
        Config.removeDir(installDir(codeBase).getPath());
    }

    /** Leaves a mark that the local copy must be reloaded at the next start. */
    public static void markRestart(URL codeBase, String key)
    {
        try
        {
            File dir = installDir(codeBase);
            dir.mkdirs();
            new File(dir, "restart").createNewFile();
        }
        catch (Exception ex)
        {
            jiLogManager.handleException(key, ex);
        }
    }

    /** The file of the local copy; null when there is none. */
    public static byte[] readLocalBytes(URL codeBase, String name, Applet applet, String key) throws Exception
    {
        File f = new File(installDir(codeBase), name);
        if (!f.exists())
        {
            return null;
        }
        InputStream in = new FileInputStream(f);
        try
        {
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
            {
                off += n;
            }
            return data;
        }
        finally
        {
            in.close();
        }
    }

    public static String getCacheInfo(String key)
    {
        return getCacheDir();
    }

    /**
     * Fetches a library a filter needs into the cache folder. Libraries are not served to this
     * viewer, so only the request is logged.
     */
    public static void downloadLibrary(boolean quiet, DocumentPanel document, String key, ActivationListener listener)
    {
        jiLogManager.logText(key, "Library download requested; libraries are not downloaded");
    }

    public static void downloadLibrary(boolean quiet, String library, int version, String key,
                                       ActivationListener listener, DocumentPanel document)
    {
        jiLogManager.logText(key, "Library download requested: " + library + "; libraries are not downloaded");
    }
}
