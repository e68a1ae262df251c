package ji.font;

import java.awt.Font;
import java.util.Locale;

/**
 * The font of an annotation's text: the AWT font, its family name, point size and height, ascent
 * and descent (both taken as the point size), and its style.
 */
public class FontInfo {
    public Font font;
    public String family;
    public int size;
    public int height;
    public int ascent;
    public int descent;
    public boolean bold;
    public boolean italic;
    public boolean plain;

    public FontInfo(Font f) {
        font = f;
        family = f.getFamily(Locale.ENGLISH);
        size = f.getSize();
        height = f.getSize();
        ascent = f.getSize();
        descent = f.getSize();
        bold = f.isBold();
        italic = f.isItalic();
        plain = f.isPlain();
    }
}
