package ji.v1event;

/**
 * An event of a viewer part, passed to its listener.
 */
public class ApplyEvent extends java.util.EventObject
{
    public ApplyEvent(Object source)
    {
        super(source);
    }
}
