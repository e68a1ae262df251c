package ji.v1event;

/**
 * An event of a document panel reported to the applet and on to the page's event handler: its
 * type and text, and the values of the action it reports (a page, position, zoom factor, key,
 * link command and so on).
 */
public class DocumentEvent3
{
    private int type;
    private String text;
    private int intValue;
    private int x;
    private int y;
    private int z;
    private int rotation;
    private Double factor = null;
    private char keyChar;
    private String objectType;
    private String json;
    private boolean newWindow;
    private boolean mainViewerEvent = true;
    private int command;
    private int index;
    private int amount;
    private boolean flag;
    private boolean enabledFlag;
    private Object payload;

    public DocumentEvent3(int type, String text)
    {
        this.type = type;
        this.text = text;
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    /** The type and text under the names the server event sender reads. */
    public int getEventId() { return type; }
    public void setEventId(int id) { this.type = id; }
    public String getDescription() { return text; }
    public void setDescription(String d) { this.text = d; }
    public int getIntValue() { return intValue; }
    public void setIntValue(int v) { this.intValue = v; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public void setPosition(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public int getRotation() { return rotation; }
    public void setRotation(int r) { this.rotation = r; }
    public Double getFactor() { return factor; }
    public void setFactor(Double f) { this.factor = f; }
    public char getKeyChar() { return keyChar; }
    public String getObjectType() { return objectType; }
    public String getJson() { return json; }
    public boolean isNewWindow() { return newWindow; }
    public boolean isMainViewerEvent() { return mainViewerEvent; }

    /** The link command a linked viewer repeats: its kind (the event type, 49), command, index, amount and flags. */
    public int getKind() { return type; }
    public int getCommand() { return command; }
    public int getIndex() { return index; }
    public int getAmount() { return amount; }
    public boolean getFlag() { return flag; }
    public boolean isEnabledFlag() { return enabledFlag; }
    public Object getPayload() { return payload; }

    public void setLink(int kind, int command, int index, int amount, boolean flag, boolean enabledFlag, Object payload)
    {
        this.type = kind;
        this.command = command;
        this.index = index;
        this.amount = amount;
        this.flag = flag;
        this.enabledFlag = enabledFlag;
        this.payload = payload;
    }
}
