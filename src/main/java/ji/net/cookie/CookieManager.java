package ji.net.cookie;

import java.util.Hashtable;

/**
 * The cookies each viewer instance has been given for the requests it makes.
 */
public class CookieManager
{
    private static final Hashtable cookies = new Hashtable();

    public static void set(String key, String cookie)
    {
        if (cookie == null)
        {
            remove(key);
        }
        else
        {
            cookies.put(key == null ? "" : key, cookie);
        }
    }

    public static String get(String key)
    {
        return (String) cookies.get(key == null ? "" : key);
    }

    public static void remove(String key)
    {
        cookies.remove(key == null ? "" : key);
    }
}
