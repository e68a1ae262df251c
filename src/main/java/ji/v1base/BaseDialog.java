package ji.v1base;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;

/**
 * A dialog of the viewer, owned by a window; the name identifies it in traces. Its content pane
 * fills it.
 */
public class BaseDialog extends Dialog
{
    private Panel contentPane = new Panel();

    public BaseDialog(String name, Frame owner, String title, boolean modal)
    {
        super(owner, title == null ? "" : title, modal);
        init(name);
    }

    public BaseDialog(String name, Dialog owner, String title, boolean modal)
    {
        super(owner, title == null ? "" : title, modal);
        init(name);
    }

    private void init(String name)
    {
        setName(name);
        super.setLayout(new BorderLayout());
        super.add(contentPane, BorderLayout.CENTER);
    }

    public Container getContentPane()
    {
        return contentPane;
    }

    /** Shows the dialog; a positive time hides it again after that many seconds. */
    public void showWithTimeout(final int seconds)
    {
        if (seconds > 0)
        {
            Thread t = new Thread("dialog-timeout")
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(seconds * 1000L);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    requestHide();
                }
            };
            t.setDaemon(true);
            t.start();
        }
        super.setVisible(true);
    }

    public void requestHide()
    {
        super.setVisible(false);
    }
}
