package ji.conversation.control;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Finds the open conversation dialog and works its fields and buttons as a user does. */
final class ConversationDialogs {
    private ConversationDialogs() {
    }

    /** Waits for a shown dialog holding a button with that label. */
    static Dialog waitFor(String buttonLabel) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && find(w, buttonLabel) != null) {
                    return (Dialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + buttonLabel + " button");
    }

    static void type(Dialog dialog, String text) throws Exception {
        EventQueue.invokeAndWait(() -> ((TextField) find(dialog, null)).setText(text));
    }

    static void press(Dialog dialog, String buttonLabel) throws Exception {
        EventQueue.invokeAndWait(() -> {
            Button b = (Button) find(dialog, buttonLabel);
            for (ActionListener l : b.getActionListeners()) {
                l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
            }
        });
    }

    /** The button with that label, or with a null label the first text field. */
    private static Component find(Container c, String buttonLabel) {
        for (Component child : c.getComponents()) {
            if (buttonLabel == null ? child instanceof TextField
                    : child instanceof Button && buttonLabel.equals(((Button) child).getLabel())) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, buttonLabel);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
