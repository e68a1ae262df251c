package ji.res;

/**
 * Installation steps of the native libraries the viewer can use.
 */
public class Installer
{
    /** The libraries are loaded from their folder and need no registration with the system. */
    public static boolean needsRegistration(String context, boolean debug)
    {
        return false;
    }
}
