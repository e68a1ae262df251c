package lorvarix.filter.email.pageable;

import javax.swing.SizeRequirements;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

/**
 * The view of a TABLE: rows stacked down the page, the cells of every row in shared columns.
 * Column widths start from the widest cell of each column and are stretched or shrunk to the
 * table width.
 */
public class PrintBoxView extends BlockBoxView implements ViewFactory {

    /** The width of each column, shared by the rows. */
    protected int[] spanValues = new int[0];

    /** The table's border width from its border attribute, or -1 without one. */
    protected int borderState = -1;

    /** Paints the table's background and border. */
    protected StyleSheet.BoxPainter boxModel;

    private int[] columnMin = new int[0];
    private int[] columnPref = new int[0];

    public PrintBoxView(Element elem) {
        super(elem, View.Y_AXIS);
    }

    /** Rows and cells are made here, other elements by the document's factory. */
    public ViewFactory getViewFactory() {
        return this;
    }

    public View create(Element e) {
        Object o = e.getAttributes().getAttribute(StyleConstants.NameAttribute);
        if (o == HTML.Tag.TR) {
            return new PrintBoxElement(e);
        }
        if (o == HTML.Tag.TD || o == HTML.Tag.TH) {
            return new PageableCellBase(e);
        }
        View p = getParent();
        ViewFactory f = (p != null) ? p.getViewFactory() : null;
        return (f != null) ? f.create(e) : null;
    }

    protected void applyCellStyle() {
        super.applyCellStyle();
        boxModel = boxPainter;
        Object border = getElement().getAttributes().getAttribute(HTML.Attribute.BORDER);
        borderState = -1;
        if (border != null) {
            try {
                borderState = Integer.parseInt(border.toString().trim());
            } catch (NumberFormatException e) {
                borderState = 1;
            }
        }
    }

    /** Reads the minimum and preferred width of every column from the cells of the rows. */
    private void measureColumns() {
        int cols = 0;
        int n = getViewCount();
        for (int i = 0; i < n; i++) {
            cols = Math.max(cols, getView(i).getViewCount());
        }
        columnMin = new int[cols];
        columnPref = new int[cols];
        for (int i = 0; i < n; i++) {
            View row = getView(i);
            for (int j = 0; j < row.getViewCount(); j++) {
                View cell = row.getView(j);
                columnMin[j] = Math.max(columnMin[j], (int) cell.getMinimumSpan(X_AXIS));
                columnPref[j] = Math.max(columnPref[j], (int) cell.getPreferredSpan(X_AXIS));
            }
        }
    }

    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        measureColumns();
        long min = 0;
        long pref = 0;
        for (int j = 0; j < columnMin.length; j++) {
            min += columnMin[j];
            pref += columnPref[j];
        }
        if (r == null) r = new SizeRequirements();
        int insets = getLeftInset() + getRightInset();
        r.minimum = (int) Math.min(min + insets, Integer.MAX_VALUE);
        r.preferred = (int) Math.min(Math.max(pref, min) + insets, Integer.MAX_VALUE);
        r.maximum = r.preferred;
        r.alignment = 0;
        int span = getCssSpan(axis);
        if (span > 0) {
            r.preferred = Math.max(r.minimum, span + insets);
            r.maximum = r.preferred;
        } else if (isPercentage(widthAttr)) {
            r.maximum = Integer.MAX_VALUE;
        }
        return r;
    }

    /** Sets the column widths for the table width, then gives every row the whole width. */
    protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        measureColumns();
        int cols = columnPref.length;
        int[] widths = new int[cols];
        long min = 0;
        long pref = 0;
        for (int j = 0; j < cols; j++) {
            min += columnMin[j];
            pref += columnPref[j];
        }
        for (int j = 0; j < cols; j++) {
            if (pref <= targetSpan) {
                // stretch in proportion to the preferred widths
                widths[j] = (pref == 0) ? targetSpan / cols : (int) (columnPref[j] * (long) targetSpan / pref);
            } else if (min < targetSpan) {
                // shrink each column between its minimum and preferred width
                double f = (double) (targetSpan - min) / (double) (pref - min);
                widths[j] = columnMin[j] + (int) ((columnPref[j] - columnMin[j]) * f);
            } else {
                widths[j] = columnMin[j];
            }
        }
        spanValues = widths;
        super.layoutMinorAxis(targetSpan, axis, offsets, spans);
        int n = getViewCount();
        for (int i = 0; i < n; i++) {
            offsets[i] = 0;
            spans[i] = targetSpan;
            if (getView(i) instanceof BoxView) {
                ((BoxView) getView(i)).layoutChanged(X_AXIS);
            }
        }
    }
}
