/*
 * Shows messages, errors, yes/no questions and text prompts by building a MessageDialog in one of
 * three modes and calling its run, which blocks until the modal dialog is disposed; callers then
 * read its answer and, for prompts, its text field. Most public overloads funnel into showMessage
 * and drop their extra arguments. The shared open list holds each dialog being shown and each view
 * from createView, so closeAll can dispose them from outside. Timed messages add a daemon thread
 * that disposes the dialog after the delay.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import ji.res.AppResources;
import ji.v1event.ActivationListener;

/**
 * The viewer's message boxes, questions and prompts: modal dialogs owned by the window of the
 * component given. A timed message closes itself after the seconds given (0 waits for the user).
 */
public class DialogUtil
{
    /**
     * Shared by all callers: a MessageDialog's Dialog is here only while its run is blocked, and a
     * GraphicView from createView stays until closeAll.
     */
    private static final Vector open = new Vector();
    private static boolean dialogMode = false;

    /*********************************************************************************/
    /*                       Messages                                                */
    /*********************************************************************************/

    public static void showMessage(String message, Component parent, String key)
    {
        // The title is looked up from the key; the key itself is passed on unchanged.
        showMessage(AppResources.getTitle(key), message, parent, key);
    }

    public static void showMessage(String title, String message, Component parent, String key)
    {
        // Zero seconds starts no timer, and mode 0 gives a single OK button; the call returns once
        // the dialog closes.
        new MessageDialog(title, message, parent, 0, 0).run();
    }

    /** A message over the parent; modal or not, it waits for the user. */
    public static void showMessage(String title, String message, Component parent, Object a, Object b,
                                   String key, boolean modal)
    {
        // a, b and modal are not used; MessageDialog makes every dialog modal.
        showMessage(title, message, parent, key);
    }

    /** A message that closes itself after the seconds given (0 waits for the user). */
    public static void showTimedMessage(String title, String message, Component parent, int seconds,
                                        Object a, Object b, String key)
    {
        // With seconds 5 the closer thread sleeps 5000 ms and then disposes the dialog, whether or
        // not the user has already pressed OK.
        new MessageDialog(title, message, parent, seconds, 0).run();
    }

    /** Shows the message with the details below it. */
    public static void showDialog(String title, String message, Component parent, String details,
                                  ActivationListener listener, String key, boolean modal)
    {
        // The details follow after a blank line: message "Failed" and details "code 3" give
        // "Failed\n\ncode 3"; listener and modal are not used.
        showMessage(title, (details == null) ? message : message + "\n\n" + details, parent, key);
    }

    public static void showTextDialog(String title, String text, Component parent, Object a,
                                      ActivationListener listener, String key, String separator, boolean modal)
    {
        showMessage(title, text, parent, key);
    }

    /** Shows a message; the arguments after the title are those of the message dialog. */
    public static void show(String title, String message, Object a, Object b,
                            ActivationListener listener, String key, boolean modal)
    {
        // With a null parent the dialog has a null Frame owner and is centred on the screen.
        showMessage(title, message, null, key);
    }

    public static void showHelp(String helpKey, Component parent, String key)
    {
        // The help key itself is the text shown; no resource is looked up for it.
        showMessage(AppResources.getTitle(key), helpKey, parent, key);
    }

    /*********************************************************************************/
    /*                       Errors                                                  */
    /*********************************************************************************/

    public static void showError(String message, Component parent, String key)
    {
        showMessage(AppResources.getTitle(key), message, parent, key);
    }

    public static void showError(String title, String message, Component parent, Object a, Object b,
                                 String key, boolean modal)
    {
        showMessage(title, message, parent, key);
    }

    public static void showError(Exception ex, String title, Component parent, int seconds,
                                 ActivationListener listener, String key)
    {
        // String.valueOf gives the exception's toString, or "null" for a null exception.
        showTimedMessage(title, String.valueOf(ex), parent, seconds, null, null, key);
    }

    /*********************************************************************************/
    /*                       Questions and prompts                                   */
    /*********************************************************************************/

    /** Asks a yes or no question; true for yes. */
    public static boolean askQuestion(String title, String question, Component parent,
                                      ActivationListener listener, String key)
    {
        // Mode 1 gives Yes and No buttons.
        MessageDialog d = new MessageDialog(title, question, parent, 0, 1);
        d.run();
        // No and the window's close box both leave answer at 0, so only Yes returns true.
        return d.answer == 1;
    }

    /**
     * Asks for a line of text; null when cancelled. A non-zero echo character hides what is typed.
     */
    public static String promptText(String title, String prompt, String initial, boolean a, boolean b,
                                    String key, int columns, char echo, boolean c, boolean d, Object e,
                                    boolean f, int g)
    {
        // No parent is passed, so the prompt has a null Frame owner.
        MessageDialog dialog = new MessageDialog(title, prompt, null, 0, 2);
        // The field is filled before run, because run blocks until the dialog is gone.
        dialog.field.setText(initial == null ? "" : initial);
        // At least 10 columns: 0 gives 10, while 40 stays 40.
        dialog.field.setColumns(Math.max(columns, 10));
        // A zero character leaves the typed text visible.
        if (echo != 0)
        {
            dialog.field.setEchoChar(echo);
        }
        dialog.run();
        // Enter in the field counts as OK; Cancel or the close box returns null even if text was
        // typed.
        return (dialog.answer == 1) ? dialog.field.getText() : null;
    }

    /*********************************************************************************/
    /*                       Views                                                   */
    /*********************************************************************************/

    /** Opens a window that shows the message, without waiting for it to close. */
    public static GraphicView createView(String title, String message, Component parent, Object a,
                                         ActivationListener listener, String key, String separator, int b,
                                         boolean c, boolean d)
    {
        // ownerFrame may return null when no Frame is above the parent; the view is not modal, so
        // the call returns at once.
        GraphicView view = new GraphicView(ownerFrame(parent), title, message);
        // The view stays in open after the user closes it, until closeAll.
        open.addElement(view);
        view.setVisible(true);
        return view;
    }

    public static void closeAll()
    {
        // Each dispose can let a run return and remove its dialog from open on another thread, so
        // the loop walks a snapshot to keep its indexes stable.
        Vector copy = (Vector) open.clone();
        for (int i = 0; i < copy.size(); i++)
        {
            ((Window) copy.elementAt(i)).dispose();
        }
        open.removeAllElements();
    }

    /** Dialogs are being shown by a conversation; they keep in front. */
    public static void setDialogMode(boolean mode)
    {
        dialogMode = mode;
    }

    public static boolean isToFrontAllowed()
    {
        return true;
    }

    /** Returns the flag given (the colour picker's restricted mode). */
    public static boolean verify(boolean flag)
    {
        return flag;
    }

    /**
     * Walks up the parents to the first Frame; the result is null for a null parent or when none
     * is found.
     */
    static Frame ownerFrame(Component parent)
    {
        Component c = parent;
        while (c != null && !(c instanceof Frame))
        {
            c = c.getParent();
        }
        return (Frame) c;
    }

    /**
     * Stops at the first Window of any kind, so the result may be a Dialog; MessageDialog then
     * picks the matching constructor.
     */
    static Window ownerOf(Component parent)
    {
        Component c = parent;
        while (c != null && !(c instanceof Window))
        {
            c = c.getParent();
        }
        return (Window) c;
    }

    /**
     * A modal dialog with a text and OK (mode 0), Yes and No (mode 1) or a text field with OK and
     * Cancel (mode 2). answer is 1 for OK or Yes.
     */
    static class MessageDialog implements ActionListener
    {
        final Dialog dialog;
        /**
         * Always created, so promptText can fill it before run, but only added to the dialog in
         * mode 2.
         */
        final TextField field = new TextField();
        /**
         * Stays 0 unless an OK or Yes action arrives.
         */
        int answer = 0;
        private final int seconds;

        MessageDialog(String title, String message, Component parent, int seconds, int mode)
        {
            this.seconds = seconds;
            Window owner = ownerOf(parent);
            String t = (title == null) ? "" : title;
            // Every dialog is modal; an owner that is neither a Frame nor a Dialog, or no owner at
            // all, gives a null Frame owner.
            dialog = (owner instanceof Frame) ? new Dialog((Frame) owner, t, true)
                : (owner instanceof Dialog) ? new Dialog((Dialog) owner, t, true)
                : new Dialog((Frame) null, t, true);
            if (mode == 2)
            {
                Panel p = new Panel(new BorderLayout());
                p.add(new Label(message == null ? "" : message), BorderLayout.NORTH);
                p.add(field, BorderLayout.CENTER);
                // Enter in the field sends an action from the field, which actionPerformed treats
                // as OK.
                field.addActionListener(this);
                dialog.add(p, BorderLayout.CENTER);
            }
            else
            {
                TextArea text = new TextArea(message == null ? "" : message, 6, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
                text.setEditable(false);
                dialog.add(text, BorderLayout.CENTER);
            }
            Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
            // The first button carries command "1": it reads Yes in mode 1 and OK in any other
            // mode.
            buttons.add(button(mode == 1 ? "Yes" : "OK", "1"));
            // Mode 0 has no second button; any other mode gets one with command "0".
            if (mode != 0)
            {
                buttons.add(button(mode == 1 ? "No" : "Cancel", "0"));
            }
            dialog.add(buttons, BorderLayout.SOUTH);
            // The close box disposes the dialog without touching answer, so it reads as No or
            // Cancel.
            dialog.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    dialog.dispose();
                }
            });
            // Packing first gives the dialog the size that centring on the owner needs.
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
        }

        private Button button(String label, String command)
        {
            Button b = new Button(label);
            b.setActionCommand(command);
            b.addActionListener(this);
            return b;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Only Enter in the field or command "1" gives 1; anything else, such as "0", gives 0.
            answer = (e.getSource() == field || "1".equals(e.getActionCommand())) ? 1 : 0;
            // Disposing ends the blocking setVisible in run.
            dialog.dispose();
        }

        /** Shows the dialog and returns once it is closed. */
        void run()
        {
            // Added before showing, so closeAll can reach the dialog while run blocks.
            open.addElement(dialog);
            // Only a positive delay starts a timer; zero or a negative value waits for the user.
            if (seconds > 0)
            {
                Thread closer = new Thread("dialog-timeout")
                {
                    public void run()
                    {
                        try
                        {
                            // The long multiply keeps large delays from overflowing int
                            // milliseconds.
                            Thread.sleep(seconds * 1000L);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                        // Also reached when the sleep is interrupted, which closes the dialog
                        // early.
                        dialog.dispose();
                    }
                };
                // A daemon thread, so a pending timer does not keep the JVM running.
                closer.setDaemon(true);
                closer.start();
            }
            // Blocks until the dialog is disposed by a button, the close box, the timer or
            // closeAll.
            dialog.setVisible(true);
            open.removeElement(dialog);
        }
    }
}
