package ji.v1base;

import java.awt.MenuItem;

/**
 * A menu item that runs a command of the viewer.
 */
public class ActionMenuItem extends MenuItem
{
    public ActionMenuItem(String label)
    {
        super(label);
    }
}
