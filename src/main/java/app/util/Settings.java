package app.util;

/**
 * Timings of the last document and of the last page request and display, in milliseconds, for
 * the document information report.
 */
public class Settings
{
    public long loadMillis = 0;
    public long reloadMillis = 0;
    public long firstRenderMillis = 0;
    public long lastRenderMillis = 0;
    public long requestStart = 0;
    public long requestEnd = 0;
    public long displayStart = 0;
    public long displayEnd = 0;
}
