package app.util;

/**
 * Array comparisons used by the option tables.
 */
public class ArrayUtil2
{
    /**
     * Returns true when both arrays are null, or have equal elements in the same order.
     */
    public static boolean arraysEqual(String[] a, String[] b)
    {
        if (a == b)
        {
            return true;
        }
        if ((a == null) || (b == null) || (a.length != b.length))
        {
            return false;
        }
        for (int i = 0; i < a.length; i++)
        {
            if ((a[i] == null) ? (b[i] != null) : !a[i].equals(b[i]))
            {
                return false;
            }
        }
        return true;
    }
}
