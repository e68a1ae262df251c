package lorvarix.filter.email.pageable;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.StyleSheet;

/**
 * A vertical view for list items that paints the list decoration of its
 * children with the style sheet's list painter.
 */
public class ListItemView extends PageableCellBase implements Paginated {

    /**
     * The constructor.
     * 
     * @param elem The element that is the model for this view.
     */
    public ListItemView(Element elem) {
        // List items always stack their children vertically.
        super(elem, View.Y_AXIS);
    }
    
    protected void layoutMajorAxis(int targetSpan, int axis,
    int[] offsets, int[] spans) {
    super.layoutMajorAxis(targetSpan, axis, offsets, spans);
    }
    
    /**
     * Method override.
     * 
     * @return The left inset of this view.
     */
    protected short getLeftInset() {
        return super.getLeftInset();
    }

    /**
     * Fetches the alignment for this view on the specified axis.
     * 
     * @param axis Either <code>View.X_AXIS</code> or
     *            <code>View.Y_AXIS</code>.
     * @return The alignment, which is 0.5 on both axes.
     */
    public float getAlignment(int axis) {
        switch (axis) {
        case Y_AXIS:
            // Both axes return 0.5; any other axis throws.
            return 0.5f;
        case X_AXIS:
        	return 0.5f;
        default:
            throw new IllegalArgumentException("Invalid axis: " + axis);
        }
    }

    /**
     * Paints the view. When the clip lies left of the inset, only the list
     * decorations of the visible children are painted.
     * 
     * @param g The graphics context to paint this view to.
     * @param allocation The allocated region for this view.
     */
    public void paint(Graphics g, Shape allocation) {
        super.paint(g, allocation);
        Rectangle alloc = allocation.getBounds();
        Rectangle cb = g.getClipBounds();
        // Only when the clip ends left of the inset are decorations painted here. In that case
        // only the decoration area is visible.
        if ((cb.x + cb.width) < (alloc.x + getLeftInset())) {
            // childRect is alloc itself, so alloc is overwritten on each pass.
            Rectangle childRect = alloc;
            Rectangle insideAlloc = getInsideAllocation(allocation);
            int n = getViewCount();
            int endY = cb.y + cb.height;
            for (int i = 0; i < n; i++) {
                childRect.setBounds(insideAlloc);
                childAllocation(i, childRect);
                // Children are assumed to run top to bottom, so painting stops at the first child
                // below the clip.
                if (childRect.y >= endY) {
                    return;
                }
                if (childRect.y + childRect.height >= cb.y) {
                    listPainter.paint(g, childRect.x, childRect.y, childRect.width, childRect.height, this, i);
                }
            }
        }
    }

    /**
     * Paints the list item decoration of the child before the child itself.
     */
    protected void paintChild(Graphics g, Rectangle cr, int i) {
        // The decoration is painted first so the child draws on top of it.
        listPainter.paint(g, cr.x, cr.y, cr.width, cr.height, this, i);
        super.paintChild(g, cr, i);
    }

    /**
     * Overridden to install the ListPainter.
     */
    protected void setupListPainter() {
        super.setupListPainter();
        // listPainter is null until this runs, and both paint and paintChild rely on it.
        listPainter = getStyleSheet().getListPainter(getAttributes());
    }

    /**
     * The ListPainter to use.
     */
    private StyleSheet.ListPainter listPainter;
}
