package app.util;

/**
 * What the runtime the viewer runs in allows: a full Java runtime, no cabinet archives, the
 * Windows handling of file paths on Windows only.
 */
public class ConfigFlags
{
    /** The runtime has the full Java class library (reflection, locales). */
    public static boolean isFullRuntime()
    {
        return Platform.isJava2();
    }

    public static boolean isSupported()
    {
        return Platform.isSupported();
    }

    /** The viewer's archives are jars, not cabinets. */
    public static boolean isCabMode()
    {
        return false;
    }

    /** Paths such as "/C:/x" are Windows paths on Windows only. */
    public static boolean isEnabled()
    {
        return Platform.isWindows();
    }

    /** No version properties file is checked. */
    public static boolean isVersionCheckEnabled()
    {
        return false;
    }

    public static boolean isBlocked()
    {
        return false;
    }

    public static boolean isLimited()
    {
        return false;
    }

    public static boolean isLocked()
    {
        return false;
    }

    public static boolean isDisabledFor(String name)
    {
        return false;
    }
}
