/*
 * Event listener with one callback, onDocumentChange, that receives a DocumentEvent2.
 */
package ji.v1event;

import java.util.EventListener;

public abstract interface jiDocumentListener extends EventListener {
    public abstract void onDocumentChange(DocumentEvent2 event);
}
