/*
 * Keeps one Environment per key in a shared table, filing a null key under the empty string in
 * both lookups.
 */
package app.util;

import java.util.Hashtable;

/**
 * The run-time environment of an instance: whether its environment settings apply.
 */
public class Environment
{
    private static final Hashtable instances = new Hashtable();

    private final String key;
    private final boolean enabled;

    private Environment(String key, boolean enabled)
    {
        this.key = key;
        this.enabled = enabled;
    }

    /**
     * The first call for a key fixes its enabled flag; later calls return that same object and
     * ignore their arguments.
     */
    public static synchronized Environment getOrCreate(String key, boolean applet, boolean enabled,
                                                       boolean standalone, String launcherPath)
    {
        Environment env = (Environment) instances.get(key == null ? "" : key);
        if (env == null)
        {
            env = new Environment(key, enabled);
            instances.put(key == null ? "" : key, env);
        }
        return env;
    }

    public static Environment get(String key)
    {
        return (Environment) instances.get(key == null ? "" : key);
    }

    public boolean isEnabled() { return enabled; }
}
