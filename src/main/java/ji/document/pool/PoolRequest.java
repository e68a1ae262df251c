/*
 * Acts as a pool request keyed only by viewer mode, so requests with the same mode share one
 * pooled panel whatever their other arguments; createObject builds a panel from the applet, owner,
 * I/O source, mode and instance name.
 */
package ji.document.pool;

import java.applet.Applet;

import app.document.DocumentPanel;
import app.io.IoSource;
import ji.pool.KeyFactory;

/**
 * A request of the applet for a document panel of its viewer mode, reused from an earlier page
 * when the pool holds one.
 */
public class PoolRequest implements KeyFactory
{
    private final Applet applet;
    private final Applet owner;
    private final IoSource ioSource;
    private final String viewerMode;
    private final Object loader;
    private final String instanceName;
    private final Object logger;
    private final Object options;

    public PoolRequest(Applet applet, Applet owner, IoSource ioSource, String viewerMode, Object loader,
                       String instanceName, Object parent, boolean scriptable, Object logger, Object options)
    {
        this.applet = applet;
        this.owner = owner;
        this.ioSource = ioSource;
        this.viewerMode = viewerMode;
        this.loader = loader;
        this.instanceName = instanceName;
        this.logger = logger;
        this.options = options;
    }

    public Object getKey()
    {
        // For example, mode "full" gives the key "viewer:full"; the instance name is not part of
        // the key, so a reused panel keeps the name it was created with.
        return "viewer:" + viewerMode;
    }

    public Object createObject() throws Exception
    {
        return new DocumentPanel(true, applet, owner, ioSource, viewerMode, null, null, instanceName, true, false);
    }
}
