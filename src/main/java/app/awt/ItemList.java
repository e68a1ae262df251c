package app.awt;

import java.util.TreeMap;
import java.util.Vector;

/**
 * A named list of items that can also hold entries under a key; the keys are walked in ascending
 * order, which callers use to sort. The name only identifies the list in traces.
 */
public class ItemList extends Vector
{
    private String name;
    private TreeMap keyed = null;

    public ItemList()
    {
        this(null);
    }

    public ItemList(String name)
    {
        super();
        this.name = name;
    }

    public ItemList(String name, int capacity)
    {
        super(Math.max(1, capacity));
        this.name = name;
    }

    public ItemList(String name, boolean keyed)
    {
        this(name);
        if (keyed)
        {
            this.keyed = new TreeMap();
        }
    }

    /** The keys of the keyed entries, in ascending order. */
    public synchronized ElementIterator keys()
    {
        return new ElementIterator((keyed == null) ? null : keyed.keySet().toArray());
    }

    public String getName()
    {
        return name;
    }

    public synchronized void removeAll()
    {
        removeAllElements();
        if (keyed != null)
        {
            keyed.clear();
        }
    }

    /** Stores a value under a key; a null value removes the key. */
    public synchronized Object put(String key, Object value)
    {
        if (keyed == null)
        {
            keyed = new TreeMap();
        }
        if (value == null)
        {
            return keyed.remove(key);
        }
        return keyed.put(key, value);
    }

    /** Returns the value stored under a key, or null. */
    public synchronized Object get(String key)
    {
        return (keyed == null || key == null) ? null : keyed.get(key);
    }

    /** Returns the value stored under a key, or the first item equal to the key, or null. */
    public synchronized Object find(String key)
    {
        Object value = get(key);
        if (value == null)
        {
            int index = indexOf(key);
            if (index > -1)
            {
                value = elementAt(index);
            }
        }
        return value;
    }

    /** Removes the entry under a key, or else the first item equal to it. */
    public synchronized Object remove(String key)
    {
        if (keyed != null && key != null && keyed.containsKey(key))
        {
            return keyed.remove(key);
        }
        return removeElement(key) ? key : null;
    }

    /** The number of items; a list holding only keyed entries counts those. */
    public synchronized int size()
    {
        return (elementCount == 0 && keyed != null) ? keyed.size() : elementCount;
    }

    /** Empties the list and its keyed entries. */
    public synchronized void clear()
    {
        removeAll();
    }

    /** The sorter of the keys, in ascending order here. */
    public app.util.StringQueue createSorter()
    {
        return new app.util.StringQueue(size());
    }

    /** The key of the keyed entry at a position, in ascending key order. */
    public synchronized Object getKeyAt(int index)
    {
        return keyed.keySet().toArray()[index];
    }

    /** The value of the keyed entry at a position, in ascending key order. */
    public synchronized Object getItemAt(int index)
    {
        return keyed.values().toArray()[index];
    }

    /** True when the key has an entry or an item equals it. */
    public synchronized boolean contains(String key)
    {
        return (keyed != null && key != null && keyed.containsKey(key)) || super.contains(key);
    }
}
