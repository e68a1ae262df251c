package ji.res;

import java.io.File;

/**
 * The messages of one language, loaded from the viewer's packed "<language>.v1" message file.
 * The packed message text is kept as it is and not unpacked here, so every message answers
 * without its text.
 */
public class LanguageBundle extends MessageBundle
{
    private static LanguageBundle defaultBundle = null;

    private String instance;
    private String name;
    private byte[] packed = null;

    public LanguageBundle(String instance, String name)
    {
        this.instance = instance;
        this.name = name;
    }

    /** The bundle used when no language file has been loaded. */
    public static synchronized LanguageBundle getDefault()
    {
        if (defaultBundle == null)
        {
            defaultBundle = new LanguageBundle(null, "default");
        }
        return defaultBundle;
    }

    /**
     * Takes the packed message data read by the caller.
     */
    public String load(Object source, byte[] data, Object listener, boolean verify)
    {
        this.packed = data;
        return (data == null) ? "no message data" : null;
    }

    /**
     * Finds the packed message file (or its text form) in the folder given. Returns null when
     * one was found, else the reason.
     */
    public String load(String packedName, String textName, String folder, boolean local,
                       Object listener, Object parent, boolean quiet, int timeout)
    {
        if (folder == null)
        {
            return "no resource folder";
        }
        if (new File(folder, packedName).exists() || new File(folder, textName).exists())
        {
            return null;
        }
        return "not found: " + packedName;
    }

    public boolean isLoaded()
    {
        return packed != null;
    }

    public String getName()
    {
        return name;
    }

    public String getMessage(int id)
    {
        return null;
    }
}
