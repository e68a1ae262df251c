package ji.v1event;

/**
 * An event of a viewer part, passed to its listener.
 */
public class DocumentEvent extends java.util.EventObject
{
    public DocumentEvent(Object source)
    {
        super(source);
    }
}
