package ji.net.cookie;

import java.net.URLConnection;

import app.document.DocumentFlags;

/**
 * Sends the cookies of an instance with its requests: those given to the instance, else the
 * browser cookies of its page, and the cookies of its document.
 */
public class CookieUtil
{
    /** Adds the instance's page cookies to the request. */
    public static void addCookies(URLConnection connection, String key)
    {
        String cookie = CookieManager.get(key);
        if (cookie == null)
        {
            cookie = DocumentFlags.getStringOption(key, DocumentFlags.cookies);
        }
        add(connection, cookie);
    }

    /** Adds the cookies of the instance's document to the request. */
    public static void addCookieHeaders(URLConnection connection, String key)
    {
        add(connection, DocumentFlags.getStringOption(key, DocumentFlags.documentCookies));
    }

    private static void add(URLConnection connection, String cookie)
    {
        if (cookie != null && cookie.trim().length() > 0)
        {
            connection.addRequestProperty("Cookie", cookie.trim());
        }
    }
}
