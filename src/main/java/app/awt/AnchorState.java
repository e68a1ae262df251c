package app.awt;

import java.util.Vector;

/**
 * An item of the document tree: its label, the key of its icon and its child items. The tree
 * shows the label.
 */
public class AnchorState
{
    private String label;
    private String iconKey;
    private Vector children = new Vector();
    private Object userObject = null;

    public AnchorState(String label, String iconKey)
    {
        this.label = label;
        this.iconKey = iconKey;
    }

    public void addChild(AnchorState child)
    {
        children.addElement(child);
    }

    public Vector getChildren()
    {
        return children;
    }

    public boolean hasChildren()
    {
        return !children.isEmpty();
    }

    public int getChildCount()
    {
        return children.size();
    }

    public String getIconKey()
    {
        return iconKey;
    }

    public Object getUserObject()
    {
        return userObject;
    }

    public void setUserObject(Object o)
    {
        userObject = o;
    }

    public void dispose()
    {
        children.removeAllElements();
        userObject = null;
    }

    public String toString()
    {
        return label;
    }
}
