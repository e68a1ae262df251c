package ji.v1base;

import java.awt.Menu;

/**
 * A sub menu of the viewer's menus.
 */
public class SubMenu extends Menu
{
    public SubMenu(String label)
    {
        super(label);
    }

    /** Empties the menu so that its items can be added again. */
    public static void refresh(Menu menu)
    {
        menu.removeAll();
    }
}
