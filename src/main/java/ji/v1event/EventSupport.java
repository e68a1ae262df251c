package ji.v1event;

/**
 * A shared event helper of the viewer that AppUtil keeps one instance of; nothing is called on it.
 */
public class EventSupport
{
}
