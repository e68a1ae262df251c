/*
 * Every public constructor ends in the private one, which fills one text, one number and one flag;
 * several accessors are other names for those same three fields. forListener turns an archive
 * install's progress callbacks into id-9 events for an ActivationListener.
 */
package ji.v1event;

/**
 * An event handed to an ActivationListener: its source, its id (such as 4 page, 9 and 10
 * progress start and end, 17 status text), a text, a number and a flag. The context is the
 * document the event belongs to, when the sender knows it.
 */
public class Event extends java.util.EventObject
{
    private int id;
    /**
     * getText, getMessage and getData read this one field, and setText, setMessage, setData and
     * setValue(String) all write it.
     */
    private String text;
    private int value;
    private boolean flag;
    private Object context;

    public Event(Object source, int id)
    {
        this(source, id, null, 0, false, null);
    }

    public Event(Object source, int id, String text)
    {
        this(source, id, text, 0, false, null);
    }

    public Event(Object source, int id, int value)
    {
        this(source, id, null, value, false, null);
    }

    public Event(Object source, int id, String text, int value)
    {
        this(source, id, text, value, false, null);
    }

    public Event(Object source, int id, String text, boolean flag)
    {
        this(source, id, text, 0, flag, null);
    }

    public Event(Object source, int id, String text, int value, boolean flag)
    {
        this(source, id, text, value, flag, null);
    }

    public Event(Object source, int id, String text, int value, Object context)
    {
        this(source, id, text, value, false, context);
    }

    /**
     * A null source becomes Event.class, because EventObject throws IllegalArgumentException on a
     * null source; this lets senders without an object still build events.
     */
    private Event(Object source, int id, String text, int value, boolean flag, Object context)
    {
        super(source == null ? Event.class : source);
        this.id = id;
        this.text = text;
        this.value = value;
        this.flag = flag;
        this.context = context;
    }

    public int getId()
    {
        return id;
    }

    public String getText()
    {
        return text;
    }

    public String getMessage()
    {
        return text;
    }

    public String getData()
    {
        return text;
    }

    public int getValue()
    {
        return value;
    }

    public boolean getFlag()
    {
        return flag;
    }

    public Object getContext()
    {
        return context;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setMessage(String text)
    {
        this.text = text;
    }

    public void setData(String text)
    {
        this.text = text;
    }

    /**
     * Despite its name, this writes the text; only setValue(int) changes the number.
     */
    public void setValue(String text)
    {
        this.text = text;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    /**
     * setBusy and setFlag write the same flag, so the last call wins.
     */
    public void setBusy(boolean busy)
    {
        this.flag = busy;
    }

    /**
     * Writes the same number as setValue(int) and the value constructors.
     */
    public void setProgress(int percent)
    {
        this.value = percent;
    }

    /** An archive install's progress told to the listener as progress events (9); null for none. */
    public static valritor.zip.ProgressListener forListener(final ActivationListener listener)
    {
        if (listener == null)
        {
            return null;
        }
        return new valritor.zip.ProgressListener()
        {
            public void notifyStart(String caption, boolean reset)
            {
                // The caption goes as the text with value 0, and reset is not passed on; the
                // event's source is this adapter, not the listener.
                listener.onActivate(new Event(this, 9, caption, 0));
            }

            public void notifyProgress(int percent)
            {
                // Each step is a further id-9 event with no text and the percent as its value; for
                // example, 40 gives Event(this, 9, null, 40).
                listener.onActivate(new Event(this, 9, null, percent));
            }
        };
    }
}
