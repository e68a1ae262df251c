package ji.v1base;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Panel;

/**
 * A top-level window of the viewer: the standalone viewer's main window, and the hidden owner of
 * dialogs opened where there is no window. Its main panel fills it.
 */
public class LayoutBase extends Frame
{
    private Panel mainPanel;

    public LayoutBase()
    {
        this("");
    }

    public LayoutBase(String title)
    {
        super(title);
        setLayout(new BorderLayout());
        mainPanel = new Panel();
        add(mainPanel, BorderLayout.CENTER);
    }

    public Panel getMainPanel()
    {
        return mainPanel;
    }
}
