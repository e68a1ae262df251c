package app.util;

import java.awt.Color;

/**
 * Text helpers of the colour schemes, annotation rules and polygons; they hand on to AppUtil.
 */
public class TextUtil
{
    public static Color parseColor(String s)
    {
        return AppUtil.parseColor(s);
    }

    public static String[] split(String s)
    {
        return AppUtil.splitList(s);
    }

    public static String normalize(String s)
    {
        return AppUtil.normalize(s);
    }

    public static String toUpper(String s)
    {
        return (s == null) ? null : s.toUpperCase();
    }

    /** The text without control characters. */
    public static String sanitize(String s)
    {
        return AppUtil.cleanText(s);
    }

    public static boolean isSecondFlag(String key)
    {
        return AppUtil.isSecondFlag(key);
    }

    /** Forgets the colours parsed so far; parsing keeps none, so there is nothing to forget. */
    public static void reset()
    {
    }
}
