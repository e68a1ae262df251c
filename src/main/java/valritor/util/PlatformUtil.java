package valritor.util;

/**
 * Facts about the platform the installer and the viewer run on.
 */
public class PlatformUtil {
    /** Set for runs that must print no diagnostics (nothing in this code turns it on). */
    private static boolean quietMode = false;
    private static boolean silentMode = false;

    public static final boolean isWindows() {
        String os = System.getProperty("os.name");
        return os != null && os.toLowerCase().startsWith("windows");
    }

    public static final boolean isQuietMode() {
        return quietMode;
    }

    public static final boolean isSilentMode() {
        return silentMode;
    }
}
