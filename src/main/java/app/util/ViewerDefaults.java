package app.util;

/**
 * The values the page's script sees for the PDF settings before the document panel is ready.
 */
public class ViewerDefaults
{
    public static int pdfPixelDepth = 24;
    public static int pdfResolution = 150;
    public static boolean autoLimitPdfResolution = true;
    public static int autoLimitPdfMemoryValue = 0;
}
