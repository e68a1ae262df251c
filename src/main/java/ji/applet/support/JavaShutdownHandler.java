package ji.applet.support;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.ext.ExtensionHelper;
import ji.ext.IEShutdownHandler;

/**
 * The shutdown handler used when the page has no script handler: it follows the closing of the
 * window the applet is shown in and tells the listener when it lets go.
 */
public class JavaShutdownHandler extends WindowAdapter implements ShutdownHandler
{
    private final String key;
    private Window window;
    private ExtensionHelper listener = null;
    private boolean stopping = false;

    public JavaShutdownHandler(String key, Window window, int browserType, int containerKind)
    {
        this.key = key;
        this.window = window;
        if (window != null)
        {
            window.addWindowListener(this);
        }
    }

    /** Only an applet shown in a window of its own container can be followed. */
    public static boolean isSupported(int browserType, int containerKind, String key)
    {
        return containerKind > 0;
    }

    public void windowClosing(WindowEvent e)
    {
        stopping = true;
        JsLog.log(key, "Window closing");
    }

    public boolean isDialogEnabled()
    {
        return false;
    }

    public void setShutdownListener(ExtensionHelper listener)
    {
        this.listener = listener;
    }

    public void setIEShutdownHandler(IEShutdownHandler handler)
    {
    }

    public void setStopping(boolean stopping)
    {
        this.stopping = stopping;
    }

    public void stopFinished()
    {
    }

    public void destroyFinished()
    {
        if (window != null)
        {
            window.removeWindowListener(this);
            window = null;
        }
        if (listener != null)
        {
            listener.handlerReleased();
            listener = null;
        }
    }
}
