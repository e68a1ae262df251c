package ji.v1base;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Panel;
import java.net.URL;

import app.util.Config;

/**
 * The applet the viewer is shown in. Its content pane fills it and holds the viewer's panel.
 */
public class jiAppletContainer extends Applet
{
    private Panel contentPane;

    public jiAppletContainer()
    {
        super.setLayout(new BorderLayout());
        contentPane = new Panel();
        super.add(contentPane, BorderLayout.CENTER);
    }

    public Container getContentPane()
    {
        return contentPane;
    }

    /** The folder the viewer's resources are read from: the resource folder, else the code base. */
    public URL getResourceBase()
    {
        URL base = Config.getResourceBase();
        if (base == null)
        {
            try
            {
                base = getCodeBase();
            }
            catch (Exception ex)
            {
            }
        }
        return base;
    }
}
