package ji.ext;

import java.awt.Window;

import valritor.logging.jiLogManager;

/**
 * Keeps the event queue of an old browser's Java plug-in from hanging when the page closes: it
 * follows the applet's window and is told when a shutdown handler lets go.
 */
public class ExtensionHelper
{
    private final String key;
    private final Window window;
    private boolean released = false;

    public ExtensionHelper(String key, Window window)
    {
        this.key = key;
        this.window = window;
    }

    public void handlerReleased()
    {
        released = true;
        if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
        {
            jiLogManager.logText(key, "Shutdown handler released");
        }
    }
}
