package app.graphic;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints the gradient backgrounds of themed panels and toolbars.
 */
public class GraphicUtil
{
    /** Fills the area with a gradient from the first colour to the second, down or across. */
    public static void fillGradient(Graphics g, Rectangle r, Color from, Color to, boolean vertical)
    {
        if (g instanceof Graphics2D && from != null && to != null)
        {
            Graphics2D g2 = (Graphics2D) g;
            java.awt.Paint old = g2.getPaint();
            g2.setPaint(vertical ? new GradientPaint(r.x, r.y, from, r.x, r.y + r.height, to)
                                 : new GradientPaint(r.x, r.y, from, r.x + r.width, r.y, to));
            g2.fill(r);
            g2.setPaint(old);
        }
        else
        {
            g.setColor(from != null ? from : to);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
    }

    /** Style 0 fills with the first colour, 1 blends down, 2 blends across. */
    public static void paintBackground(Graphics g, Rectangle r, Color primary, Color secondary, int style)
    {
        if (style == 0 || secondary == null)
        {
            g.setColor(primary);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        else
        {
            fillGradient(g, r, primary, secondary, style == 1);
        }
    }
}
