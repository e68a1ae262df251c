package app.util;

import java.util.Hashtable;

/**
 * The run-time environment of an instance: whether it is an applet, whether its environment
 * settings apply, and the folder of the launcher's resources.
 */
public class Environment
{
    private static final Hashtable instances = new Hashtable();

    private final String key;
    private final boolean applet;
    private final boolean enabled;
    private final boolean standalone;
    private final String launcherPath;

    private Environment(String key, boolean applet, boolean enabled, boolean standalone, String launcherPath)
    {
        this.key = key;
        this.applet = applet;
        this.enabled = enabled;
        this.standalone = standalone;
        this.launcherPath = launcherPath;
    }

    public static synchronized Environment getOrCreate(String key, boolean applet, boolean enabled,
                                                       boolean standalone, String launcherPath)
    {
        Environment env = (Environment) instances.get(key == null ? "" : key);
        if (env == null)
        {
            env = new Environment(key, applet, enabled, standalone, launcherPath);
            instances.put(key == null ? "" : key, env);
        }
        return env;
    }

    public static Environment get(String key)
    {
        return (Environment) instances.get(key == null ? "" : key);
    }

    public boolean isApplet() { return applet; }
    public boolean isEnabled() { return enabled; }
    public boolean isStandalone() { return standalone; }
    public String getLauncherPath() { return launcherPath; }
}
