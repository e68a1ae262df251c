package valritor.logging;

import java.util.Date;

/**
 * Formats the date stamp of a log line; made by LoggingDateFormatFactory.
 */
public interface LoggingDateFormat {
    public String format(Date date);
}
