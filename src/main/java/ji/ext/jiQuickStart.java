package ji.ext;

import viewer.applet.jiApplet;

/**
 * The quick start of the viewer's browser plug-in, which keeps the viewer loaded between pages
 * through a native library of the browser. That library is not part of this viewer, so quick
 * start is never available or enabled, and an instance does nothing.
 */
public class jiQuickStart
{
    private final jiApplet applet;
    private final String key;

    public jiQuickStart(jiApplet applet, String key, boolean shown, boolean eventsEnabled)
    {
        this.applet = applet;
        this.key = key;
    }

    public static boolean isEnabled(String key)
    {
        return false;
    }

    public static boolean isAvailable(String key)
    {
        return false;
    }

    public static void activate(String key)
    {
    }

    public void applyTo(jiApplet applet)
    {
    }

    public boolean isDllLinked()
    {
        return false;
    }

    public boolean isBrowserSupported()
    {
        return false;
    }

    public void start(boolean show, boolean eventsDisabled)
    {
    }

    public void close(boolean release)
    {
    }

    public void releaseResources(String key)
    {
    }
}
