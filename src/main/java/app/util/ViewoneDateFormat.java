/*
 * Wraps one SimpleDateFormat built from the caller's pattern so dates parse and format the same
 * whatever the machine's locale and time zone.
 */
package app.util;

public class ViewoneDateFormat {
    /** The date format of http headers: English names, in GMT. */
    private final java.text.SimpleDateFormat format;

    public ViewoneDateFormat(String pattern) {
        format = new java.text.SimpleDateFormat(pattern, java.util.Locale.ENGLISH);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
    }

    /**
     * Synchronized because SimpleDateFormat keeps mutable state between calls, and parse and
     * format share this one instance.
     */
    public synchronized java.util.Date parse(String date) throws java.text.ParseException {
        return format.parse(date);
    }

    public synchronized String format(java.util.Date date) {
        return format.format(date);
    }
}
