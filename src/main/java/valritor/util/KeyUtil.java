package valritor.util;

/**
 * The form a property name is stored under for case-insensitive lookups.
 */
public class KeyUtil {
    public static final Object normalizeKey(String name) {
        return (name == null) ? null : name.toLowerCase();
    }
}
