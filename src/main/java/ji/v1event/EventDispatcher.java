package ji.v1event;

import java.util.Vector;

/**
 * The instances whose events are dispatched; a pooled document panel registers again under its
 * instance name when an applet takes it over.
 */
public class EventDispatcher
{
    private static final Vector instances = new Vector();

    public static synchronized void register(String instance)
    {
        if (instance != null && !instances.contains(instance))
        {
            instances.addElement(instance);
        }
    }

    public static synchronized void unregister(String instance)
    {
        instances.removeElement(instance);
    }
}
