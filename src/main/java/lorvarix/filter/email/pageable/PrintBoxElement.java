/*
 * Lays out the cells of a table row side by side, reading its attributes lazily from the
 * document's style sheet and caching them until the row is given a new parent.
 */
package lorvarix.filter.email.pageable;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

/**
 * The view of a table row (TR): its cells side by side.
 */
public class PrintBoxElement extends PageableBoxView {

    private AttributeSet attributes;

    public PrintBoxElement(Element elem) {
        super(elem, View.X_AXIS);
    }

    public AttributeSet getAttributes() {
        if (attributes == null) {
            attributes = ((HTMLDocument) getDocument()).getStyleSheet().getViewAttributes(this);
        }
        return attributes;
    }

    public void setParent(View parent) {
        // Clearing the cache makes the next getAttributes ask the style sheet again, now with the
        // new parent in place.
        attributes = null;
        super.setParent(parent);
    }
}
