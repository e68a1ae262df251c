package ji.res;

/**
 * Version and installation facts of the viewer's parts and the libraries it loads.
 */
public class ResourceUtil
{
    private static byte[] versionInfo = null;
    private static int workers = 0;

    /** Takes the version data of the viewer's build. */
    public static void setVersionInfo(byte[] data)
    {
        versionInfo = data;
    }

    /** A number that tells the worker threads of an instance apart. */
    public static synchronized String getWorkerId(String instance, boolean reset)
    {
        if (reset)
        {
            workers = 0;
        }
        return Integer.toString(++workers);
    }

    public static void clear()
    {
        workers = 0;
    }

    /** The packed licence resource of an installed licence; there is none here. */
    public static boolean isAvailable()
    {
        return false;
    }

    public static String getFileName()
    {
        return null;
    }

    public static boolean isSet(String instance, boolean defaultValue)
    {
        return defaultValue;
    }

    /**
     * True when the optional decoder of that kind (0: JPEG 2000) can be loaded.
     */
    public static boolean isInstalled(int kind, String instance, String path)
    {
        if (kind == 0)
        {
            return javax.imageio.ImageIO.getImageReadersByFormatName("jpeg2000").hasNext();
        }
        return false;
    }

    /** True when a library's install folder is not there yet, so its files must be fetched. */
    public static boolean isMissing(String instance, boolean trace, String installPath)
    {
        return installPath == null || !new java.io.File(installPath).isDirectory();
    }

    /** True when a library is not marked installed and its install folder is missing. */
    public static boolean needsInstall(String instance, boolean trace, boolean installed)
    {
        return !installed && isMissing(instance, trace, app.util.Config.getInstallPath(instance));
    }

    /**
     * Makes a library a filter loads ready; null when it is, else the message to show. The
     * libraries are built into this viewer, so one is ready unless the document allows none.
     */
    public static String fetchLibrary(String library, String cacheDir, boolean trace, boolean override,
                                      boolean allowed, boolean firstTry, String instance, String message)
    {
        return allowed ? null : message;
    }

    /**
     * Installs the library of an external plug-in into its folder: null when it is ready ("nojar"
     * names none), else the message.
     */
    public static String installLibrary(String libraryDir, String library, boolean trace, boolean override,
                                        boolean allowed, boolean firstTry, String instance, String message)
    {
        return ("nojar".equals(library) || allowed) ? null : message;
    }

    /** The address of the instance's message file under the code base. */
    public static String getLocalizedPath(String instance, String codebase)
    {
        return (codebase == null ? "" : codebase) + getLocalizedValue(instance, false);
    }

    /** The name of the instance's message file. */
    public static String getLocalizedValue(String instance, boolean trace)
    {
        return MessageResources.getBaseName(instance) + ".v1";
    }

    /** The version of the viewer's build, from its version data. */
    public static String formatVersion(String instance, boolean trace)
    {
        return (versionInfo == null) ? "" : new String(versionInfo).trim();
    }

    public static String getDescription(String instance, boolean trace)
    {
        return formatVersion(instance, trace);
    }

    public static String getClientVersion(String instance, String version)
    {
        return version;
    }

    /** The text of the resource named (a file or a URL), or null when it cannot be read. */
    public static String read(String name, boolean trace)
    {
        if (name == null)
        {
            return null;
        }
        try
        {
            java.io.File f = new java.io.File(name);
            java.io.InputStream in = f.isFile() ? new java.io.FileInputStream(f) : new java.net.URL(name).openStream();
            try
            {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            if (trace)
            {
                valritor.logging.jiLogManager.logText(name, "Cannot read " + name + ": " + e);
            }
            return null;
        }
    }

    /**
     * True when a server's version ("4.0.4", from its X-Server-Version header) is at least the
     * version given as numbers; false when it is missing or not a version.
     */
    public static boolean isSupportedVersion(String instance, int[] supported, String version)
    {
        if (version == null)
        {
            return false;
        }
        String[] parts = version.trim().split("\\.");
        try
        {
            for (int i = 0; i < supported.length; i++)
            {
                int v = (i < parts.length) ? Integer.parseInt(parts[i].trim()) : 0;
                if (v != supported[i])
                {
                    return v > supported[i];
                }
            }
            return true;
        }
        catch (NumberFormatException e)
        {
            valritor.logging.jiLogManager.logText(instance, "Server version " + version + " is not a version");
            return false;
        }
    }
}
