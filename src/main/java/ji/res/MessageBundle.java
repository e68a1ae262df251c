package ji.res;

/**
 * A table of the viewer's messages by number, for one language.
 */
public abstract class MessageBundle
{
    /** Returns the text of the message, or null when the bundle holds none. */
    public abstract String getMessage(int id);
}
