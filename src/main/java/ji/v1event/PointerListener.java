/*
 * Receives the ClickEvents that MouseTracker fires for hovers and follow-ups.
 */
package ji.v1event;

import java.util.EventListener;

public interface PointerListener extends EventListener {
    void onPointer(ClickEvent event);
}
