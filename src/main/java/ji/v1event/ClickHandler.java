package ji.v1event;

/**
 * Receives the progress events of a decoder.
 */
public interface ClickHandler
{
    void handleEvent(Event e);
}
