package ji.v1base;

import java.awt.CheckboxMenuItem;

/**
 * A menu item that turns a setting of the viewer on and off.
 */
public class CheckMenuItem extends CheckboxMenuItem
{
    public CheckMenuItem(String label)
    {
        super(label);
    }
}
