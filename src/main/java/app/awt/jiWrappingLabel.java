package app.awt;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * A label whose text is broken into lines at word boundaries to fit its width (and at line
 * breaks in the text). Before it has a width it is laid out at a default width.
 */
public class jiWrappingLabel extends Canvas
{
    private static final int DEFAULT_WIDTH = 300;
    private String text = "";

    public jiWrappingLabel()
    {
    }

    /** Sets the text; the key names the conversation the label belongs to. */
    public void setText(String text, String key)
    {
        this.text = (text == null) ? "" : text;
        invalidate();
        repaint();
    }

    public void setWrappedText(String text, String key)
    {
        setText(text, key);
    }

    public String getText()
    {
        return text;
    }

    private FontMetrics metrics()
    {
        Font f = getFont();
        return getFontMetrics(f != null ? f : new Font("Dialog", Font.PLAIN, 12));
    }

    /** The text broken into lines no wider than width. */
    private Vector lines(FontMetrics fm, int width)
    {
        Vector lines = new Vector();
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++)
        {
            String[] words = paragraphs[p].split(" ");
            String line = "";
            for (int i = 0; i < words.length; i++)
            {
                String next = (line.length() == 0) ? words[i] : line + " " + words[i];
                if (line.length() > 0 && fm.stringWidth(next) > width)
                {
                    lines.addElement(line);
                    line = words[i];
                }
                else
                {
                    line = next;
                }
            }
            lines.addElement(line);
        }
        return lines;
    }

    public Dimension getPreferredSize()
    {
        FontMetrics fm = metrics();
        int width = (getWidth() > 0) ? getWidth() : DEFAULT_WIDTH;
        return new Dimension(width, lines(fm, width).size() * fm.getHeight() + 2);
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public void paint(Graphics g)
    {
        FontMetrics fm = metrics();
        g.setFont(fm.getFont());
        g.setColor(getForeground());
        Vector lines = lines(fm, getWidth());
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String) lines.elementAt(i), 0, fm.getAscent() + i * fm.getHeight());
        }
    }
}
