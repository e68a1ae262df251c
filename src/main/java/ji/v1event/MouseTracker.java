/*
 * Listens for mouse events on one component and turns hovering into ClickEvents for registered
 * PointerListeners. Entering the component starts a background thread that waits
 * Config.hoverDelay. If the pointer is then still inside and not pressed, it fires a code-1
 * ClickEvent and arms a static flag. The next mouse event that passes dispatchMouse's throttle
 * clears that flag and fires a code-2 event at its own point. The armed flag and the timestamps
 * are static, so every tracker shares them.
 */
package ji.v1event;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import app.awt.NamedThread;
import app.util.Config;
import ji.v1base.BasePanel;
import ji.v1base.BaseTask;
import valritor.util.StartupUtil;

public class MouseTracker
    implements MouseListener, MouseMotionListener {
    private String name = null;
    /** The view whose document the tracked text belongs to, for completions. */
    private app.document.DocumentView renderer = null;
    private List listeners = new ArrayList();
    Component component = null;
    NamedThread hoverTimer = null;
    Point lastPoint = new Point(0, 0);
    boolean inside = false;
    boolean pressed = false;
    final MouseHost host;
    /**
     * Shared by all trackers: set when a hover fires, cleared by the next dispatched event, which
     * fires the single code-2 event for that armed state.
     */
    static boolean clickArmed = false;
    static long lastEnterMillis = 0L;
    static long lastExitMillis = 0L;
    static long lastFireMillis = 0L;

    /**
     * Events from trackers built this way carry a null host.
     */
    public MouseTracker(String name, BaseTask task) {
	this(name, task, null);
    }

    public MouseTracker(String name, BasePanel panel) {
	this(name, panel, null);
    }

    /**
     * Registers on the component at once; dispose detaches it. The host is passed into every fired
     * ClickEvent.
     */
    public MouseTracker(String name, Component component,
			MouseHost host) {
	this.name = name;
	this.component = component;
	this.host = host;
	component.addMouseListener(this);
	component.addMouseMotionListener(this);
    }

    public void setRenderer(app.document.DocumentView view) {
	renderer = view;
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
	inside = true;
	lastEnterMillis = System.currentTimeMillis();
	startHover(event);
    }

    public void mouseExited(MouseEvent event) {
	// Clearing pressed on exit lets a later entry start a hover again.
	inside = false;
	pressed = false;
	lastExitMillis = System.currentTimeMillis();
	dispatchMouse(event, true);
    }

    public void mouseReleased(MouseEvent event) {
	dispatchMouse(event, true);
    }

    public void mousePressed(MouseEvent event) {
	pressed = true;
	dispatchMouse(event, true);
    }

    public void mouseDragged(MouseEvent event) {
	pressed = true;
	dispatchMouse(event, false);
    }

    public void mouseMoved(MouseEvent event) {
	dispatchMouse(event, false);
    }

    private final void dispatchMouse(MouseEvent event,
				     boolean unthrottled) {
	try {
	    // Updated before the throttle check, so the hover task reads the latest position even from
	    // ignored moves.
	    lastPoint = event.getPoint();
	    // Moves shortly after a hover event are ignored
	    if ((!unthrottled)
		&& (System.currentTimeMillis() - lastFireMillis < Config.minEventInterval))
		return;
	    if (clickArmed) {
		clickArmed = false;
		lastFireMillis = 0L;
		Point point = event.getPoint();
		fireEvent(new ClickEvent(event.getSource(), 2,
					 point.x, point.y, host, true,
					 name));
	    }
	} catch (Exception exception) {
	    return;
	}
    }

    private final void startHover(MouseEvent event) {
	try {
	    lastPoint = event.getPoint();
	    // A non-null hoverTimer means a hover is already pending, so each tracker runs at most one
	    // hover thread at a time.
	    if ((!clickArmed) && (!clickArmed) && (hoverTimer == null)
		&& (inside) && (!pressed)) {
		hoverTimer = new NamedThread(name,
					     new HoverTask(event));
		hoverTimer.start();
	    }
	} catch (Exception exception) {
	    return;
	}
    }

    class HoverTask implements Runnable {
	Object source;

	public HoverTask(MouseEvent event) {
	    source = event.getSource();
	}

	public final void run() {
	    try {
		StartupUtil.pause(Config.hoverDelay, 104, name);
		// Re-checked after the delay because the pointer may have left or been pressed meanwhile.
		if ((inside) && (!pressed)) {
		    MouseTracker.clickArmed = true;
		    // Recording the fire time makes dispatchMouse drop moves and drags for the next
		    // minEventInterval milliseconds.
		    MouseTracker.lastFireMillis = System.currentTimeMillis();
		    fireEvent(new ClickEvent(source, 1, lastPoint.x,
					     lastPoint.y, host, true, name));
		}
	    } catch (Exception exception) {
		return;
	    } finally {
		// Reset in finally so a new hover can start even if the pause or a listener throws.
		hoverTimer = null;
	    }
	}
    }

    /**
     * Later listeners are skipped once one consumes the event; code-1 events are delivered on the
     * hover thread, code-2 events from the mouse callback.
     */
    public void fireEvent(ClickEvent event) {
	if (listeners != null)
	    for (int i = 0; i < listeners.size(); i++)
		if (!event.isConsumed())
		    ((PointerListener) listeners.get(i)).onPointer(event);
    }

    /**
     * Detaches from the component and drops every listener.
     */
    public void dispose() {
	component.removeMouseListener(this);
	component.removeMouseMotionListener(this);
	component = null;
	listeners.clear();
    }

    public void addListener(PointerListener listener) {
	// Duplicates are ignored so each listener is called once per event.
	if (!listeners.contains(listener))
	    listeners.add(listener);
    }

    public void removeListener(PointerListener listener) {
	listeners.remove(listener);
    }

    static String getName(MouseTracker tracker) {
	return tracker.name;
    }
}
