package ji.ext;

import viewer.applet.jiApplet;

/**
 * The part of the shutdown handling for Internet Explorer's Java plug-in; it keeps the applet it
 * belongs to.
 */
public class IEShutdownHandler
{
    private final jiApplet applet;
    private final String key;

    public IEShutdownHandler(jiApplet applet, String key)
    {
        this.applet = applet;
        this.key = key;
    }

    public jiApplet getApplet()
    {
        return applet;
    }
}
