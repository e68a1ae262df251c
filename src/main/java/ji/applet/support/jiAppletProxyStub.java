package ji.applet.support;

import viewer.applet.jiApplet;

/**
 * The object the page's shutdown script is given for the applet, so that it can call the applet
 * while it is being unloaded.
 */
public class jiAppletProxyStub
{
    private jiApplet applet;

    public jiAppletProxyStub(jiApplet applet)
    {
        this.applet = applet;
    }

    public boolean installed()
    {
        return applet != null;
    }

    public jiApplet getApplet()
    {
        return applet;
    }

    public void releaseResources()
    {
        applet = null;
    }
}
