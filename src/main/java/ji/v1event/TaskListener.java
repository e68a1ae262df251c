/*
 * Event listener with a single callback that is passed an ApplyEvent.
 */
package ji.v1event;

import java.util.EventListener;

public abstract interface TaskListener extends EventListener {
    public abstract void onTask(ApplyEvent event);
}
