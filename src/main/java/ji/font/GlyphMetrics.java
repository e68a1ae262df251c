package ji.font;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import ji.v1event.ActivationListener;

/**
 * Measures and draws the glyphs of a font for text rendered as bitmaps. Each glyph cell is the
 * glyph's advance plus 4 pixels, which the text renderer overlaps.
 */
public class GlyphMetrics
{
    static final int PAD = 4;

    private final Font font;
    private final FontMetrics metrics;
    private final BufferedImage scratch;
    private boolean monochrome = true;
    private boolean antialiased = false;

    public GlyphMetrics(FontSpec spec, double scale)
    {
        Font f = spec.getFont();
        if (scale != 1.0)
        {
            f = f.deriveFont((float) (f.getSize2D() * scale));
        }
        this.font = f;
        this.scratch = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = scratch.createGraphics();
        this.metrics = g.getFontMetrics(font);
        g.dispose();
    }

    public Font getFont()
    {
        return font;
    }

    /** The height of a line. */
    public int getHeight()
    {
        return metrics.getHeight();
    }

    /** The width of a cell of the widest common letter. */
    public int getWidth()
    {
        return metrics.charWidth('M') + PAD;
    }

    /** The width of the glyph's cell. */
    public int charWidth(Component c, String text, boolean smooth, ActivationListener listener)
    {
        return metrics.stringWidth(text) + PAD;
    }

    public void setMonochrome(boolean b)
    {
        this.monochrome = b;
    }

    public void setAntialiased(boolean b)
    {
        this.antialiased = b;
    }

    /** The glyph's cell, without drawing it. */
    public GlyphEntry measureGlyph(Component c, String text, boolean smooth, boolean b, Object o)
    {
        return new GlyphEntry(charWidth(c, text, smooth, null), getHeight());
    }

    /** Draws the glyph into its cell. */
    public GlyphEntry renderGlyph(Component c, String text, boolean smooth, boolean b1, boolean b2,
                                  boolean b3, ActivationListener listener)
    {
        int w = charWidth(c, text, smooth, listener);
        int h = getHeight();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, w, h);
        g.setColor(java.awt.Color.black);
        g.setFont(font);
        boolean aa = smooth && antialiased && !monochrome;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            aa ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.drawString(text, 0, metrics.getAscent());
        g.dispose();

        byte[][] rows = new byte[h][w];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int grey = img.getRaster().getSample(x, y, 0);
                rows[y][x] = aa ? (byte) (255 - grey) : (byte) (grey < 128 ? 1 : 0);
            }
        }
        GlyphEntry entry = new GlyphEntry(w, h);
        entry.bitmap = new GlyphEntry.Bitmap(rows);
        return entry;
    }
}
