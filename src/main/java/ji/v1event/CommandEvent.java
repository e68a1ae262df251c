package ji.v1event;

/**
 * An event of a viewer part, passed to its listener.
 */
public class CommandEvent extends java.util.EventObject
{
    public CommandEvent(Object source)
    {
        super(source);
    }
}
