/*
 * Registers itself with the AWT toolkit for wheel events only while it has at least one listener,
 * and removes itself when the last listener leaves. Each wheel event is copied into a PanelEvent
 * with its scroll amount, type, units, rotation and extended modifiers, and the event is handed to
 * every listener.
 */
package ji.ext;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseWheelEvent;
import java.util.Vector;

import ji.v1event.PanelEvent;
import ji.v1event.PanelEventListener;

/**
 * Passes the mouse wheel movements of the whole application to the listeners registered with it,
 * for panels that cannot take a wheel listener of their own.
 */
public class ExternalHelper implements AWTEventListener
{
    private final Vector listeners = new Vector();
    private boolean installed = false;

    public synchronized void addListener(PanelEventListener listener)
    {
        // Adding the same listener twice keeps a single entry, so it gets each event once.
        if (!listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
        if (!installed)
        {
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_WHEEL_EVENT_MASK);
            installed = true;
        }
    }

    public synchronized void removeListener(PanelEventListener listener)
    {
        listeners.removeElement(listener);
        if (listeners.isEmpty() && installed)
        {
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            installed = false;
        }
    }

    public void eventDispatched(AWTEvent e)
    {
        if (!(e instanceof MouseWheelEvent))
        {
            return;
        }
        MouseWheelEvent w = (MouseWheelEvent) e;
        PanelEvent pe = new PanelEvent(w.getSource(), w.getScrollAmount(), w.getScrollType(),
            w.getUnitsToScroll(), w.getWheelRotation(), w.getModifiersEx());
        Object[] l;
        // Listeners are copied under the lock and called outside it, so a listener that adds or
        // removes listeners during delivery does not change who gets this event.
        synchronized (this)
        {
            l = listeners.toArray();
        }
        for (int i = 0; i < l.length; i++)
        {
            ((PanelEventListener) l[i]).handleEvent(pe);
        }
    }
}
