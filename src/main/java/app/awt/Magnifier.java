/*
 * Shows a square lens, in its own undecorated window, that enlarges the part of a view under the
 * mouse pointer. The constructor hangs the lens on the view's mouse events. Moving or dragging
 * over the view calls follow, which stores the point, places the window and repaints. Leaving the
 * view hides the window. Each paint renders the whole view off screen and scales a small square
 * around the stored point up to the lens size. dispose unhooks the listeners and closes the
 * window.
 */
package app.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

/**
 * The magnifier of a page view: a square lens beside the mouse pointer that shows the view under
 * the pointer enlarged by a factor (2 to 8).
 */
public class Magnifier extends Canvas
{
    private static final int SIZE = 220;

    private final Component view;
    private final Window window;
    private final MouseMotionAdapter motion;
    private final MouseAdapter exit;
    private int factor;
    private Point at = null;

    public Magnifier(Component view, int factor)
    {
        this.view = view;
        this.factor = factor;
        // Walks up the parents to the enclosing Frame, which a Window needs as owner; a view
        // outside any Frame gets a new, unshown Frame instead.
        Component c = view;
        while (c != null && !(c instanceof Frame)) c = c.getParent();
        window = new Window(c != null ? (Frame) c : new Frame());
        window.add(this);
        window.setSize(SIZE, SIZE);
        motion = new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent e)
            {
                follow(e.getPoint());
            }

            public void mouseDragged(MouseEvent e)
            {
                follow(e.getPoint());
            }
        };
        exit = new MouseAdapter()
        {
            public void mouseExited(MouseEvent e)
            {
                window.setVisible(false);
            }
        };
        view.addMouseMotionListener(motion);
        view.addMouseListener(exit);
    }

    public int getFactor()
    {
        return factor;
    }

    /** The enlargement, kept between 2 and 8. */
    public void setFactor(int f)
    {
        // Clamps rather than rejects: 1 becomes 2 and 12 becomes 8.
        factor = Math.max(2, Math.min(f, 8));
        repaint();
    }

    /** Moves the lens to the point of the view: the lens sits above and to the left of it. */
    public void follow(Point p)
    {
        at = p;
        Point s = view.getLocationOnScreen();
        // Puts the lens's bottom-right corner 16 pixels above and left of the pointer, on screen,
        // never past the screen's top or left edge. With the view at screen (100,100) and the
        // pointer at (300,400), the window goes to (164,264).
        window.setLocation(Math.max(s.x + p.x - SIZE - 16, 0), Math.max(s.y + p.y - SIZE - 16, 0));
        if (!window.isVisible()) window.setVisible(true);
        repaint();
    }

    public void update(Graphics g)
    {
        // Paints directly, skipping the background clear that Canvas.update does first.
        paint(g);
    }

    public void paint(Graphics g)
    {
        if (at == null) return;
        int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
        BufferedImage shot = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics sg = shot.getGraphics();
        view.paint(sg);
        sg.dispose();
        // The side of the source square is SIZE divided by the factor, in whole pixels. With
        // factor 4, half is 220/4/2 = 27, so a 54-pixel square around the pointer fills the
        // 220-pixel lens.
        int half = SIZE / factor / 2;
        g.drawImage(shot, 0, 0, SIZE, SIZE, at.x - half, at.y - half, at.x + half, at.y + half, null);
        g.setColor(Color.darkGray);
        g.drawRect(0, 0, SIZE - 1, SIZE - 1);
    }

    /** Removes the lens from the view. */
    public void dispose()
    {
        view.removeMouseMotionListener(motion);
        view.removeMouseListener(exit);
        window.dispose();
    }
}
