/*
 * A Canvas button whose icon a subclass builds in createIcon, which is called again on every paint
 * and drawn at the top-left corner. createBuffer, makeTransparent and drawArrow are helpers for
 * building those icons. A mouse release inside the bounds sends an ActionEvent, with the
 * component's name as its command, to the listeners chained through AWTEventMulticaster.
 */
package app.awt;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import app.document.DocumentPanel;

/**
 * A button showing an icon that a subclass draws in createIcon (the search field's buttons). A
 * click tells the listeners.
 */
public abstract class IconButton extends Canvas
{
    protected String context;
    protected final int mode;
    protected final DocumentPanel document;
    private ActionListener listeners = null;

    public IconButton(String name, String context, int mode, DocumentPanel document)
    {
        setName(name);
        this.context = context;
        this.mode = mode;
        this.document = document;
        addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                // Only a release inside the bounds counts, so dragging off the button before
                // letting go sends nothing.
                if (contains(e.getPoint()) && listeners != null)
                {
                    listeners.actionPerformed(new ActionEvent(IconButton.this, ActionEvent.ACTION_PERFORMED, getName()));
                }
            }
        });
    }

    protected abstract Image createIcon();

    public synchronized void addListener(ActionListener l)
    {
        // The multicaster starts from null and chains each added listener, so one field holds them
        // all.
        listeners = AWTEventMulticaster.add(listeners, l);
    }

    public synchronized void removeListener(ActionListener l)
    {
        listeners = AWTEventMulticaster.remove(listeners, l);
    }

    public void release()
    {
        // This drops every listener at once; later clicks reach no one.
        listeners = null;
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(20, 20);
    }

    protected Image createBuffer(int w, int h)
    {
        // BufferedImage rejects zero sizes, so a canvas not yet laid out (size 0x0) still gets a
        // 1x1 buffer.
        return new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
    }

    /** The image with the pixels of the colour given made transparent. */
    protected Image makeTransparent(Image image, Color color)
    {
        if (!(image instanceof BufferedImage) || color == null)
        {
            return image;
        }
        BufferedImage b = (BufferedImage) image;
        // Alpha is forced to opaque on both sides, so only RGB is compared. Matching pixels become
        // 0, which is fully transparent. Images that are not a BufferedImage come back unchanged.
        int rgb = color.getRGB() | 0xff000000;
        for (int y = 0; y < b.getHeight(); y++)
        {
            for (int x = 0; x < b.getWidth(); x++)
            {
                if ((b.getRGB(x, y) | 0xff000000) == rgb)
                {
                    b.setRGB(x, y, 0);
                }
            }
        }
        return b;
    }

    /** A triangle pointing down (180) or up (0), in the fill and border colours. */
    protected Image drawArrow(Color fill, Color border, int angle, boolean a, boolean b)
    {
        int w = getSize().width;
        int h = getSize().height;
        Image img = createBuffer(w, h);
        Graphics g = img.getGraphics();
        Polygon p = new Polygon();
        // s is a quarter of the shorter side, at least 2. For 20x20, s=5 and cx=cy=10, so the
        // downward triangle is (5,8),(15,8),(10,12).
        int s = Math.max(2, Math.min(w, h) / 4);
        int cx = w / 2;
        int cy = h / 2;
        // Any angle other than 180 draws the upward triangle.
        if (angle == 180)
        {
            p.addPoint(cx - s, cy - s / 2);
            p.addPoint(cx + s, cy - s / 2);
            p.addPoint(cx, cy + s / 2);
        }
        else
        {
            p.addPoint(cx - s, cy + s / 2);
            p.addPoint(cx + s, cy + s / 2);
            p.addPoint(cx, cy - s / 2);
        }
        // A null fill or border colour falls back to black.
        g.setColor(fill == null ? Color.black : fill);
        g.fillPolygon(p);
        g.setColor(border == null ? Color.black : border);
        g.drawPolygon(p);
        g.dispose();
        return img;
    }

    public void paint(Graphics g)
    {
        Image icon = createIcon();
        if (icon != null)
        {
            g.drawImage(icon, 0, 0, this);
        }
    }
}
