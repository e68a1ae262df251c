/*
 * Maps font names, with optional bold and italic styles, to TrueType file paths, and loads fonts
 * from those files. The static initializer runs once per class load: it detects the operating
 * system, picks a system font directory and a default font file, and fills the shared
 * fontDefinitions map from the bundled fonts2.xml. The first instance built may also set
 * userFontDir and add repository fonts to that map. Each lookup clears foundPath and then tries
 * candidate files in a fixed order through tryLoadFontFile, which checks userFontDir before
 * fontDir, reports each hit to the reporter, and stores the result in foundPath.
 */
package ji.fontfinder;

import com.renririx.font.FontException;
import com.renririx.util.api.FontFinder;
import com.renririx.xml.XmlElement;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.File;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Iterator;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import html.filter.ConfigurableFilter;
import ji.font.FontSettings;
import ji.res.jiRepository;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * Locates TrueType font files for font names, using the system font directory,
 * an optional repository font directory and the bundled font definitions.
 */

public class jiFontFinder implements FontFinder
{

    /**
     * Stays -1 when os.name matches no known prefix; 1 is Windows, 2 is Mac OS X, 3 covers Linux
     * and AIX.
     */
    private static int osKind = -1;
    /**
     * Names the child element read from each font entry in fonts2.xml, so AIX uses the linux
     * entries.
     */
    private static String osName;
    /**
     * Ends with "/" once set, so file names are appended directly.
     */
    private static String fontDir;
    /**
     * Set only when repository fonts are enabled; when set, tryLoadFontFile checks it before
     * fontDir, so a repository file hides a system file with the same name.
     */
    private static String userFontDir;
    private static String defaultFontFile;
    private static String defaultFontName;
    /**
     * Shared by all instances and keyed by lower-cased font family name; a later entry with the
     * same key replaces an earlier one.
     */
    private static HashMap fontDefinitions = new HashMap();
    private ConfigurableFilter reporter;
    /**
     * True when fonts2.xml is not found next to the class; the constructor then skips repository
     * fonts and the font listing.
     */
    private static boolean fontInfoMissing;
    /**
     * Static, so only the first instance constructed in the JVM does the default-font check and
     * loads repository fonts.
     */
    private static boolean firstRun = true;
    private String repositoryId;
    /**
     * Holds the result of the latest lookup; each public lookup resets it and tryLoadFontFile is
     * the only code that sets it.
     */
    private String foundPath;
    private ActivationListener eventListener;
    private DocumentPanel document;
    
    static
    {
        try
        {
            // Any exception is swallowed, so the fields keep whatever was set before the failure,
            // and later lookups use those values.
            initialize();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Keeps the repository id, reporter and listener for later lookups; document is null unless
     * the parent object is a DocumentPanel.
     */
    public jiFontFinder(String repositoryId, ConfigurableFilter reporter, ActivationListener eventListener)
    {
        this.repositoryId = repositoryId;
        // the instance's parent object is the applet, or a number in the standalone viewer
        Object parent = AppUtil.getParentObject(repositoryId);
        this.document = (parent instanceof DocumentPanel) ? (DocumentPanel)parent : null;
        this.reporter = reporter;
        this.foundPath = null;
        this.eventListener = eventListener;
        if (firstRun)
        {
            firstRun = false;
            // defaultFontFile is null here only if initialize failed before its final fallback
            // assignment.
            if (defaultFontFile != null)
            {
                this.logTrace("Default font: " + defaultFontName + ", file: " + defaultFontFile);
            }
            else
            {
                this.logError("No default font found");
                defaultFontFile = "default";
                defaultFontName = "Java default";
            }
            if (fontInfoMissing)
            {
                this.logTrace("Cound not load font info file");
            }
            else
            {
                // userFontDir must be set before loadRepositoryFonts, because later lookups
                // resolve repository file names against it.
                if (DocumentSettings.getBooleanSetting(DocumentFlags.USER_FONTS, repositoryId))
                {
                    //load user defined fonts
                    userFontDir = jiRepository.getDirectory(repositoryId) + "/";
                    this.loadRepositoryFonts();
                }
                this.logFontInfo();
            }
        }
    }

    /**
     * Takes the operating system, then the font directory, then the default font, then the XML
     * definitions, in that order; a missing fonts2.xml returns early with the defaults already
     * set.
     */
    private static void initialize() throws Exception
    {
        String s = System.getProperty("os.name").toLowerCase();
        // Matching is by prefix on the lower-cased os.name, so a value such as "windows 10" counts
        // as Windows.
        if (s.startsWith("windows") || s.startsWith("nt"))
        {
            osKind = 1;
            osName = "win";
        }
        else if (s.startsWith("mac os x"))
        {
            osKind = 2;
            osName = "mac";
        }
        else if (s.startsWith("linux"))
        {
            osKind = 3;
            osName = "linux";
        }
        else if (s.startsWith("aix"))
        {
            osKind = 3;
            osName = "linux";
        }
        switch (osKind)
        {
        default:
            break;

        case 1: // '\001'
            fontDir = findWindowsFontDir();
            fontDir = fontDir + "/";
            // Prefers the Unicode font when it exists in the chosen directory; otherwise the
            // general fallback below applies.
            if (new File(fontDir + "arialuni.ttf").exists())
            {
                defaultFontFile = "arialuni.ttf";
                defaultFontName = "Arial Unicode";
            }
            break;

        case 2: // '\002'
            fontDir = findMacFontDir() + "/";
            if (new File(fontDir + "Arial Unicode.ttf").exists())
            {
                defaultFontFile = "Arial Unicode.ttf";
                defaultFontName = "Arial Unicode";
            }
            break;

        case 3: // '\003'
            fontDir = findLinuxFontDir() + "/";
            break;
        }
        // Also reached on Linux and on unknown systems, which never pick a default in the switch.
        if (defaultFontFile == null)
        {
            defaultFontFile = "arial.ttf";
            defaultFontName = "Arial";
        }
        // Caches the Class object in ownClass on first use; the resource name is resolved relative
        // to this class's package.
        InputStream xmlStream = (ownClass != null ? ownClass : (ownClass = loadClassByName("ji.fontfinder.jiFontFinder"))).getResourceAsStream("fonts2.xml");
        if (xmlStream == null)
        {
            fontInfoMissing = true;
            return;
        }
        XmlElement doc = XmlElement.parse(xmlStream);
        XmlElement fonts[] = doc.getChildren(null, "font");
        for (int i = 0; i < fonts.length; i++)
        {
            FontDefinition fontInfo = new FontDefinition();
            // Names and file names are lower-cased so they match the lower-cased keys and file
            // names that the lookups build.
            fontInfo.name = fonts[i].getAttribute(null, "name", true).toLowerCase();
            XmlElement osFonts = fonts[i].getChild(null, osName);
            fontInfo.normal = osFonts.getAttribute(null, "normal", true).toLowerCase();
            fontInfo.bold = osFonts.getAttribute(null, "bold", true).toLowerCase();
            fontInfo.italic = osFonts.getAttribute(null, "italic", true).toLowerCase();
            fontInfo.boldItalic = osFonts.getAttribute(null, "bold-italic", true).toLowerCase();
            fontInfo.substitute = osFonts.getAttribute(null, "substitute", true).toLowerCase();
            fontDefinitions.put(fontInfo.name, fontInfo);
        }
    }

    /**
     * Registers the repository fonts, then loads each listed file to learn its family name, and
     * stores that name against the bare file name. These entries have only normal set, so they
     * replace any XML entry for the same family and lose its bold, italic and substitute files.
     */
    private void loadRepositoryFonts()
    {
        FontSettings.registerFonts(this.eventListener, this.document, this.repositoryId, jiLogManager.isTrace(jiLogManager.TRACE_FILTER));
        String userFonts[] = FontSettings.getFontFiles(this.repositoryId);
        if (userFonts != null)
        {
            String repositoryPath = null;
            // Uses the repository directory when AppUtil reports it ready, else the configured
            // base directory.
            if (AppUtil.isReadyFor(this.repositoryId))
            {
                repositoryPath = jiRepository.getDirectory(this.repositoryId);
            }
            else
            {
                repositoryPath = Config.getBaseDirectory();
            }
            for (int i = 0; i < userFonts.length; i++)
            {
                Font userFont = FontSettings.loadFont(repositoryPath + "/" + userFonts[i], 0, 0, document, this.repositoryId, jiLogManager.isTrace(jiLogManager.TRACE_FILTER));
                FontDefinition fontInfo = new FontDefinition();
                fontInfo.name = userFont.getFamily().toLowerCase();
                fontInfo.normal = userFonts[i];
                fontDefinitions.put(fontInfo.name, fontInfo);
            }
        }
    }

    /**
     * Finds a file for the plain style of a font. It strips a trailing style word, tries
     * "<name>.ttf", then the definition's normal file, then the substitutes, and last the default
     * font. For example, "Verdana Bold" ends with "bold", indexOf gives 8, and substring(0, 7)
     * yields "Verdana", so "verdana.ttf" is tried first.
     */
    public String getFontPath(String fontName) throws Exception
    {
        foundPath = null;
        if (fontName == null)
        {
            // A null name resolves straight to the default font, reported as not supplied.
            tryLoadFontFile("name", defaultFontFile, defaultFontName, " not supplied");
            return foundPath;
        }
        // The "- 1" drops the space before the style word, so a name made only of the style word
        // with no space before it would throw.
        if (fontName.toLowerCase().endsWith("bold"))
        {
            fontName = fontName.substring(0, fontName.toLowerCase().indexOf("bold") - 1);
        }
        if (fontName.toLowerCase().endsWith("bold italic"))
        {
            fontName = fontName.substring(0, fontName.toLowerCase().indexOf("bold italic") - 1);
        }
        if (fontName.toLowerCase().endsWith("italic"))
        {
            fontName = fontName.substring(0, fontName.toLowerCase().indexOf("italic") - 1);
        }
        if (foundPath == null)
        {
            tryLoadFontFile(fontName, fontName.toLowerCase() + ".ttf", null, null);
        }
        // Undefined names go straight to the default font, while defined names use their
        // definition below.
        if (foundPath == null && !fontDefinitions.containsKey(fontName.toLowerCase()))
        {
            tryLoadFontFile(fontName, fontName.toLowerCase() + ".ttf", null, null);
            if (foundPath == null)
            {
                tryLoadFontFile(fontName, defaultFontFile, defaultFontName, "is not defined");
            }
        }
        // an undefined name whose default font file is missing has no file: the renderer's own
        if (foundPath == null && fontDefinitions.containsKey(fontName.toLowerCase()))
        {
            FontDefinition fontInfo = (FontDefinition)fontDefinitions.get(fontName.toLowerCase());
            if (fontInfo.normal != null && 0 < fontInfo.normal.length())
            {
                tryLoadFontFile(fontName, fontInfo.normal, null, null);
            }
            if (foundPath == null)
            {
                loadSubstitutes(fontName, fontInfo.substitute, "not found on file system");
            }
        }
        return foundPath;
    }

    /**
     * Works like getFontPath but picks a style-specific file. Style words at the end of the name
     * also turn on the matching flag, so "Arial Bold Italic" with both flags false becomes "Arial"
     * with italic set by the last check.
     */
    public String getExactFontPath(String fontName, boolean bold, boolean italic) throws Exception
    {
        String fontPathName = null;
        // Cleared because tryLoadFontFile only ever assigns foundPath and never resets it.
        foundPath = null;
        if (fontName == null)
        {
            tryLoadFontFile("None", defaultFontFile, defaultFontName, "not supplied");
            return foundPath;
        }
        if (fontName.toLowerCase().endsWith("bold"))
        {
            fontName = fontName.substring(0, fontName.toLowerCase().indexOf("bold") - 1);
            bold = true;
        }
        if (fontName.toLowerCase().endsWith("bold italic"))
        {
            fontName = fontName.substring(0, fontName.toLowerCase().indexOf("bold italic") - 1);
            bold = true;
            italic = true;
        }
        if (fontName.toLowerCase().endsWith("italic"))
        {
            fontName = fontName.substring(0, fontName.toLowerCase().indexOf("italic") - 1);
            italic = true;
        }
        if (foundPath == null)
        {
            String fontFile = null;
            // Builds the direct file name from the lower-cased name plus a style suffix: bold and
            // italic for "Times" gives "timesbi.ttf", reported as "Times bold italic".
            if (bold && italic)
            {
                fontFile = fontName.toLowerCase() + "bi.ttf";
                fontPathName = fontName + " bold italic";
            }
            else if (bold)
            {
                fontFile = fontName.toLowerCase() + "b.ttf";
                fontPathName = fontName + " bold";
            }
            else if (italic)
            {
                fontFile = fontName.toLowerCase() + "i.ttf";
                fontPathName = fontName + " italic";
            }
            else
            {
                fontFile = fontName.toLowerCase() + ".ttf";
                fontPathName = fontName;
            }
            tryLoadFontFile(fontPathName, fontFile, null, null);
        }
        if (foundPath == null & !fontDefinitions.containsKey(fontName.toLowerCase()))
        {
            tryLoadFontFile(fontPathName, defaultFontFile, defaultFontName, "is not defined");
        }
        // Defined fonts take the style file from the definition, then fall back to the normal
        // file, reported as the base font, and then to the substitutes.
        if (foundPath == null && fontDefinitions.containsKey(fontName.toLowerCase()))
        {
            FontDefinition fontInfo = (FontDefinition)fontDefinitions.get(fontName.toLowerCase());
            String fontFile = null;
            if (bold && italic)
            {
                fontFile = fontInfo.boldItalic;
            }
            else if (bold)
            {
                fontFile = fontInfo.bold;
            }
            else if (italic)
            {
                fontFile = fontInfo.italic;
            }
            else
            {
                fontFile = fontInfo.normal;
            }
            // With no file for the requested style, the normal file is tried first and returns at
            // once on success. Otherwise the substitute chain runs, and it always ends with the
            // default font.
            if (fontFile == null || fontFile.length() == 0)
            {
                if (fontInfo.normal != null && 0 < fontInfo.normal.length())
                {
                    fontFile = fontInfo.normal;
                    if (tryLoadFontFile(fontPathName, fontFile, null, null))
                    {
                        return foundPath;
                    }
                }
                if (foundPath == null)
                {
                    loadSubstitutes(fontPathName, fontInfo.substitute, "not defined");
                }
            }
            if (foundPath == null)
            {
                tryLoadFontFile(fontPathName, fontFile, null, null);
            }
            if (foundPath == null && fontInfo.normal != null && 0 < fontInfo.normal.length())
            {
                tryLoadFontFile(fontPathName, fontInfo.normal, fontInfo.name, "not found on file system but base font found");
            }
            if (foundPath == null)
            {
                loadSubstitutes(fontPathName, fontInfo.substitute, "not found on file system");
            }
        }
        return foundPath;
    }

    /**
     * Tries each comma-separated substitute file name in turn and stops at the first one that
     * resolves. The default font is the last resort, so foundPath is non-null afterwards whenever
     * the default file exists in either directory.
     */
    private void loadSubstitutes(String fontPathName, String substitutes, String reason) throws Exception
    {
        if (substitutes != null)
        {
            // Parts are not trimmed, so in "a.ttf, b.ttf" the second candidate is " b.ttf" with a
            // leading space.
            String substitute[] = substitutes.split(",");
            for (int i = 0; i < substitute.length; i++)
            {
                String subFontNameInfo = substitute[i];
                if (!"".equals(subFontNameInfo))
                {
                    // The substitute file name is also passed as the report name, so the reporter
                    // shows the file that replaced the requested font.
                    tryLoadFontFile(fontPathName, subFontNameInfo, subFontNameInfo, reason + " but defined substitute font found");
                    if (foundPath != null)
                    {
                        break;
                    }
                }
            }

        }
        if (foundPath == null)
        {
            tryLoadFontFile(fontPathName, defaultFontFile, defaultFontName, reason + " and no defined substitute font found");
        }
    }

    /**
     * Looks for the file in userFontDir, then in fontDir, and sets foundPath to the first match.
     * It returns true only for a usable file, so callers that test foundPath and callers that test
     * the return value can react differently.
     */
    private boolean tryLoadFontFile(String fontPathName, String fontFileName, String reportName, String reason) throws Exception
    {
        boolean found = false;
        String selectedDirectory = null;
        if (userFontDir != null && new File(userFontDir + fontFileName).exists())
        {
            selectedDirectory = userFontDir;
        }
        else
        if (new File(fontDir + fontFileName).exists())
        {
            selectedDirectory = fontDir;
        }
        if (selectedDirectory != null)
        {
            // An unusable file is reported at level 1 and the default font in fontDir is used in
            // its place, but the method still returns false.
            if (!isFontUsable(selectedDirectory + fontFileName))
            {
                this.reporter.configureDecoder(fontPathName, defaultFontName, "cannot be handled by the current JRE (JREs 1.6.0_U45 and 1.7.0_U21 are known to have font issues which are fixed in JRE 1.7.0_25)", 1);
                foundPath = fontDir + defaultFontFile;
            }
            else
            {
                // A null reason means a direct match, which is recorded as a plain mapping; any
                // other reason is reported at level 0.
                if (reason == null)
                {
                    this.reporter.setDecoderProperty(fontPathName, fontFileName);
                }
                else
                {
                    this.reporter.configureDecoder(fontPathName, fontFileName, reason, 0);
                }
                foundPath = selectedDirectory + fontFileName;
                found = true;
            }
        }
        return found;
    }

    /**
     * Loads the TrueType file and derives a plain-style font at the given point size; the int size
     * becomes the float argument of deriveFont. A null path returns null, and a load failure is
     * logged for the repository and also returns null.
     */
    public Font getFont(String sFontCfFile, int iFacePoints)
    {
        Font _font = null;
        if (sFontCfFile != null)
        {
            try
            {
                _font = Font.createFont(Font.TRUETYPE_FONT, new File(sFontCfFile)).deriveFont(Font.PLAIN, iFacePoints);
            }
            catch (Exception e)
            {
                jiLogManager.handleException(this.repositoryId, e);
                return null;
            }
        }
        return _font;
    }

    /**
     * Returns the first existing directory in the fixed search order, or null when none exists;
     * the Mac and Linux searches work the same way.
     */
    private static String findWindowsFontDir()
    {
        String cWindows = "c:/windows/fonts";
        if (directoryExists(cWindows))
        {
            return cWindows;
        }
        String cWinnt = "c:/winnt/fonts";
        if (directoryExists(cWinnt))
        {
            return cWinnt;
        }
        String dWindows = "d:/windows/fonts";
        if (directoryExists(dWindows))
        {
            return dWindows;
        }
        String dWinnt = "d:/winnt/fonts";
        if (directoryExists(dWinnt))
        {
            return dWinnt;
        }
        return null;
    }

    private static String findMacFontDir()
    {
        String libFonts = "/Library/Fonts";
        if (directoryExists(libFonts))
        {
            return libFonts;
        }
        String sysLibFonts = "/System/Library/Fonts";
        if (directoryExists(sysLibFonts))
        {
            return sysLibFonts;
        }
        return null;
    }

    private static String findLinuxFontDir()
    {
        String trueType = "/usr/lib/X11/fonts/TrueType";
        if (directoryExists(trueType))
        {
            return trueType;
        }
        String usrShareFonts = "/usr/share/fonts";
        if (directoryExists(usrShareFonts))
        {
            return usrShareFonts;
        }
        String usrShareX11Fonts = "/usr/share/X11/fonts";
        if (directoryExists(usrShareX11Fonts))
        {
            return usrShareX11Fonts;
        }
        String xLibFonts = "/usr/X/lib/X11/fonts";
        if (directoryExists(xLibFonts))
        {
            return xLibFonts;
        }
        String r6LibFonts = "/usr/X11R6/lib/X11/fonts";
        if (directoryExists(r6LibFonts))
        {
            return r6LibFonts;
        }
        String libFonts = "/usr/lib/X11/fonts";
        if (directoryExists(libFonts))
        {
            return libFonts;
        }
        // The last Linux candidate is the broad "/usr" directory, which exists on most systems.
        String usrFonts = "/usr";
        if (directoryExists(usrFonts))
        {
            return usrFonts;
        }
        return null;
    }

    /**
     * Needs both checks, because a plain file with that path exists but is not a directory.
     */
    private static boolean directoryExists(String dir)
    {
        File file = new File(dir);
        if (file.exists() && file.isDirectory())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Writes only when the font trace filter is on, whereas logError always writes.
     */
    private void logTrace(String s)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
        {
            jiLogManager.logText(this.repositoryId, (new StringBuffer()).append("[Lumen FontFinder]").append(s).toString());
        }
    }

    private void logError(String s)
    {
        jiLogManager.logText(this.repositoryId, (new StringBuffer()).append("[Lumen FontFinder]").append(s).toString());
    }

    public String getFontDir()
    {
        return fontDir;
    }

    /**
     * The renderer's lookup: a refused substitution stops the layout with a FontException.
     */
    public String getFontPath(String fontName, String style)
    {
        try
        {
            // The style is matched by substring, so "bold italic" sets both flags, and a null
            // style means plain.
            return getExactFontPath(fontName, style != null && style.indexOf("bold") >= 0, style != null && style.indexOf("italic") >= 0);
        }
        catch (Exception e)
        {
            // Checked exceptions become FontException, and only the message is kept.
            throw new FontException(e.getMessage());
        }
    }

    public String getFontPathForJ2DFont(Font font)
    {
        // Turns the Font's bold and italic flags into the style string that getFontPath(String,
        // String) parses.
        return getFontPath(font.getFamily(), font.isBold() ? (font.isItalic() ? "bold italic" : "bold") : (font.isItalic() ? "italic" : null));
    }

    private void logFontInfo()
    {
        this.logTrace("Font directory: " + fontDir);
        this.logTrace("Reading font definitions:");
        FontDefinition fontDef;
        // The update clause logs each definition after it is read; the order follows HashMap
        // iteration and is not fixed.
        for (Iterator it = fontDefinitions.values().iterator(); it.hasNext(); this.logTrace("Font name = " + fontDef.name))
        {
            fontDef = (FontDefinition)it.next();
        }

    }
    
    /**
     * A missing file counts as usable, so only an existing file that fails to load or lay out is
     * refused. The file passes only if the text "test" gets a non-zero advance and a line break
     * measurer can lay it out at width 100; any exception means unusable.
     */
    private static boolean isFontUsable(String fontFile) 
    {
        if (!(new File(fontFile)).exists())
        {
            return true;
        }
        else
        {
            try
            {
                // Style 0 is the value of Font.TRUETYPE_FONT.
                Font font = Font.createFont(0, new File(fontFile));
                AttributedString as = new AttributedString("test");
                as.addAttribute(TextAttribute.FONT, font);
                FontRenderContext rc = new FontRenderContext(null, true, true);
                TextLayout tl = new TextLayout(as.getIterator(), rc);
                if (tl.getAdvance() == 0)
                {
                    return false; // the JRE cannot lay out text with this font
                }
                LineBreakMeasurer lb = new LineBreakMeasurer(as.getIterator(), rc);
                lb.nextLayout(100);
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }
    
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, keeping it as the cause, so callers
     * need no checked exception handling.
     */
    static Class loadClassByName(String name)
    {
        Class cls = null;
        try
        {
            cls = Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
        return cls;
    }
    
    /**
     * Filled lazily by initialize the first time it needs the class to find fonts2.xml.
     */
    static Class ownClass;
    

}
