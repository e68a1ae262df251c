package lorvarix.filter.email.pageable;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.SizeRequirements;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * A block of the HTML page styled from the style sheet: the box painter paints its background and
 * border and gives its insets, and a CSS width or height fixes its span.
 */
public class BlockBoxView extends PageableBoxView {

    /** The view attributes resolved through the style sheet. */
    protected AttributeSet attributes;

    /** Paints background and border and gives the insets. */
    protected StyleSheet.BoxPainter boxPainter;

    /** The CSS width and height, or null. */
    protected Object widthAttr;
    protected Object heightAttr;

    public BlockBoxView(Element elem, int axis) {
        super(elem, axis);
    }

    public void setParent(View parent) {
        super.setParent(parent);
        if (parent != null) {
            applyCellStyle();
        }
    }

    public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        super.changedUpdate(e, a, f);
        applyCellStyle();
        preferenceChanged(null, true, true);
    }

    public AttributeSet getAttributes() {
        if (attributes == null) {
            attributes = getStyleSheet().getViewAttributes(this);
        }
        return attributes;
    }

    protected StyleSheet getStyleSheet() {
        return ((HTMLDocument) getDocument()).getStyleSheet();
    }

    /** Reads the box painter, the insets and the CSS size from the view attributes. */
    protected void applyCellStyle() {
        StyleSheet sheet = getStyleSheet();
        attributes = sheet.getViewAttributes(this);
        boxPainter = sheet.getBoxPainter(attributes);
        if (attributes != null) {
            setInsets((short) boxPainter.getInset(TOP, this), (short) boxPainter.getInset(LEFT, this),
                      (short) boxPainter.getInset(BOTTOM, this), (short) boxPainter.getInset(RIGHT, this));
        }
        widthAttr = attributes.getAttribute(CSS.Attribute.WIDTH);
        heightAttr = attributes.getAttribute(CSS.Attribute.HEIGHT);
    }

    public void paint(Graphics g, Shape allocation) {
        Rectangle a = allocation.getBounds();
        if (boxPainter != null) {
            boxPainter.paint(g, a.x, a.y, a.width, a.height, this);
        }
        super.paint(g, allocation);
    }

    /** A CSS length of the given axis in points: the value of "12px", "12pt" or "12" alone. */
    protected int getCssSpan(int axis) {
        Object v = (axis == X_AXIS) ? widthAttr : heightAttr;
        if (v == null || isPercentage(v)) return -1;
        double d = PageableHTMLDocument.parseLength(v.toString().trim());
        return d > 0 ? (int) d : -1;
    }

    static boolean isPercentage(Object v) {
        return v != null && v.toString().trim().endsWith("%");
    }

    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        r = super.calculateMinorAxisRequirements(axis, r);
        int span = getCssSpan(axis);
        if (span > 0) {
            span += (axis == X_AXIS) ? getLeftInset() + getRightInset() : getTopInset() + getBottomInset();
            r.minimum = Math.min(r.minimum, span);
            r.preferred = span;
            r.maximum = span;
        } else if (isPercentage(axis == X_AXIS ? widthAttr : heightAttr)) {
            r.maximum = Integer.MAX_VALUE;
        }
        return r;
    }

    /** Children with a CSS percentage width take that share of the span. */
    protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        super.layoutMinorAxis(targetSpan, axis, offsets, spans);
        int n = getViewCount();
        for (int i = 0; i < n; i++) {
            View v = getView(i);
            if (v instanceof BlockBoxView) {
                Object attr = (axis == X_AXIS) ? ((BlockBoxView) v).widthAttr : ((BlockBoxView) v).heightAttr;
                if (isPercentage(attr)) {
                    double pct = PageableHTMLDocument.parseLength(attr.toString().trim());
                    spans[i] = (int) Math.min(targetSpan, targetSpan * pct);
                    offsets[i] = (int) ((targetSpan - spans[i]) * v.getAlignment(axis));
                }
            }
        }
    }
}
