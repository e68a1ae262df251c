package ji.font;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Hashtable;

import app.util.AppUtil;
import app.util.Config;
import ji.res.jiRepository;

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

    public static String getEncoding() { return encoding; }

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

    /*********************************************************************************/
    /*                       Fonts of the repository                                 */
    /*********************************************************************************/

    /** Font file names (relative to the folder they were found in) by instance. */
    private static final Hashtable fontFiles = new Hashtable();

    /**
     * Finds the TrueType and OpenType files of the instance's font folder: the repository folder
     * once the repository is ready, else the base folder.
     */
    public static void registerFonts(ActivationListener listener, Component c, String key, boolean trace)
    {
        String dir = AppUtil.isReadyFor(key) ? jiRepository.getDirectory(key) : Config.getBaseDirectory();
        String[] names = (dir == null) ? null : new File(dir).list();
        java.util.Vector found = new java.util.Vector();
        for (int i = 0; names != null && i < names.length; i++)
        {
            String n = names[i].toLowerCase();
            if (n.endsWith(".ttf") || n.endsWith(".otf"))
            {
                found.addElement(names[i]);
            }
        }
        String[] files = new String[found.size()];
        found.copyInto(files);
        if (key != null)
        {
            fontFiles.put(key, files);
        }
    }

    /** The font files registerFonts found for the instance, or null. */
    public static String[] getFontFiles(String key)
    {
        String[] files = (key == null) ? null : (String[]) fontFiles.get(key);
        return (files == null || files.length == 0) ? null : files;
    }

    /** Loads a font file and makes its family available; a size above 0 sets style and size. */
    public static Font loadFont(String path, int style, int size, Component c, String key, boolean trace)
    {
        try
        {
            Font font = Font.createFont(Font.TRUETYPE_FONT, new File(path));
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
            return (size > 0) ? font.deriveFont(style, (float) size) : font;
        }
        catch (Exception ex)
        {
            return new Font(defaultFont, style, (size > 0) ? size : defaultSize);
        }
    }

    /** Forgets the font files of the instance, or of every instance. */
    public static void release(String key, boolean all)
    {
        if (all)
        {
            fontFiles.clear();
        }
        else if (key != null)
        {
            fontFiles.remove(key);
        }
    }
}
