package ji.util;

/**
 * Version parts of the names of versioned library archives, such as "1.2.3" in "pdf-1.2.3.zip".
 */
public class Versions
{
    /** The version in the name: from its first digit to the extension; "" when it has none. */
    public static String getVersion(String name)
    {
        if (name == null)
        {
            return "";
        }
        int dot = name.lastIndexOf('.');
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        for (int i = 0; i < stem.length(); i++)
        {
            if (Character.isDigit(stem.charAt(i)))
            {
                return stem.substring(i);
            }
        }
        return "";
    }
}
