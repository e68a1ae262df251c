package ji.applet.support;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;

import ji.ext.ExtensionHelper;
import viewer.applet.jiApplet;
import valritor.logging.jiLogManager;

/**
 * The trace of the applet's life in its page (trace 4), and what the applet learns of its page:
 * its window, the browser and the container kind, and the handlers it installs on them.
 */
public class JsLog
{
    /** No browser is known (a page host or the standalone viewer). */
    public static final int BROWSER_NONE = 0;

    public static void log(String key, String text)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
        {
            jiLogManager.logText(key, text);
        }
    }

    /** The window the applet is shown in, or null. */
    public static Window findParentWindow(String key, Applet applet)
    {
        Component c = applet;
        while (c != null && !(c instanceof Window))
        {
            c = c.getParent();
        }
        return (Window) c;
    }

    /** The browser the page runs in: none outside a browser. */
    public static int getBrowserType(String key, Window window)
    {
        return (System.getProperty("browser") == null) ? BROWSER_NONE : 1;
    }

    /** 1 when the applet is in a frame of its own, 0 otherwise. */
    public static int getContainerType(int browserType, Window window, String key)
    {
        return (window instanceof Frame) ? 1 : 0;
    }

    /** The event queue hang fix is for the plug-ins of browsers only. */
    public static boolean needsHangFix(int browserType, int containerKind)
    {
        return browserType != BROWSER_NONE;
    }

    public static void installHangFix(String key, int browserType, Window window, jiApplet applet)
    {
        applet.java_1_3_hangEventQueuePatch = new ExtensionHelper(key, window);
    }

    /**
     * Installs the page's script shutdown handler; null when the page has none.
     */
    public static ShutdownHandler createJsShutdownHandler(String key, Applet applet, jiApplet owner,
                                                         Object window, int containerKind)
    {
        JsShutdownHandler handler = JsShutdownHandler.create(key, owner, window);
        if (handler != null && !handler.install())
        {
            handler.release();
            handler = null;
        }
        return handler;
    }
}
