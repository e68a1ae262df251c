package app.util;

import java.awt.EventQueue;
import java.util.Locale;

/**
 * What the viewer knows of the machine and Java runtime it runs on: the operating system, the
 * Java version and what the runtime supports. The licence members read the licence data; there is
 * none unless a licence was installed, and then they answer no.
 */
public class Platform
{
    private static String setting = null;
    private static volatile boolean stopping = false;

    static
    {
        try
        {
            Runtime.getRuntime().addShutdownHook(new Thread("Platform-stop")
            {
                public void run()
                {
                    stopping = true;
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    public static String getSystemProperty(String name)
    {
        try
        {
            return System.getProperty(name);
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    public static String getOsName()
    {
        String os = getSystemProperty("os.name");
        return (os == null) ? "" : os;
    }

    private static String os()
    {
        return getOsName().toLowerCase();
    }

    public static boolean isWindows()
    {
        return os().startsWith("windows");
    }

    public static boolean isWindows(String id)
    {
        return isWindows();
    }

    public static boolean isWindows95()
    {
        return os().equals("windows 95");
    }

    public static boolean isWindows98()
    {
        return os().equals("windows 98");
    }

    public static boolean isMac(String id)
    {
        return os().startsWith("mac");
    }

    /** Paths are given to native libraries in POSIX form everywhere but on Windows. */
    public static boolean usesPosixPaths(String id)
    {
        return !isWindows();
    }

    /** Native libraries can write pages to a file on Windows and the Mac, where they exist. */
    public static boolean canDrawToFile()
    {
        return isWindows() || isMac(null);
    }

    public static boolean isUnix(String id)
    {
        return !isWindows() && !isMac(id);
    }

    public static String detectOs(String id)
    {
        return getOsName();
    }

    public static String detectVm(String id)
    {
        return getSystemProperty("java.vm.vendor") + " " + getSystemProperty("java.vm.version");
    }

    public static String detectToolkit(String id)
    {
        return getSystemProperty("awt.toolkit");
    }

    /** The standalone viewer and the page host example run in no browser. */
    public static String detectBrowser(String id)
    {
        return getSystemProperty("browser");
    }

    public static boolean isBrowser(String id)
    {
        return getSystemProperty("browser") != null;
    }

    public static String getJavaVersion()
    {
        return getSystemProperty("java.version");
    }

    /** The Java version, for the viewer instance id. */
    public static String getJavaVersion(String id)
    {
        return getJavaVersion();
    }

    /** The Java version as major and minor: 1.8 is {1, 8}, and 17 counts as {1, 17}. */
    private static int[] version()
    {
        String v = getSystemProperty("java.specification.version");
        int major = 1;
        int minor = 0;
        try
        {
            if (v.startsWith("1."))
            {
                minor = Integer.parseInt(v.substring(2));
            }
            else
            {
                major = 1;
                minor = Integer.parseInt(v);
            }
        }
        catch (Exception ex)
        {
        }
        return new int[] {major, minor};
    }

    public static boolean isAtLeast(int major, int minor)
    {
        int[] v = version();
        return (v[0] > major) || ((v[0] == major) && (v[1] >= minor));
    }

    public static boolean isJre12OrLater()
    {
        return isAtLeast(1, 2);
    }

    public static boolean isLegacyVm()
    {
        return !isAtLeast(1, 2);
    }

    public static boolean isRestrictedVm()
    {
        return false;
    }

    public static boolean isSwingAvailable()
    {
        try
        {
            Class.forName("javax.swing.JComponent");
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static boolean isSupported()
    {
        return isAtLeast(1, 4);
    }

    public static boolean isCompatible()
    {
        return isAtLeast(1, 4);
    }

    public static String getRuntimeInfo()
    {
        return getSystemProperty("java.vendor") + " " + getSystemProperty("java.version") + " "
            + getOsName() + " " + getSystemProperty("os.version") + " " + getSystemProperty("os.arch");
    }

    public static String getLocaleName(String id)
    {
        return Locale.getDefault().toString();
    }

    public static String getConfigValue(String id)
    {
        return setting;
    }

    public static String getConfigDetail(String id)
    {
        return "max memory " + Runtime.getRuntime().maxMemory();
    }

    /** Takes the value of the platform setting parameter. */
    public static void applySetting(String value)
    {
        setting = value;
    }

    public static boolean canMeasureMemory()
    {
        return true;
    }

    /** True when the runtime has a maximum heap below 128 MB. */
    public static boolean isReducedMemory(String id)
    {
        return Runtime.getRuntime().maxMemory() < 128L * 1024 * 1024;
    }

    public static boolean hasMaxMemory(String id)
    {
        return Runtime.getRuntime().maxMemory() != Long.MAX_VALUE;
    }

    public static boolean isEventDispatchThread(String id)
    {
        return EventQueue.isDispatchThread();
    }

    public static boolean isStopping()
    {
        return stopping;
    }

    /** The viewer runs in full permissions. */
    public static boolean isPrivileged()
    {
        return true;
    }

    public static boolean isRestricted()
    {
        return false;
    }

    public static boolean isRestrictedPath(String path)
    {
        return false;
    }

    public static boolean isEmbedded(String id)
    {
        return false;
    }

    public static boolean isActive()
    {
        return true;
    }

    public static boolean isNetworkReady(String id)
    {
        return true;
    }

    public static boolean isShellRequired(String id)
    {
        return isWindows95() || isWindows98();
    }

    public static boolean isWindowBased()
    {
        return true;
    }

    public static boolean isKeyHookEnabled()
    {
        return true;
    }

    public static boolean allowsMouseWheel(String id)
    {
        return true;
    }

    public static boolean isRelease()
    {
        return true;
    }

    public static boolean isTestMode(String id)
    {
        return false;
    }

    public static boolean isExtendedReport()
    {
        return false;
    }

    public static boolean isLockupProne()
    {
        return false;
    }

    public static boolean hasDelayedWindowSize()
    {
        return false;
    }

    public static boolean requiresFullStop()
    {
        return false;
    }

    public static boolean requiresNewFrameForHiddenComponents()
    {
        return false;
    }

    public static boolean needsWiderDialogs(String id)
    {
        return false;
    }

    public static boolean supportsLocationRelativeTo(String id)
    {
        return isAtLeast(1, 4);
    }

    public static boolean supportsRenderingHints()
    {
        return isAtLeast(1, 2);
    }

    public static boolean supportsTimedClick()
    {
        return true;
    }

    public static boolean supportsFontRendering()
    {
        return isAtLeast(1, 2);
    }

    /** The standalone viewer has no launcher, so its resources come from the resource folder. */
    public static boolean usesLauncherResources()
    {
        return false;
    }

    /*********************************************************************************/
    /*                       Licence data                                            */
    /*********************************************************************************/

    /** No licence data names a debug build. */
    public static boolean isDebugMode()
    {
        return false;
    }

    /** No licence data is installed, so no licence is known for the file. */
    public static boolean isKnownLicense(String file)
    {
        return false;
    }

    /** No licence data is installed, so there is no evaluation licence. */
    public static boolean isEvaluation()
    {
        return false;
    }

    public static boolean isJava2()
    {
        return isAtLeast(1, 2);
    }
}
