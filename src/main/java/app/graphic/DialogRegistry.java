package app.graphic;

import java.util.Hashtable;

/**
 * The shutdown dialog of each applet instance, while the page's unload handler waits for it.
 */
public class DialogRegistry
{
    /** A dialog registered for an instance. */
    public interface DialogListener
    {
    }

    private static final Hashtable dialogs = new Hashtable();

    public static DialogListener getDialog(String instance)
    {
        return (DialogListener) dialogs.get(instance == null ? "" : instance);
    }

    /** Registers the dialog of the instance; null removes it. */
    public static void setDialog(String instance, DialogListener dialog)
    {
        if (dialog == null)
        {
            dialogs.remove(instance == null ? "" : instance);
        }
        else
        {
            dialogs.put(instance == null ? "" : instance, dialog);
        }
    }
}
