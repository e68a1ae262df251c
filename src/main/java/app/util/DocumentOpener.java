/*
 * open hands over to openInTarget with no target frame. openInTarget uses the applet registered
 * under key when it has a context, else the desktop browser. Any failure is logged under key
 * rather than thrown to the caller.
 */
package app.util;

import java.applet.Applet;
import java.awt.Desktop;
import java.net.URL;

import app.document.DocumentPanel;
import valritor.logging.jiLogManager;

/**
 * Opens an address in the browser: through the applet's page when there is one, else through
 * the desktop's browser.
 */
public class DocumentOpener
{
    public static void open(URL url, DocumentPanel document, Object listener, String key, String tag)
    {
        openInTarget(url, null, document, listener, key, tag);
    }

    public static void openInTarget(URL url, String target, DocumentPanel document, Object listener, String key, String tag)
    {
        try
        {
            Applet applet = Config.getApplet(key);
            if (applet != null && applet.getAppletContext() != null)
            {
                // With no target, the applet context picks the frame itself; with one, the page
                // goes to that named frame or window.
                if (target == null)
                {
                    applet.getAppletContext().showDocument(url);
                }
                else
                {
                    applet.getAppletContext().showDocument(url, target);
                }
            }
            else if (Desktop.isDesktopSupported())
            {
                Desktop.getDesktop().browse(url.toURI());
            }
        }
        catch (Exception ex)
        {
            // This also catches a URISyntaxException from toURI and an IOException from browse.
            jiLogManager.handleException(key, ex);
        }
    }
}
