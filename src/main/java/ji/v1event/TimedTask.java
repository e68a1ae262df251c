/*
 * Notifies an ActivationListener once with the given event id after a delay, on a low-priority
 * background thread. The thread starts from the constructor only when a listener is given and
 * either force is set or jiRepository reports the resource exists. It polls every 100 ms until the
 * deadline passes. Cancel stops polling, and a task cancelled before firing still notifies once.
 */
package ji.v1event;

import app.awt.NamedThread;
import ji.res.jiRepository;
import app.util.AppUtil;
import valritor.util.StartupUtil;

public class TimedTask
    implements Runnable {
    private ActivationListener listener;
    private String resource;
    int eventId;
    long deadline;
    boolean force;
    volatile boolean running;
    volatile boolean cancelled = false;
    boolean fired = false;

    public TimedTask(String resource, ActivationListener listener, int eventId, int delay, boolean force) {
	this.force = force;
	this.listener = listener;
	this.resource = resource;
	this.eventId = eventId;
	// Example: delay 500 at t=10000 gives deadline 10500; the first poll after that fires.
	deadline = (System.currentTimeMillis() + delay);
	startWatcher();
    }

    public void run() {
	while (running) {
	    try {
		if ((running) && (deadline < System.currentTimeMillis())) {
		    running = false;
		    fired = true;
		    listener.onActivate(new Event(this, eventId, ""));
		} else {
		    StartupUtil.pause(100, 1080, resource);
		}
	    } catch (Exception e) {
	    }
	}
	// A cancelled task still notifies once if it never fired
	if ((cancelled) && (!fired)) {
	    listener.onActivate(new Event(this, eventId, ""));
	}
	// Dropped once the thread ends.
	listener = null;
    }

    private final void startWatcher() {
	if (listener == null) {
	    return;
	}
	try {
	    if ((force) || (jiRepository.exists(resource))) {
		running = true;

		Thread thread = new NamedThread(resource, this);
		AppUtil.lowerPriority(thread);
		thread.start();
	    }
	} catch (Exception e) {
	}
    }

    public final void cancel() {
	cancelled = true;
	running = false;
    }
}
