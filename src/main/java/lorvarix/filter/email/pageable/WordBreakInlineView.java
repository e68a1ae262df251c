package lorvarix.filter.email.pageable;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.InlineView;

/**
 * An inline view that keeps track of the span of its longest word.
 */
public class WordBreakInlineView extends InlineView {

    /** Span of the longest word, or -1.0f if not known */
    public float longestWordSpan = -1.0f;

    /**
     * Creates a new word-break inline view.
     * 
     * @param elem The model element of this view.
     */
    public WordBreakInlineView(Element elem) {
        super(elem);
    }

    /**
     * Method override. Resets the longest word span of a newly created
     * fragment.
     * 
     * @param axis Either <code>X_AXIS</code> or <code>Y_AXIS</code> .
     * @param p0 Offset into document model of the first character of the
     *            fragment.
     * @param pos Position of the fragment along the axis.
     * @param len Span of the fragment along the axis.
     * @return The new view, or <code>this</code> if the view is not broken.
     */
    public View breakView(int axis, int p0, float pos, float len) {
        // The cast requires the superclass to return a WordBreakInlineView.
        WordBreakInlineView newView = (WordBreakInlineView) super.breakView(axis, p0, pos, len);

        // -1.0f marks the span as unknown, so the new fragment measures its own text rather than
        // keeping this view's value.
        if (newView != this) {
            // reset longest word metric because it will be computed by new view
            newView.setLongestWordSpan(-1.0f);
        }

        return newView;
    }

    /**
     * Method override.
     * 
     * @param axis either <code>View.X_AXIS</code> or
     *            <code>View.Y_AXIS</code>.
     * @param pos location of the view along the axis.
     * @param len length of view.
     */
    public int getBreakWeight(int axis, float pos, float len) {
        return super.getBreakWeight(axis, pos, len);
    }

    /**
     * Returns the span of the longest word.
     * 
     * @return The span of the longest word, or -1.0f if not known.
     */
    float getLongestWordSpan() {
        return longestWordSpan;
    }

    /**
     * Method override.
     */
    protected void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
    }

    /**
     * Sets the span of the longest word.
     * 
     * @param pageWidth The new span, or -1.0f if not known.
     */
    public void setLongestWordSpan(float pageWidth) {
        // The value is stored as given, and -1.0f means not known.
        this.longestWordSpan = pageWidth;
    }
}
