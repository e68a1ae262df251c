package ji.pool;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps objects that were handed back so that a later request with the same key can reuse them
 * instead of making new ones. An object idle longer than the idle time is dropped when the pool
 * is next used.
 */
public class ObjectPool
{
    /** Turns what a request makes into the objects the pool hands out. */
    public interface Factory
    {
        Object create(KeyFactory request) throws Exception;

        void destroy(Object item);
    }

    private final long idleTime;
    private final long limit;
    private final Factory factory;
    private final Hashtable idle = new Hashtable();
    private final Hashtable keys = new Hashtable();

    public ObjectPool(long idleTime, long limit, Factory factory)
    {
        this.idleTime = idleTime;
        this.limit = limit;
        this.factory = factory;
    }

    /** An idle object of the request's key, or a new one. */
    public synchronized Object acquire(KeyFactory request) throws Exception
    {
        expire();
        Vector list = (Vector) idle.get(request.getKey());
        if (list != null && !list.isEmpty())
        {
            Object[] entry = (Object[]) list.remove(list.size() - 1);
            return entry[0];
        }
        Object item = factory.create(request);
        if (item != null)
        {
            keys.put(item, request.getKey());
        }
        return item;
    }

    /** Hands the object back for reuse. */
    public synchronized void release(Object item)
    {
        if (item == null)
        {
            return;
        }
        Object key = keys.get(item);
        if (key == null)
        {
            factory.destroy(item);
            return;
        }
        Vector list = (Vector) idle.get(key);
        if (list == null)
        {
            list = new Vector();
            idle.put(key, list);
        }
        list.add(new Object[] {item, Long.valueOf(System.currentTimeMillis())});
    }

    /** Drops the idle objects of the request's key. */
    public synchronized void remove(KeyFactory request)
    {
        Vector list = (Vector) idle.remove(request.getKey());
        destroyAll(list);
    }

    public synchronized void clear()
    {
        for (Enumeration e = idle.elements(); e.hasMoreElements();)
        {
            destroyAll((Vector) e.nextElement());
        }
        idle.clear();
    }

    private void destroyAll(Vector list)
    {
        if (list == null)
        {
            return;
        }
        for (int i = 0; i < list.size(); i++)
        {
            Object item = ((Object[]) list.get(i))[0];
            keys.remove(item);
            factory.destroy(item);
        }
    }

    private void expire()
    {
        long now = System.currentTimeMillis();
        for (Enumeration e = idle.elements(); e.hasMoreElements();)
        {
            Vector list = (Vector) e.nextElement();
            for (int i = list.size() - 1; i >= 0; i--)
            {
                Object[] entry = (Object[]) list.get(i);
                if (idleTime > 0 && now - ((Long) entry[1]).longValue() > idleTime)
                {
                    list.remove(i);
                    keys.remove(entry[0]);
                    factory.destroy(entry[0]);
                }
            }
        }
    }
}
