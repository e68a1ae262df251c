package app.util;

import java.net.URL;

/**
 * The addresses of an instance's server: its code base, and the resource the viewer reports
 * from.
 */
public class ServerUrls
{
    public static URL getBaseUrl(String key)
    {
        return Config.getBaseUrl(key);
    }

    /** The resource base of the instance; null when there is none. */
    public static URL getResourceUrl(String key)
    {
        return Config.getResourceBase();
    }
}
