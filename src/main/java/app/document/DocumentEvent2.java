package app.document;

/**
 * A command queued for a viewer's command processor: its code, the data it works on, and the
 * state it ends in (finished, failed or cancelled). The processor calls complete or fail, and
 * notifies waiters on the command.
 */
public class DocumentEvent2 {

    public int code;
    public int type;
    public Object data;
    public Object payload;
    public int index;
    public String target;

    private boolean urgent = false;
    private boolean finished = false;
    private boolean cancelled = false;
    private boolean aborted = false;
    private boolean failed = false;
    private Throwable error;

    public DocumentEvent2(int code) {
        this.code = code;
        this.type = code;
    }

    /** A command on a document of a list. */
    public DocumentEvent2(int code, Object data, int index) {
        this(code);
        this.data = data;
        this.index = index;
    }

    /** A command carrying an event for a handler. */
    public DocumentEvent2(int code, Object payload, String target) {
        this(code);
        this.data = payload;
        this.payload = payload;
        this.target = target;
    }

    public boolean isUrgent() { return urgent; }
    /** Hooks a command type overrides; each calls up to mark the state. */
    public synchronized void onFinished() { finished = true; }
    public synchronized void onFailed(Throwable t) { failed = true; error = t; finished = true; }
    /** Drops what the command holds. */
    public void onClosed() {
        data = null;
        payload = null;
    }
    public synchronized void cancel() { cancelled = true; finished = true; }
    public synchronized void setCancelled(boolean b) { cancelled = b; }
    public synchronized void abort() { aborted = true; }

    public synchronized boolean isFinished() { return finished; }
    public synchronized boolean isCancelled() { return cancelled; }
    public synchronized boolean isAborted() { return aborted; }
    public synchronized boolean isFailed() { return failed; }

    public String toString() {
        return "command " + code;
    }
}
