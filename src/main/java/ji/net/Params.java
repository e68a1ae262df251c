package ji.net;

/**
 * Reads the values of request parameters for the decoders.
 */
public class Params
{
    /** The bit depth (1, 8 or 24) a colour parameter gives; -1 when it gives none. */
    public static int getBitDepth(String context, String colorParameter)
    {
        try
        {
            return Integer.parseInt(colorParameter.trim());
        }
        catch (Exception e)
        {
            return -1;
        }
    }
}
