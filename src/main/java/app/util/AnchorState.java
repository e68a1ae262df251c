package app.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * An enumeration over the items of a collection or an iterator (the keys of answer maps and
 * header tables).
 */
public class AnchorState implements Enumeration
{
    private final Iterator iterator;

    public AnchorState(Collection items)
    {
        this(items.iterator());
    }

    public AnchorState(Iterator iterator)
    {
        this.iterator = iterator;
    }

    public boolean hasMoreElements()
    {
        return iterator.hasNext();
    }

    public Object nextElement()
    {
        return iterator.next();
    }
}
