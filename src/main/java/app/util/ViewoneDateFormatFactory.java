/*
 * Each call builds a new ViewoneDateFormat; nothing is cached or shared.
 */
package app.util;

public class ViewoneDateFormatFactory {
    public static ViewoneDateFormat createDateFormat(String pattern) {
        return new ViewoneDateFormat(pattern);
    }
}
