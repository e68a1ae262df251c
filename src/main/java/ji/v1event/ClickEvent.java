package ji.v1event;

/**
 * A pointer event of a view (1 hover or click, 2 end of hover) or a progress event of the
 * annotation editor, with its position, text and the instance it belongs to. A listener that
 * consumes it stops its delivery.
 */
public class ClickEvent extends java.util.EventObject
{
    private int id;
    private int x;
    private int y;
    private String text;
    private Object host;
    private boolean flag;
    private String key;
    private boolean consumed = false;
    private int modifiers = 0;

    public ClickEvent(Object source, int id, String text)
    {
        this(source, id, 0, 0, text, false, null);
    }

    public ClickEvent(Object source, int id, int x, int y, String key)
    {
        this(source, id, x, y, (String) null, false, key);
    }

    public ClickEvent(Object source, int id, int x, int y, String text, boolean flag, String key)
    {
        super(source == null ? ClickEvent.class : source);
        this.id = id;
        this.x = x;
        this.y = y;
        this.text = text;
        this.flag = flag;
        this.key = key;
    }

    public ClickEvent(Object source, int id, int x, int y, MouseHost host, boolean flag, String key)
    {
        this(source, id, x, y, (String) null, flag, key);
        this.host = host;
    }

    /** A pointer event with the mouse modifiers it came with. */
    public ClickEvent(Object source, int id, int x, int y, int modifiers, boolean flag, String key)
    {
        this(source, id, x, y, (String) null, flag, key);
        this.modifiers = modifiers;
    }

    public int getModifiers() { return modifiers; }
    public int getId() { return id; }
    public int getX() { return x; }
    public int getY() { return y; }
    public String getText() { return text; }
    public Object getHost() { return host; }
    public boolean getFlag() { return flag; }
    public String getKey() { return key; }

    public boolean isConsumed() { return consumed; }

    public void consume() { consumed = true; }
}
