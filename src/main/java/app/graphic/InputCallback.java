package app.graphic;

import java.awt.event.FocusEvent;

/**
 * Follows an input dialog while it is open: attached when it opens, told of its focus changes
 * and of its closing, then detached.
 */
public interface InputCallback
{
    void attach(InputDialog dialog);

    void detach();

    void focusGained(InputDialog dialog, FocusEvent e);

    void focusLost(InputDialog dialog, FocusEvent e);

    /** The dialog closed with the text in its field, cancelled or not. */
    void inputClosed(InputDialog dialog, String text, boolean cancelled);
}
