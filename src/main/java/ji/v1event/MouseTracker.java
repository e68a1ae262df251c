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
     * Shared by every tracker: a hover on one component arms a click that the next qualifying
     * mouse event on any tracker fires.
     */
    static boolean clickArmed = false;
    static long lastEnterMillis = 0L;
    static long lastExitMillis = 0L;
    static long lastFireMillis = 0L;

    public MouseTracker(String paramString, BaseTask paramBaseTask) {
	this(paramString, paramBaseTask, null);
    }

    public MouseTracker(String paramString, BasePanel paramBasePanel) {
	this(paramString, paramBasePanel, null);
    }

    /**
     * Registers with the component at once, so the component must not be null; the host may be
     * null.
     */
    public MouseTracker(String paramString, Component paramComponent,
			MouseHost paramMouseHost) {
	name = paramString;
	component = paramComponent;
	host = paramMouseHost;
	component.addMouseListener(this);
	component.addMouseMotionListener(this);
    }

    public void setRenderer(app.document.DocumentView view) {
	renderer = view;
    }

    public void mouseClicked(MouseEvent paramMouseEvent) {
    }

    public void mouseEntered(MouseEvent paramMouseEvent) {
	inside = true;
	lastEnterMillis = System.currentTimeMillis();
	startHover(paramMouseEvent);
    }

    public void mouseExited(MouseEvent paramMouseEvent) {
	inside = false;
	pressed = false;
	lastExitMillis = System.currentTimeMillis();
	dispatchMouse(paramMouseEvent, true);
    }

    public void mouseReleased(MouseEvent paramMouseEvent) {
	dispatchMouse(paramMouseEvent, true);
    }

    public void mousePressed(MouseEvent paramMouseEvent) {
	pressed = true;
	dispatchMouse(paramMouseEvent, true);
    }

    public void mouseDragged(MouseEvent paramMouseEvent) {
	pressed = true;
	dispatchMouse(paramMouseEvent, false);
    }

    public void mouseMoved(MouseEvent paramMouseEvent) {
	dispatchMouse(paramMouseEvent, false);
    }

    private final void dispatchMouse(MouseEvent paramMouseEvent,
				     boolean paramBoolean) {
	try {
	    int i = 1;
	    lastPoint = paramMouseEvent.getPoint();
	    // Moves shortly after a hover event are ignored
	    if ((!paramBoolean)
		&& (System.currentTimeMillis() - lastFireMillis < Config.minEventInterval))
		return;
	    // After a hover has fired type 1, the next press, release, exit or unthrottled move fires
	    // one type 2 and disarms.
	    if (clickArmed) {
		clickArmed = false;
		// Zero makes later moves pass the interval check above.
		lastFireMillis = 0L;
		Point point = paramMouseEvent.getPoint();
		fireEvent(new ClickEvent(paramMouseEvent.getSource(), 2,
					 point.x, point.y, host, true,
					 name));
	    }
	} catch (Exception exception) {
	    // Any exception, including one from a listener, stops delivery here and never reaches the
	    // AWT thread.
	    return;
	}
    }

    private final void startHover(MouseEvent paramMouseEvent) {
	try {
	    lastPoint = paramMouseEvent.getPoint();
	    // At most one hover thread runs, and none starts while a click is armed or a button is
	    // down.
	    if ((!clickArmed) && (!clickArmed) && (hoverTimer == null)
		&& (inside) && (!pressed)) {
		hoverTimer = new NamedThread(name,
					     new HoverTask(paramMouseEvent));
		hoverTimer.start();
	    }
	} catch (Exception exception) {
	    return;
	}
    }

    class HoverTask implements Runnable {
	Object source;

	public HoverTask(MouseEvent paramMouseEvent) {
	    source = paramMouseEvent.getSource();
	}

	public final void run() {
	    try {
		StartupUtil.pause(Config.hoverDelay, 104, name);
		// Checked again after the delay because the pointer may have left or been pressed
		// meanwhile.
		if ((inside) && (!pressed)) {
		    MouseTracker.clickArmed = true;
		    MouseTracker.lastFireMillis = System.currentTimeMillis();
		    fireEvent(new ClickEvent(source, 1, lastPoint.x,
					     lastPoint.y, host, true, name));
		}
	    } catch (Exception localException) {
		return;
	    } finally {
		// Cleared even on failure so the next enter can start a new hover thread.
		hoverTimer = null;
	    }
	}
    }

    /**
     * Delivery stops at the first listener that consumes the event.
     */
    public void fireEvent(ClickEvent paramClickEvent) {
	if (listeners != null)
	    for (int i = 0; i < listeners.size(); i++)
		if (!paramClickEvent.isConsumed())
		    ((PointerListener) listeners.get(i)).onPointer(paramClickEvent);
    }

    public void dispose() {
	component.removeMouseListener(this);
	component.removeMouseMotionListener(this);
	component = null;
	listeners.clear();
    }

    /**
     * Duplicates are ignored, so each listener gets an event once.
     */
    public void addListener(PointerListener paramPointerListener) {
	if (!listeners.contains(paramPointerListener))
	    listeners.add(paramPointerListener);
    }

    public void removeListener(PointerListener paramPointerListener) {
	listeners.remove(paramPointerListener);
    }

    static String getName(MouseTracker paramMouseTracker) {
	return paramMouseTracker.name;
    }
}
