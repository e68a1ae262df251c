package lorvarix.filter.email.pageable;

import javax.swing.SizeRequirements;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Defines the layout behavior of block-level elements such as paragraphs.
 */
public class PageableBlockView extends PageableCellBase {

    /**
     * Builds a new view for block elements.
     * 
     * @param elem The element that is the model for this view.
     */
    public PageableBlockView(Element elem) {
        // All layout rules come from PageableCellBase. The overrides in this class only forward to
        // it.
        super(elem);
    }

    /**
     * Method override.
     * 
     * @return A reference to the attribute set of this view.
     */
    public AttributeSet getAttributes() {
        return super.getAttributes();
    }

    /**
     * Method override.
     * 
     * @param targetSpan The total span given to the view, which
     *            would be used to layout the children.
     * @param axis The axis to lay out along; either <code>View.X_AXIS</code>
     *            or <code>View.Y_AXIS</code>.
     * @param offsets The offsets from the origin of the view for each
     *            of the child views; this is a return value.
     * @param spans The span of each child view; this is a return value.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        // Forwards unchanged; offsets and spans are filled in by the superclass.
        super.layoutMajorAxis(targetSpan, axis, offsets, spans);
    }

    /**
     * Method override.
     * 
     * @param axis The axis along which the layout has changed.
     */
    public void layoutChanged(int axis) {
        super.layoutChanged(axis);
    }

    /**
     * Method override.
     * 
     * @param axis The axis to calculate the major axis requirements
     *            along; either <code>View.X_AXIS</code> or
     *            <code>View.Y_AXIS</code>.
     * @param r An empty or reusable <code>SizeRequirements</code>
     *            object that should be used for returning the result.
     */
    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
        // Returns whatever object the superclass produces, which may differ from the one passed
        // in.
        return super.calculateMajorAxisRequirements(axis, r);
    }

    /**
     * Method override.
     * 
     * @param offset Where to start the replacement.
     * @param length The amount of the current children to replace.
     * @param views The views to replace the current ones with.
     */
    public void replace(int offset, int length, View[] views) {
        super.replace(offset, length, views);
    }

    /**
     * Method override.
     */
    protected void updateChildSizes() {
        // Forwards unchanged. Child sizes come from the superclass arrays.
        super.updateChildSizes();
    }
}
