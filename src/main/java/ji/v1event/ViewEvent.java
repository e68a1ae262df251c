package ji.v1event;

/**
 * An event of a viewer part, passed to its listener.
 */
public class ViewEvent extends java.util.EventObject
{
    public ViewEvent(Object source)
    {
        super(source);
    }
}
