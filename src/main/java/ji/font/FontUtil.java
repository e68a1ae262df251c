package ji.font;

import java.awt.Component;
import java.awt.Font;
import java.util.Locale;

import ji.v1event.ActivationListener;

/** Fonts of annotation text, through the viewer's font settings. */
public class FontUtil {

    /** The family annotation text is drawn in when none is chosen. */
    public static String getDefaultFontName() {
        return FontSettings.defaultFont;
    }

    /** The family to use for the name asked for: the name when installed, else the default. */
    public static String resolveFont(String key, String name, Component c, ActivationListener listener, boolean trace) {
        return FontSettings.resolveFamily(c, name, listener, key, trace);
    }

    public static Font resolveFontObject(String name, int style, int size, ActivationListener listener, Component c,
                                         String key, boolean trace) {
        return FontSettings.createFont(name, style, size, c, key, trace);
    }

    /** The family name of the font in the locale given. */
    public static String getFamily(Font f, Locale locale) {
        return f.getFamily(locale);
    }
}
