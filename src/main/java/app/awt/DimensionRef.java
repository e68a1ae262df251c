package app.awt;

import java.util.StringTokenizer;

/**
 * A width and height that can be shared and changed in place (sizes of annotation parts and
 * of conversation windows).
 */
public class DimensionRef
{
    public int width;
    public int height;

    public DimensionRef(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /** A size given as "width,height" or "widthxheight"; null when it is none. */
    public static DimensionRef parse(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringTokenizer st = new StringTokenizer(s, ",xX");
        try
        {
            int w = Integer.parseInt(st.nextToken().trim());
            int h = Integer.parseInt(st.nextToken().trim());
            return new DimensionRef(w, h);
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
