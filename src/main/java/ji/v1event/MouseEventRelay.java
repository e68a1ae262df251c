/*
 * Relays mouse and motion events from the components it is added to, to its own listeners. Mouse
 * and motion listeners are kept in two separate lists. Registration and copying of each list are
 * synchronized on the relay, but the listeners themselves are called without holding the lock.
 */
package ji.v1event;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * Passes the mouse events of the components it is added to on to the listeners registered with
 * it.
 */
public class MouseEventRelay implements MouseListener, MouseMotionListener
{
    /**
     * Holds the MouseListener targets in registration order, which is also the order they are
     * called in.
     */
    private final Vector mouseListeners = new Vector();
    private final Vector motionListeners = new Vector();

    public synchronized void addListener(MouseListener l)
    {
        // A listener that is already registered is not added again, so one registration means one
        // call per event.
        if (!mouseListeners.contains(l)) mouseListeners.addElement(l);
    }

    public synchronized void removeListener(MouseListener l)
    {
        mouseListeners.removeElement(l);
    }

    public synchronized void addListener(MouseMotionListener l)
    {
        if (!motionListeners.contains(l)) motionListeners.addElement(l);
    }

    public synchronized void removeListener(MouseMotionListener l)
    {
        motionListeners.removeElement(l);
    }

    /**
     * Copies the list while holding the lock. A listener may then add or remove listeners during a
     * dispatch without changing the loop that is running.
     */
    private synchronized Object[] mouse() { return mouseListeners.toArray(); }
    private synchronized Object[] motion() { return motionListeners.toArray(); }

    /**
     * Each handler takes a fresh copy and calls every listener in it in turn. A listener that
     * throws stops the ones after it.
     */
    public void mouseClicked(MouseEvent e) { Object[] l = mouse(); for (int i = 0; i < l.length; i++) ((MouseListener) l[i]).mouseClicked(e); }
    public void mousePressed(MouseEvent e) { Object[] l = mouse(); for (int i = 0; i < l.length; i++) ((MouseListener) l[i]).mousePressed(e); }
    public void mouseReleased(MouseEvent e) { Object[] l = mouse(); for (int i = 0; i < l.length; i++) ((MouseListener) l[i]).mouseReleased(e); }
    public void mouseEntered(MouseEvent e) { Object[] l = mouse(); for (int i = 0; i < l.length; i++) ((MouseListener) l[i]).mouseEntered(e); }
    public void mouseExited(MouseEvent e) { Object[] l = mouse(); for (int i = 0; i < l.length; i++) ((MouseListener) l[i]).mouseExited(e); }
    public void mouseDragged(MouseEvent e) { Object[] l = motion(); for (int i = 0; i < l.length; i++) ((MouseMotionListener) l[i]).mouseDragged(e); }
    public void mouseMoved(MouseEvent e) { Object[] l = motion(); for (int i = 0; i < l.length; i++) ((MouseMotionListener) l[i]).mouseMoved(e); }
}
