/*
 * Keeps three kinds of routing: global listeners, one listener per component, and key codes bound
 * to a component. dispatch picks the targets for an event under the lock, then calls them outside
 * it in order until one consumes the event. load and getCommand work with a separate
 * key-to-command map, and count tallies the events dispatched between flushes.
 */
package ji.v1event;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The viewer's shared keyboard handler: key events of the windows it is installed on go to the
 * listeners registered for the panel the event comes from, and to the global listeners. A key
 * code bound to a panel goes to that panel's listeners from anywhere. It can be switched off while
 * a dialog is open.
 */
public class KeyHandler implements KeyListener
{
    private final String name;
    private final Vector globalListeners = new Vector();
    /**
     * One listener per component: registering another for the same panel replaces the first.
     */
    private final Hashtable panelListeners = new Hashtable();
    private final Vector panels = new Vector();
    /**
     * Maps a boxed key code to a component; binding the same code again replaces the earlier
     * component.
     */
    private final Hashtable bindings = new Hashtable();
    private final Properties keyMap = new Properties();
    /**
     * While false, dispatch drops events before counting them.
     */
    private boolean enabled = true;
    private int count = 0;

    public KeyHandler(String name)
    {
        this.name = name;
    }

    /** Reads the key map file ("key=command" lines), when there is one. */
    public void load(String path)
    {
        if (path == null)
        {
            return;
        }
        InputStream in = null;
        try
        {
            in = new FileInputStream(path);
            // A missing or unreadable file is ignored. A second load adds to the map and overrides
            // keys that are already there.
            keyMap.load(in);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try { if (in != null) in.close(); } catch (Exception ex) {}
        }
    }

    public String getCommand(String key)
    {
        return keyMap.getProperty(key);
    }

    public synchronized void register(KeyListener listener, Component panel)
    {
        if (listener != null && panel != null)
        {
            panelListeners.put(panel, listener);
        }
    }

    public synchronized void register(KeyListener listener)
    {
        if (listener != null && !globalListeners.contains(listener))
        {
            globalListeners.addElement(listener);
        }
    }

    public synchronized void register(Component panel)
    {
        if (panel != null && !panels.contains(panel))
        {
            panels.addElement(panel);
        }
    }

    public synchronized void bind(int keyCode, Component panel)
    {
        bindings.put(Integer.valueOf(keyCode), panel);
    }

    public synchronized void unbind(int keyCode, Component panel)
    {
        // Removes the binding only if it still points at this panel, so a panel cannot drop a code
        // that another panel has bound since.
        if (bindings.get(Integer.valueOf(keyCode)) == panel)
        {
            bindings.remove(Integer.valueOf(keyCode));
        }
    }

    public void setEnabled(boolean b)
    {
        enabled = b;
    }

    /** The number of key events handled since the last flush. */
    public synchronized int getCount()
    {
        return count;
    }

    public synchronized void flush()
    {
        count = 0;
    }

    public void keyTyped(KeyEvent e)
    {
        dispatch(e);
    }

    public void keyPressed(KeyEvent e)
    {
        dispatch(e);
    }

    public void keyReleased(KeyEvent e)
    {
        dispatch(e);
    }

    private void dispatch(KeyEvent e)
    {
        if (!enabled)
        {
            return;
        }
        // Targets are copied under the lock, so the listeners run without holding it and may
        // register or bind while they run.
        Vector targets = new Vector();
        synchronized (this)
        {
            count++;
            Component bound = (Component) bindings.get(Integer.valueOf(e.getKeyCode()));
            // For a bound key code, the search starts at the bound component instead of the
            // event's source.
            Component c = (bound != null) ? bound : (Component) e.getSource();
            // Walks up the parents and stops at the first component that has a listener. A nested
            // panel's listener therefore wins over its container's, and at most one panel listener
            // is called.
            while (c != null)
            {
                KeyListener l = (KeyListener) panelListeners.get(c);
                if (l != null)
                {
                    targets.addElement(l);
                    break;
                }
                c = c.getParent();
            }
            // Global listeners come after the panel listener, in the order they were registered.
            targets.addAll(globalListeners);
        }
        // Delivery stops once any listener consumes the event. For example, if the panel listener
        // consumes it, no global listener sees it.
        for (int i = 0; i < targets.size() && !e.isConsumed(); i++)
        {
            KeyListener l = (KeyListener) targets.elementAt(i);
            switch (e.getID())
            {
                case KeyEvent.KEY_TYPED: l.keyTyped(e); break;
                case KeyEvent.KEY_PRESSED: l.keyPressed(e); break;
                case KeyEvent.KEY_RELEASED: l.keyReleased(e); break;
            }
        }
    }
}
