package ji.applet.support;

import ji.ext.ExtensionHelper;
import ji.ext.IEShutdownHandler;

/**
 * Watches the page or window the applet lives in so that the viewer can finish (and ask to save
 * its annotations) before it is unloaded.
 */
public interface ShutdownHandler
{
    boolean isDialogEnabled();

    void setShutdownListener(ExtensionHelper listener);

    void setIEShutdownHandler(IEShutdownHandler handler);

    void setStopping(boolean stopping);

    void stopFinished();

    void destroyFinished();
}
