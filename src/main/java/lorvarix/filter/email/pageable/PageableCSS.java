package lorvarix.filter.email.pageable;

import java.awt.Color;

import javax.swing.text.AttributeSet;

/**
 * The CSS properties the pageable views read beyond Swing's own (page breaks), and background
 * colours kept as parsed by the message reader.
 */
public class PageableCSS {

    /** A CSS property Swing's CSS does not know. */
    public static final class Attribute {

        public static final Attribute PAGE_BREAK_BEFORE = new Attribute("page-break-before", false);
        public static final Attribute PAGE_BREAK_AFTER = new Attribute("page-break-after", false);

        private final String name;
        private final boolean inherited;

        private Attribute(String name, boolean inherited) {
            this.name = name;
            this.inherited = inherited;
        }

        public boolean isInherited() {
            return inherited;
        }

        public String toString() {
            return name;
        }
    }

    /** A colour value as given in the document. */
    public static class ColorValue {

        private final Color color;

        public ColorValue(Color color) {
            this.color = color;
        }

        public Color getValue() {
            return color;
        }

        public String toString() {
            return color == null ? "" : String.format("#%06x", color.getRGB() & 0xFFFFFF);
        }
    }

    /** The colour held under key, or null. */
    public Color getColor(AttributeSet a, Object key) {
        Object v = a.getAttribute(key);
        if (v instanceof ColorValue) return ((ColorValue) v).getValue();
        return v == null ? null : toColor(v.toString());
    }

    /**
     * Parses a CSS hex colour: "#rgb" stands for "#rrggbb", so "#abc" is #aabbcc; other digits
     * are read as one number. Returns null for text that is not a hex colour.
     */
    public static Color toColor(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.startsWith("#")) s = s.substring(1);
        try {
            if (s.length() == 3) {
                int r = Integer.parseInt(s.substring(0, 1), 16);
                int g = Integer.parseInt(s.substring(1, 2), 16);
                int b = Integer.parseInt(s.substring(2, 3), 16);
                return new Color(r * 17, g * 17, b * 17);
            }
            return new Color(Integer.parseInt(s, 16));
        } catch (NumberFormatException e) {
        }
        return null;
    }
}
