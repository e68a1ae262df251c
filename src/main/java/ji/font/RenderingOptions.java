package ji.font;

/**
 * The rendering preference of the viewer's text and images: quality, balanced or speed.
 */
public class RenderingOptions
{
    public static boolean quality = false;
    public static boolean balanced = true;
    public static boolean speed = false;
}
