package app.util;

/**
 * Number formats of the values put into the page's links.
 */
public class FormatUtil
{
    /** The number rounded to a whole number; null when it is no number. */
    public static Integer formatValue(String number)
    {
        try
        {
            return Integer.valueOf((int) Math.round(Double.parseDouble(number)));
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
