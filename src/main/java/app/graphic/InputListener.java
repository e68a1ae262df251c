package app.graphic;

import java.awt.event.FocusEvent;

/**
 * An input dialog callback that only keeps the dialog it is attached to (to give it the focus
 * back later) and lets go of it when detached.
 */
public interface InputListener extends InputCallback {

    void setFocusTarget(InputDialog dialog);

    default void attach(InputDialog dialog) {
        setFocusTarget(dialog);
    }

    default void detach() {
        setFocusTarget(null);
    }

    default void focusGained(InputDialog dialog, FocusEvent e) {
    }

    default void focusLost(InputDialog dialog, FocusEvent e) {
    }

    default void inputClosed(InputDialog dialog, String text, boolean cancelled) {
    }
}
