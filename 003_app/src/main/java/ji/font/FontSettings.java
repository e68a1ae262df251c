package ji.font;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import ji.v1event.ActivationListener;

/**
 * The fonts text is drawn with: the default font and size, the installed families, and the font
 * specs and glyph metrics made from them. The last spec made is remembered for the caller.
 */
public class FontSettings
{
    public static String defaultFont = "Monospaced";
    public static int defaultSize = 12;

    private static FontSpec last = null;

    public static boolean isInstalled(String family)
    {
        try
        {
            String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            for (int i = 0; i < names.length; i++)
            {
                if (names[i].equalsIgnoreCase(family))
                {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
        }
        return false;
    }

    /** The family to use: the one asked for when installed, else the default. */
    public static String resolveFamily(Component c, String family, ActivationListener listener, String key, boolean trace)
    {
        return (family != null && isInstalled(family)) ? family : defaultFont;
    }

    public static Font createFont(String family, int style, int size, Component c, String key, boolean trace)
    {
        return new Font(family, style, size);
    }

    /** The family of smoothed text for the instance. */
    public static String smoothFontFor(String key, String family)
    {
        return family;
    }

    /** A spec of the font given, or of the family at the default size when there is none. */
    public static FontSpec createSpec(Font font, String family, boolean smooth, String key)
    {
        last = (font != null) ? new FontSpec(font, smooth) : new FontSpec(family, Font.PLAIN, defaultSize, smooth);
        return last;
    }

    public static FontSpec getDefaultSpec()
    {
        return new FontSpec(defaultFont, Font.PLAIN, defaultSize, false);
    }

    public static GlyphMetrics createMetrics(Component c, ActivationListener listener, String key, FontSpec spec,
                                             double scale, boolean smooth)
    {
        last = spec;
        return new GlyphMetrics(spec, scale);
    }

    public static String lastName()
    {
        return (last == null) ? defaultFont : last.family;
    }

    public static String lastStyle()
    {
        int style = (last == null) ? Font.PLAIN : last.style;
        return (style == Font.PLAIN) ? "plain" : ((style & Font.BOLD) != 0 ? "bold" : "") + ((style & Font.ITALIC) != 0 ? "italic" : "");
    }

    public static int lastSize()
    {
        return (last == null) ? defaultSize : last.size;
    }

    /*********************************************************************************/
    /*                       Applet parameters                                       */
    /*********************************************************************************/

    private static String fontDirectory = null;
    private static int cacheSize = 0;
    private static int minimumSize = 0;
    private static String family = null;
    private static int scale = 100;
    private static boolean bold = false;
    private static int weight = 0;
    private static double scaleFactor = 1.0;
    private static String fallbackFont = null;
    private static String encoding = null;

    public static void setFontDirectory(String dir) { fontDirectory = dir; }
    public static void setCacheSize(int size) { cacheSize = size; }
    public static void setMinimumSize(int size) { minimumSize = size; }
    public static void setFamily(String name) { family = name; }
    public static void setScale(int percent) { scale = percent; }
    public static void setBold(boolean b) { bold = b; }
    public static void setWeight(int w) { weight = w; }
    public static void setScaleFactor(double f) { scaleFactor = f; }
    public static void setFallbackFont(String name) { fallbackFont = name; }
    public static void setEncoding(String name) { encoding = name; }

    /** The font text documents are drawn in. */
    public static void setFontName(String name)
    {
        if (name != null && name.length() > 0)
        {
            defaultFont = name;
        }
    }

    public static void setSize(int size)
    {
        if (size > 0)
        {
            defaultSize = size;
        }
    }

    public static String getFontDirectory() { return fontDirectory; }
    public static String getEncoding() { return encoding; }
    public static String getFallbackFont() { return fallbackFont; }

    /** A report of the font settings and the installed font families. */
    public static String getFontInfo(ActivationListener listener, String key)
    {
        StringBuffer sb = new StringBuffer("Default font: " + defaultFont + " " + defaultSize + "\n");
        try
        {
            String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            sb.append("Installed font families: ").append(names.length);
        }
        catch (Exception ex)
        {
        }
        return sb.toString();
    }
}
