package ji.v1event;

/**
 * Receives the events of a document panel (the applet, which hands them to the page's script and
 * the server event handler); the standalone viewer passes none. Returns the handler's answer.
 */
public interface SelectionListener
{
    String javaScriptUpdate(DocumentEvent3 event);
}
