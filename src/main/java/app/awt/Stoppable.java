/*
 * A picture button drawn on a canvas. Subclasses supply the picture through createImage and may
 * build it with the helpers here: a plain background with an icon, or a filled arrow. paintContent
 * caches the picture and asks for a new one only when there is none or the button's size has
 * changed. A mouse release inside the button tells the click listeners, with the button's name as
 * the command.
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
 * A small picture button of a panel (the navigation and clear-search buttons). A subclass draws
 * its picture in createImage; a click tells the click listeners.
 */
public abstract class Stoppable extends Canvas
{
    protected final String panelId;
    protected final int port;
    protected final DocumentPanel owner;
    private ActionListener clickListeners = null;
    private Image image = null;
    private Dimension imageSize = null;

    public Stoppable(String name, String panelId, int port, DocumentPanel owner)
    {
        setName(name);
        this.panelId = panelId;
        this.port = port;
        this.owner = owner;
        addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                // Fires only if the release falls inside the button, so pressing and then dragging
                // off it does not count as a click.
                if (contains(e.getPoint()) && clickListeners != null)
                {
                    clickListeners.actionPerformed(new ActionEvent(Stoppable.this, ActionEvent.ACTION_PERFORMED, getName()));
                }
            }
        });
    }

    /** The picture of the button. */
    protected abstract Image createImage();

    public synchronized void addClickListener(ActionListener l)
    {
        clickListeners = AWTEventMulticaster.add(clickListeners, l);
    }

    public void dispose()
    {
        // Clearing the cached picture makes the next paint ask createImage again.
        clickListeners = null;
        image = null;
    }

    public Dimension getButtonSize()
    {
        // Each side is at least 1, so pictures can still be made before layout has given the
        // button a size; a BufferedImage needs positive sides.
        return new Dimension(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
    }

    public Dimension getPreferredSize()
    {
        // The preferred size is whatever size the button already has.
        return getButtonSize();
    }

    protected Image createOffscreenImage(int w, int h)
    {
        // ARGB, so pixels that are not painted stay transparent.
        return new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
    }

    /** The icon on the button's background. */
    protected Image createButtonImage(Image icon, Color background)
    {
        Dimension d = getButtonSize();
        Image img = createOffscreenImage(d.width, d.height);
        Graphics g = img.getGraphics();
        // A null background falls back to light gray.
        g.setColor(background == null ? Color.lightGray : background);
        g.fillRect(0, 0, d.width, d.height);
        if (icon != null)
        {
            // The icon is drawn unscaled at the top-left corner, so anything larger than the
            // button is cut off.
            g.drawImage(icon, 0, 0, null);
        }
        g.dispose();
        return img;
    }

    /**
     * An arrow pointing at the angle given (90 right, 270 left); with bar, a bar at its tip.
     */
    protected Image createArrowImage(Color background, Color foreground, int angle, boolean bar, boolean disabled)
    {
        Dimension d = getButtonSize();
        Image img = createOffscreenImage(d.width, d.height);
        Graphics g = img.getGraphics();
        g.setColor(background == null ? Color.lightGray : background);
        g.fillRect(0, 0, d.width, d.height);
        // The disabled state overrides the foreground with gray; a null foreground means black.
        g.setColor(disabled ? Color.gray : (foreground == null ? Color.black : foreground));
        int cx = d.width / 2;
        int cy = d.height / 2;
        // The arrow spans two thirds of the shorter side. For a 30 by 24 button, cx is 15, cy is
        // 12 and s is 8, so a right arrow has its tip at (23,12) and its base from (7,4) to
        // (7,20).
        int s = Math.min(d.width, d.height) / 3;
        // Only 90 gives a right arrow; any other angle draws a left one.
        boolean right = (angle == 90);
        Polygon p = new Polygon();
        p.addPoint(cx + (right ? s : -s), cy);
        p.addPoint(cx + (right ? -s : s), cy - s);
        p.addPoint(cx + (right ? -s : s), cy + s);
        g.fillPolygon(p);
        if (bar)
        {
            // The bar is 2 pixels wide and lies against the tip: at x = cx+s for a right arrow and
            // at cx-s-2 for a left one.
            int x = cx + (right ? s : -s - 2);
            g.fillRect(x, cy - s, 2, 2 * s + 1);
        }
        g.dispose();
        return img;
    }

    protected void paintContent(Graphics g)
    {
        Dimension d = getButtonSize();
        // The picture is rebuilt when the button is resized, because the helpers draw it at the
        // size they find at that moment.
        if (image == null || !d.equals(imageSize))
        {
            image = createImage();
            imageSize = d;
        }
        if (image != null)
        {
            // The button itself is the image observer.
            g.drawImage(image, 0, 0, this);
        }
    }

    public void paint(Graphics g)
    {
        paintContent(g);
    }
}
