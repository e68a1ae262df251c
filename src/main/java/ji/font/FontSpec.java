package ji.font;

import java.awt.Font;

/**
 * A font for drawing text: its family, style and size, the AWT font made from them and whether
 * glyphs are drawn smoothed.
 */
public class FontSpec
{
    public String family;
    public int style;
    public int size;
    public boolean smooth;
    public Font font;

    public FontSpec(String family, int style, int size, boolean smooth)
    {
        this.family = family;
        this.style = style;
        this.size = size;
        this.smooth = smooth;
        this.font = new Font(family, style, size);
    }

    public FontSpec(Font font, boolean smooth)
    {
        this(font.getFamily(), font.getStyle(), font.getSize(), smooth);
        this.font = font;
    }

    public FontSpec copy()
    {
        FontSpec spec = new FontSpec(font, smooth);
        spec.family = family;
        return spec;
    }

    public Font getFont()
    {
        return font;
    }
}
