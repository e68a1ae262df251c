package valritor.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The LoggingDateFormat that LoggingDateFormatFactory falls back on: a SimpleDateFormat
 * shared by the logging threads.
 */
public class LoggingSimpleDateFormat implements LoggingDateFormat {
    private final SimpleDateFormat format;

    public LoggingSimpleDateFormat(final String pattern) {
        format = new SimpleDateFormat(pattern);
    }

    public synchronized String format(final Date date) {
        return format.format(date);
    }
}
