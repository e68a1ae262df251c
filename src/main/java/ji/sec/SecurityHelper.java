package ji.sec;

import ji.net.cookie.CookieManager;

/**
 * Security chores of the viewer in secure mode.
 */
public class SecurityHelper
{
    /** Forgets the session of the viewer instance: the cookies kept for its connections. */
    public static void clearSession(Object owner, String context)
    {
        CookieManager.remove(context);
    }
}
