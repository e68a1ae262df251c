package app.util;

import java.util.StringTokenizer;

/**
 * Reads a parameter "name=value" of the query or fragment of an address.
 */
public class UrlParams
{
    /** The value of the parameter after the first ? or #; null when it is not there. */
    public static String getParam(String url, String name)
    {
        if (url == null || name == null)
        {
            return null;
        }
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        int start = (q < 0) ? h : (h < 0 ? q : Math.min(q, h));
        if (start < 0)
        {
            return null;
        }
        StringTokenizer st = new StringTokenizer(url.substring(start + 1), "&#?");
        while (st.hasMoreTokens())
        {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(name))
            {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
