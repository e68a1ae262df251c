package app.util;

import java.awt.Rectangle;

import app.document.DocumentConfig;
import app.document.DocumentFlags;
import app.io.SettingsFile;

import valritor.logging.jiTraceParameterProvider;

/**
 * The option values of one viewer instance (the concrete DocumentConfig). The static methods
 * read and write the options of the instance registered under a name; an instance that does not
 * exist yet answers the defaults.
 */
public class DocumentSettings extends DocumentFlags
{
    /** Set once the applet has read its settings parameters. */
    public static boolean initialized = false;

    private jiTraceParameterProvider traceProvider = null;

    public DocumentSettings(String name)
    {
        super(name);
    }

    /**
     * The option of the instance registered under this name: a DocumentSettings made with new for
     * a name (as filters do) stands for that instance.
     */
    public boolean getBoolean(BooleanOption option)
    {
        return (DocumentConfig.getBoolOptionValue(this.name, option));
    }

    public long getLong(LongOption option)
    {
        return (DocumentConfig.getLongOption(this.name, option));
    }

    /**
     * Returns the main window bounds saved by the last session under this name, or null.
     */
    public Rectangle getFrameBounds()
    {
        return (new SettingsFile(this.name).loadBounds());
    }

    /*********************************************************************************/
    /*                       View settings of an office document                     */
    /*********************************************************************************/

    private Boolean flag = null;
    private Integer number = null;
    private boolean gridlines = false;
    private boolean viewSheet = false;
    private boolean showHidden = false;

    /** The flag an office filter stored (annotations updated), or the default when none is. */
    public boolean getBoolean(boolean defaultValue)
    {
        return (flag == null) ? defaultValue : flag.booleanValue();
    }

    public void setBoolean(boolean value)
    {
        flag = Boolean.valueOf(value);
    }

    /** The number an office filter stored (its resolution), or the default when none is. */
    public int getInt(int defaultValue)
    {
        return (number == null) ? defaultValue : number.intValue();
    }

    public void setInt(int value)
    {
        number = Integer.valueOf(value);
    }

    public boolean isGridlines() { return gridlines; }
    public void setGridlines(boolean b) { gridlines = b; }
    public boolean isViewSheet() { return viewSheet; }
    public void setViewSheet(boolean b) { viewSheet = b; }
    public boolean isShowHidden() { return showHidden; }
    public void setShowHidden(boolean b) { showHidden = b; }

    public void setTraceParameterProvider(jiTraceParameterProvider provider)
    {
        this.traceProvider = provider;
    }

    public void release()
    {
        this.traceProvider = null;
        this.releaseResources();
    }

    /**
     * The flags that decoders and views share with their cancel buttons are thread-safe.
     */
    public static boolean supportsEditing()
    {
        return (true);
    }

    public static void reset()
    {
        DocumentConfig.reset();
    }

    /*********************************************************************************/
    /*                       Options of a named instance                             */
    /*********************************************************************************/

    public static boolean getBooleanSetting(BooleanOption option, String name)
    {
        return (DocumentConfig.getBoolOptionValue(name, option));
    }

    public static void setBooleanSetting(BooleanOption option, boolean value, String name)
    {
        DocumentFlags.forKey(name).assignBool(option, value);
    }

    public static boolean isEnabled(BooleanOption option, String name)
    {
        return (getBooleanSetting(option, name));
    }

    public static boolean isFlagSet(BooleanOption option, String name)
    {
        return (getBooleanSetting(option, name));
    }

    public static boolean isSet(BooleanOption option, String name)
    {
        return (getBooleanSetting(option, name));
    }

    public static void setFlag(BooleanOption option, boolean value, String name)
    {
        setBooleanSetting(option, value, name);
    }

    public static String getStringSetting(StringOption option, String name)
    {
        return (DocumentConfig.getStringOption(name, option));
    }

    public static int getIntSetting(IntOption option, String name)
    {
        return (DocumentConfig.getIntOption(name, option));
    }

    public static double getDoubleSetting(String name, DoubleOption option)
    {
        return (DocumentConfig.getDoubleOption(name, option));
    }

    public static String getValue(String name, StringArrayOption option, int element)
    {
        return (DocumentConfig.getArrayOptionElement(name, option, element));
    }
}
