/*
 * Draws one line of text in a canvas, optionally framed, and sizes itself from that text.
 * setMessage measures only when handed a Graphics, so until then the preferred size stays 0 by 0.
 * Sizes use the style in force at that call; setStyle alone does not remeasure.
 */
package app.graphic;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The message box the applet shows over itself while it is busy (such as while it loads). Its
 * style is 0 for plain text, 1 for bold text.
 */
public class AnchorState extends Canvas
{
    private static final int MARGIN = 8;

    private String message = "";
    private int style = 0;
    private int messageWidth = 0;
    private int messageHeight = 0;
    private final boolean border;

    public AnchorState(boolean border, Color background, String key, boolean a, boolean b, boolean c)
    {
        this.border = border;
        if (background != null)
        {
            setBackground(background);
        }
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    public void clearStyle()
    {
        this.style = 0;
    }

    private Font font()
    {
        Font f = getFont();
        if (f == null)
        {
            f = new Font("Dialog", Font.PLAIN, 12);
        }
        // Any style other than 1 draws plain, and a component without a font yet falls back to
        // 12-point Dialog.
        return (style == 1) ? f.deriveFont(Font.BOLD) : f;
    }

    /** Sets the message and measures it with the graphics given (when there are some). */
    public void setMessage(String text, Graphics g)
    {
        message = (text == null) ? "" : text;
        if (g != null)
        {
            FontMetrics fm = g.getFontMetrics(font());
            // The text is padded by MARGIN on each side, so text 100 pixels wide gives 116.
            messageWidth = fm.stringWidth(message) + 2 * MARGIN;
            messageHeight = fm.getHeight() + 2 * MARGIN;
        }
        repaint();
    }

    public int getMessageWidth()
    {
        return messageWidth;
    }

    public int getMessageHeight()
    {
        return messageHeight;
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(messageWidth, messageHeight);
    }

    public void paint(Graphics g)
    {
        Dimension d = getSize();
        g.setFont(font());
        FontMetrics fm = g.getFontMetrics();
        g.setColor(getForeground() == null ? Color.black : getForeground());
        // Centres the line vertically: a height of 40, line height 16 and ascent 12 put the
        // baseline at 12 + 12 = 24.
        g.drawString(message, MARGIN, (d.height - fm.getHeight()) / 2 + fm.getAscent());
        if (border)
        {
            // Width and height minus one keep the right and bottom edges inside the canvas.
            g.drawRect(0, 0, d.width - 1, d.height - 1);
        }
    }
}
