package app.awt;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the keys of a keyed list, in the order the list gives them; read both as an Iterator and
 * as an Enumeration.
 */
public class ElementIterator implements Iterator<String>, Enumeration<String>
{
    private final Object[] keys;
    private int next = 0;

    public ElementIterator(Object[] keys)
    {
        this.keys = (keys == null) ? new Object[0] : keys;
    }

    public boolean hasNext()
    {
        return next < keys.length;
    }

    public String next()
    {
        if (next >= keys.length)
        {
            throw new NoSuchElementException();
        }
        return (String) keys[next++];
    }

    public boolean hasMoreElements()
    {
        return hasNext();
    }

    public String nextElement()
    {
        return next();
    }
}
