package app.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties file from the class path; null when it is not there.
 */
public class PropertiesLoader
{
    public static Properties load(String name)
    {
        InputStream in = PropertiesLoader.class.getClassLoader() == null ? null
            : PropertiesLoader.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
        {
            return null;
        }
        try
        {
            Properties p = new Properties();
            p.load(in);
            return p;
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            try { in.close(); } catch (Exception ex) {}
        }
    }
}
