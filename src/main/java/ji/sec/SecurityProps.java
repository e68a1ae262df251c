package ji.sec;

import java.util.Properties;

/**
 * Reads the system properties of the Java runtime, which a sandbox may refuse.
 */
public class SecurityProps
{
    /** A copy of the system properties, empty when they may not be read. */
    public static Properties loadProperties(String context)
    {
        Properties p = new Properties();
        try
        {
            p.putAll(System.getProperties());
        }
        catch (SecurityException e)
        {
        }
        return p;
    }

    /** The system property, or null when it is not set or may not be read. */
    public static String getProperty(String key, String codebase)
    {
        try
        {
            return System.getProperty(key);
        }
        catch (SecurityException e)
        {
            return null;
        }
    }
}
