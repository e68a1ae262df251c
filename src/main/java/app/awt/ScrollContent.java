package app.awt;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * What a scroll wrapper scrolls: a component whose height it reads from getSelectedRow.
 */
public interface ScrollContent
{
    Component asComponent();

    Rectangle getBounds();

    /** The height of the content, in pixels. */
    int getSelectedRow();

    void setBounds(int x, int y, int width, int height);

    void setVisible(boolean visible);
}
