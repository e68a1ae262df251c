package ji.v1event;

/**
 * Receives the events of a document panel's toolbars and views (the applet and the standalone
 * viewer listen to their panel through it).
 */
public interface SelectionListener
{
    void onActivate(Event e);
}
