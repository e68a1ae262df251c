package app.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The viewer's version and the date helpers of its reports.
 */
public class VersionInfo
{
    /** The version of the viewer's build, from its archive's manifest when it has one. */
    public static String getVersionText()
    {
        return AppUtil.getVersion();
    }

    public static Date now()
    {
        return new Date();
    }

    /** The date and time in the locale's medium form. */
    public static String formatDate(Date d, Locale locale)
    {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
            locale == null ? Locale.getDefault() : locale).format(d);
    }
}
