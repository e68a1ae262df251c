/*
 * Carries a value from a source to listeners and records the outcome of its delivery. A handler
 * calls markHandled, or calls markFailed or fail. The sender then reads isHandled, or calls
 * rethrowIfFailed to surface a stored error.
 */
package ji.v1event;

import java.util.EventObject;

import app.util.ExceptionWrapper;

public class DispatchEvent extends EventObject {
    Object value = null;
    boolean async = false;
    boolean handled = false;
    boolean suppressed = false;
    private boolean done = false;
    private boolean failed = false;
    private String tag = null;
    private Throwable error = null;

    public final void setSuppressed(boolean suppressed) {
	this.suppressed = suppressed;
    }

    public DispatchEvent(Object source, Object value,
			 boolean async) {
	super(source);
	this.value = value;
	// The async flag is fixed here, since no setter changes it later.
	this.async = async;
    }

    public final void markHandled() {
	handled = true;
    }

    public final boolean isHandled() {
	return handled;
    }

    public final boolean isAsync() {
	return async;
    }

    public final String toString() {
	return "jiDispatchEvent(" + value + ")";
    }

    public final Object getValue() {
	return value;
    }

    public final boolean isDone() {
	return done;
    }

    public void markFailed() {
	failed = true;
    }

    /**
     * Keeps the cause so rethrowIfFailed can throw it.
     */
    public void fail(Throwable error) {
	this.error = error;
	failed = true;
    }

    /**
     * Throws only when a Throwable was stored; markFailed alone just makes this return true.
     */
    public boolean rethrowIfFailed() {
	if ((failed) && (error != null)) {
	    // The stored cause is thrown inside an ExceptionWrapper, so callers catch that type and
	    // not the original Throwable.
	    throw new ExceptionWrapper(error);
	}
	// With failed set, this is reached only when no Throwable was stored, for example after
	// markFailed or fail(null), and then it returns true.
	return failed;
    }
}
