package ji.v1base;

import java.awt.Menu;

/**
 * A top menu of the viewer's menu bar.
 */
public class ViewerMenu extends Menu
{
    public ViewerMenu(String label)
    {
        super(label);
    }
}
