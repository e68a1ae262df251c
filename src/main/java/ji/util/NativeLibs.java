package ji.util;

import java.io.File;

import app.util.CacheCleaner;

/**
 * The native libraries of the viewer's optional renderers, in a folder of the cache. A library
 * counts as present when its file is there; none are shipped with this viewer.
 */
public class NativeLibs
{
    public static String getInstallDir(String libDir, String context)
    {
        return new File(CacheCleaner.getCacheDir(), libDir == null ? "lib" : libDir).getPath();
    }

    public static String getLibraryPath(String libDir, String library, String context)
    {
        return new File(getInstallDir(libDir, context), System.mapLibraryName(library)).getPath();
    }

    /** True when all the libraries are in their folder. */
    public static boolean processLibraries(Object component, String context, Object listener, String libDir,
                                           String[] libraries, boolean release, boolean check, boolean quiet)
    {
        if (libraries == null)
        {
            return false;
        }
        for (int i = 0; i < libraries.length; i++)
        {
            if (!new File(getLibraryPath(libDir, libraries[i], context)).exists())
            {
                return false;
            }
        }
        return true;
    }

    /** Registers the library files with the system; files loaded from their folder need none. */
    public static void registerFiles(Object component, String context, String installDir, Object entries)
    {
    }

    /** The version of the installed libraries; "" when none are installed. */
    public static String getVersion()
    {
        return "";
    }
}
