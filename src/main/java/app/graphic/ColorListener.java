package app.graphic;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

/**
 * Receives what the viewer's dialogs answer (a colour, a page range, a text, the closing of the
 * save dialog) and keeps the last answer. show opens a text input dialog and returns its text,
 * or null when it was cancelled.
 */
public class ColorListener
{
    private final String id;
    private String result = null;
    private InputDialog dialog = null;
    private int cursorPosition = 0;

    public ColorListener(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public String getResult()
    {
        return result;
    }

    public void onColorChosen(ColorPicker picker, String color)
    {
        result = color;
    }

    public void rangeSelected(PrintRangeDialog dialog, String range)
    {
        result = range;
    }

    public void dialogClosed(SaveAllDialog dialog, String value)
    {
        result = value;
    }

    public void inputDone(InputDialog dialog, String text)
    {
        result = text;
        cursorPosition = dialog.getValue();
    }

    /**
     * Opens a text input dialog over the owner's window and returns the text entered; null when
     * it was cancelled. A non-zero echo character hides what is typed.
     */
    public String show(String title, String message, String text, Component owner, boolean modal,
                       boolean useTextArea, String key, int columns, char echo, boolean editable,
                       boolean showCancel, boolean emptyAllowed, InputCallback callback, boolean cascade,
                       int initialValue, int mode)
    {
        result = null;
        Component c = owner;
        while (c != null && !(c instanceof Window))
        {
            c = c.getParent();
        }
        String password = (echo != 0) ? "" : null;
        if (c instanceof Dialog)
        {
            dialog = new InputDialog((Dialog) c, this, title, message, password, text, columns, useTextArea,
                showCancel, key, echo, editable, emptyAllowed, modal, callback, cascade, initialValue, columns, null);
        }
        else
        {
            dialog = new InputDialog((Frame) c, this, title, message, password, text, columns, useTextArea,
                showCancel, key, echo, editable, emptyAllowed, modal, callback, cascade, initialValue, columns, null);
        }
        dialog.show();
        if (dialog.isCancelled())
        {
            result = null;
        }
        return result;
    }

    public int getCursorPosition()
    {
        return cursorPosition;
    }

    public void restoreFocus()
    {
        if (dialog != null)
        {
            dialog.requestFocus();
        }
    }

    public void dispose()
    {
        if (dialog != null)
        {
            dialog.releaseResources();
            dialog.dispose();
            dialog = null;
        }
    }
}
