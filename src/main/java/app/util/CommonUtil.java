package app.util;

import java.net.URL;

import valritor.logging.jiLogManager;

/**
 * Text helpers of the applet's parameters and of the addresses it opens for the page.
 */
public class CommonUtil
{
    /** Replaces every occurrence of the text with another. */
    public static String replace(String s, String find, String with)
    {
        if (s == null || find == null || find.length() == 0)
        {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        while ((at = s.indexOf(find, from)) > -1)
        {
            sb.append(s, from, at).append(with);
            from = at + find.length();
        }
        return sb.append(s.substring(from)).toString();
    }

    /** A parameter without surrounding spaces and quotes; null stays null. */
    public static String cleanParam(String value)
    {
        if (value == null)
        {
            return null;
        }
        String v = value.trim();
        if (v.length() > 1 && ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'"))))
        {
            v = v.substring(1, v.length() - 1).trim();
        }
        return v;
    }

    public static int parseInt(String value, int defaultValue)
    {
        try
        {
            return Integer.parseInt(cleanParam(value));
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    public static double parseDouble(String value, double defaultValue)
    {
        try
        {
            return Double.parseDouble(cleanParam(value));
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    /** The number of a parameter, 0 when it is none. */
    public static int toInt(String value)
    {
        return parseInt(value, 0);
    }

    /** The address of the name, relative to the base when it is not absolute. */
    public static StringBuffer makeUrl(URL base, String name, String key)
    {
        try
        {
            return new StringBuffer((base == null ? new URL(name) : new URL(base, name)).toExternalForm());
        }
        catch (Exception ex)
        {
            return new StringBuffer(name);
        }
    }

    /** An address with its spaces encoded. */
    public static String normalizeUrl(String url, String key)
    {
        return replace(url, " ", "%20");
    }

    /** Called when a key event matches the type of an image link. */
    public static void onKeyMatch()
    {
    }

    public static void logStop(String key)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE))
        {
            jiLogManager.logText(key, "Stopping applet");
        }
    }
}
