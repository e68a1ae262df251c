/*
 * Lets a document view report its title, editability, readiness and current selection, and take a
 * DocumentSelection.
 */
package ji.v1event;

public interface DocumentView {
    public abstract void setListener(DocumentSelection documentselection);

    public abstract DocumentSelection getSelection();

    public abstract boolean isEditable();

    public abstract String getTitle();

    public abstract boolean isReady();
}
