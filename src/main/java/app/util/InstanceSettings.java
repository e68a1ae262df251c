package app.util;

import java.util.Hashtable;

/**
 * Whether the viewer instances of a code base are enabled; every code base is, until disabled.
 */
public class InstanceSettings
{
    private static final Hashtable settings = new Hashtable();

    private boolean enabled = true;

    public static synchronized InstanceSettings get(String codebase)
    {
        InstanceSettings s = (InstanceSettings) settings.get(codebase == null ? "" : codebase);
        if (s == null)
        {
            s = new InstanceSettings();
            settings.put(codebase == null ? "" : codebase, s);
        }
        return s;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean b)
    {
        enabled = b;
    }
}
