package app.document;

import java.util.Hashtable;

import html.filter.FilterContext;
import ji.logging.jiLogger;

/**
 * Serialises rebuilds of the same page: acquire returns one shared key object per page path, which
 * the rebuilder synchronises on; release forgets it once no rebuild holds it.
 */
public class PageLock {

    private static final Hashtable locks = new Hashtable();
    private static final Hashtable counts = new Hashtable();

    public static synchronized String acquire(FilterContext state, String pagePath, jiLogger listener) {
        String key = (String) locks.get(pagePath);
        if (key == null) {
            key = new String(pagePath);
            locks.put(pagePath, key);
        }
        Integer n = (Integer) counts.get(pagePath);
        counts.put(pagePath, new Integer(n == null ? 1 : n.intValue() + 1));
        return key;
    }

    public static synchronized void release(String pagePath) {
        Integer n = (Integer) counts.get(pagePath);
        if (n == null || n.intValue() <= 1) {
            counts.remove(pagePath);
            locks.remove(pagePath);
        } else {
            counts.put(pagePath, new Integer(n.intValue() - 1));
        }
    }
}
