/*
 * Lays out the rows of an HTML box for printing so that they avoid page edges, and builds its own
 * cell, header-cell and row views for TD, TH and TR elements. The major-axis pass measures spans
 * against page heights: for each child it asks PageBreakUtil how far the child would have to move,
 * then grows a page shift and an extra height that are added to child offsets and to the box's
 * size requirements. A row holding a header cell is remembered as the break row; it moves to a new
 * page together with its successor and is redrawn above split rows. The owner's pageShift is
 * shared state: each row's minor-axis pass resets it to 0 and adds to it, and the box's next
 * major-axis pass reads it as the previous shift. Painting draws the box decoration in segments
 * split at continued rows, then the children.
 */
package lorvarix.filter.email.pageable;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.lang.reflect.Field;

import javax.swing.SizeRequirements;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

import valritor.logging.jiLogManager;

public class PageableBoxView2 extends PrintBoxView implements Paginated, Splittable {
    /**
     * Absolute position of this box in the page stream, set through Paginated; added to each child
     * offset passed to PageBreakUtil.
     */
    private int pageOffset;
    /**
     * Downward shift applied to children in the current layout; PageableRow's minor-axis layout
     * also writes it through the static accessors below.
     */
    private int pageShift;
    /**
     * Height added by forced breaks in the last major-axis layout, folded into the minimum,
     * preferred and maximum requirements.
     */
    private int extraSpan;
    /**
     * Last row seen with breakAfter set (a row holding a header cell); it is not cleared between
     * layouts and is repainted above split rows.
     */
    protected View breakRow;
    /**
     * Height of breakRow when it was recorded; split rows are painted that much lower to leave
     * room for it.
     */
    protected int breakRowOffset;
    private static Class boxViewClass;
    /**
     * BoxView's private majorAxis field, made accessible in the static block, or null when that
     * failed.
     */
    private static Field majorAxisField;
    /**
     * Package-visible cache of the BoxView class object, filled during class initialization.
     */
    static Class boxViewClassCache;
    
    public PageableBoxView2(final Element element) {
        super(element);
        this.breakRow = null;
        this.breakRowOffset = 0;
    }
    
    public int getPageShift() {
        return this.pageShift;
    }
    
    public void setPageShift(final int shift) {
        this.pageShift = shift;
    }
    
    public void setPageOffset(final int offset) {
        this.pageOffset = offset;
    }
    
    public int getPageOffset() {
        return this.pageOffset;
    }
    
    private ViewFactory findViewFactory() {
        return PageBreakUtil.getViewFactoryOf(this);
    }
    
    /**
     * After the superclass stacks the children, each child's break distance is measured against
     * the running shift and the forced extra height is recorded; any change in shift or extra
     * height calls preferenceChanged so the layout runs again with the new values.
     */
    protected void layoutMajorAxis(final int targetSpan, final int axis, final int[] offsets, final int[] spans) {
        // The rows are first stacked at their preferred heights; the page shifts are added below.
        super.layoutMajorAxis(targetSpan, axis, offsets, spans);
        final int count = this.getViewCount();
        // The previous shift, left by the last pass or by the rows' minor-axis layouts, is kept
        // only for comparison; each pass rebuilds the shift from 0.
        int lastPageShift = this.getPageShift();
        this.setPageShift(0);
        final int lastExtraSpan = this.extraSpan;
        // The root factory must be a PageFormatProvider, or this cast throws ClassCastException.
        final PageFormat pf = ((PageFormatProvider)findViewFactory()).getPageFormat();
        this.extraSpan = 0;
        View next = null;
        int currentOffset = 0;
        // currentOffset is updated before i, so at index i it holds the sum of spans 0 to i-1, the
        // unshifted top of child i.
        for (int i = 0; i < count; currentOffset += spans[i], ++i) {
            final View v = this.getView(i);
            if (v instanceof PageableRow) {
                final PageableRow pv = (PageableRow)v;
                // Both flags are cleared first, so continued reflects only this pass.
                pv.splitBefore = false;
                pv.continued = false;
                // With several header rows, the last one seen wins and its span becomes
                // breakRowOffset.
                if (pv.isBreakAfter()) {
                    this.breakRow = pv;
                    this.breakRowOffset = spans[i];
                }
            }
            // Asks a Paginated child to redo its Y-axis layout, because its page offset is reset
            // at the end of this iteration.
            if (v instanceof Paginated) {
                ((Paginated)v).layoutChanged(Y_AXIS);
            }
            // Distance this child would have to move to clear the page edge, measured from
            // pageOffset plus the shift so far plus its own offset; 0 if it fits.
            final int breakSpan = PageBreakUtil.computeBreakOffset(this.getPageOffset(), this.getPageShift(), offsets[i], spans[i], pf);
            int nextBreakSpan;
            // Because of short-circuiting, nextBreakSpan is computed only for the break row when
            // it has a successor, and is measured with the shift before this step.
            if (v == this.breakRow && i < count - 1
                    && (nextBreakSpan = PageBreakUtil.computeBreakOffset(this.getPageOffset(), this.getPageShift(), offsets[i + 1], spans[i + 1], pf)) > 0) {
                // push the break row and its successor onto the next page
                this.setPageShift(nextBreakSpan + this.getPageShift());
                // Example: the successor needs 50 to clear the edge and the break row is 40 high,
                // so the shift and extraSpan each grow by 90; the break row lands at the top of
                // the new page and the successor directly below it.
                this.extraSpan += nextBreakSpan;
                this.setPageShift(spans[i] + this.getPageShift());
                this.extraSpan += spans[i];
                offsets[i] += this.getPageShift();
                // Reports a vertical preference change for the child, which propagates to the
                // parent and schedules another layout.
                this.preferenceChanged(v, false, true);
            }
            else if (spans[i] > pf.getImageableHeight()) {
                offsets[i] += this.getPageShift();
                if (this.getPageShift() != lastPageShift) {
                    this.preferenceChanged(v, false, true);
                }
            }
            // A child that would cross the edge is only marked continued, which paint uses to
            // split the decoration; the shift does not grow for it here.
            if (breakSpan > 0) {
                if (v instanceof PageableRow) {
                    ((PageableRow)v).continued = true;
                }
                if (this.pageShift != lastPageShift) {
                    this.preferenceChanged(v, false, true);
                }
            }
            else {
                offsets[i] += this.pageShift;
                if (this.pageShift != lastPageShift) {
                    this.preferenceChanged(v, false, true);
                }
            }
            if (v instanceof Paginated) {
                final Paginated pv2 = (Paginated)v;
                // Paginated children are placed from scratch at the shift plus their unshifted
                // top, which discards the adjustments above, and they receive their absolute page
                // offset.
                offsets[i] = this.pageShift + currentOffset;
                pv2.setPageOffset(this.getPageOffset() + offsets[i]);
            }
        }
        // A changed extra height changes this box's own requirements, so the box reports a
        // vertical change for itself.
        if (this.extraSpan != lastExtraSpan) {
            this.preferenceChanged(this, false, true);
        }
    }
    
    protected SizeRequirements calculateMajorAxisRequirements(final int axis, final SizeRequirements r) {
        // Example: an extraSpan of 90 turns a preferred span of 1000 into 1090, so the parent
        // allots room for the shifted rows.
        if (this.extraSpan > 0) {
            final SizeRequirements req = super.calculateMajorAxisRequirements(axis, r);
            req.minimum += this.extraSpan;
            req.preferred += this.extraSpan;
            req.maximum += this.extraSpan;
            return req;
        }
        return super.calculateMajorAxisRequirements(axis, r);
    }
    
    /**
     * Acts as the factory for table parts; TH is tested before TD, and elements whose name is no
     * HTML.Tag, or any other tag, go to the superclass.
     */
    public View create(final Element e) {
        final Object o = e.getAttributes().getAttribute(StyleConstants.NameAttribute);
        if (o instanceof HTML.Tag) {
            final HTML.Tag kind = (HTML.Tag)o;
            if (kind == HTML.Tag.TH) {
                return new PageableHeaderCell(e);
            }
            if (kind == HTML.Tag.TD) {
                return new PageableCell(e);
            }
            if (kind == HTML.Tag.TR) {
                return new PageableRow(e);
            }
        }
        return super.create(e);
    }
    
    /**
     * Paints the box decoration in vertical segments that end at a row's bottom and resume at the
     * next row's top, so the gap before a continued row is left unpainted; then paints each child.
     */
    public void paint(final Graphics g, final Shape allocation) {
        final Rectangle rect = allocation.getBounds();
        // setSize brings the layout in step with the allocation before child allocations are
        // queried.
        this.setSize(rect.width, rect.height);
        // The rectangle is adjusted by the difference between the view's insets and the box
        // painter's: with a view top inset of 10 and a painter top inset of 4, y moves down 6 and
        // height shrinks 6; otherwise the height shrinks by the bottom difference.
        if (super.borderState != -1) {
            final short top = (short)super.boxModel.getInset(TOP, this);
            final short bottom = (short)super.boxModel.getInset(BOTTOM, this);
            if (top != this.getTopInset()) {
                final int diff = this.getTopInset() - top;
                rect.y += diff;
                rect.height -= diff;
            }
            else {
                rect.height -= this.getBottomInset() - bottom;
            }
        }
        final int n = this.getViewCount();
        int rowEndY = rect.y;
        int consumeRowEndYs = 0;
        for (int i = 0; i < n; ++i) {
            final View v = this.getView(i);
            if (v instanceof PageableRow) {
                final PageableRow nextRow = (PageableRow)v; final Shape childAllocation = this.getChildAllocation(i, allocation); PageableRow next = null;
                if (i + 1 < n) {
                    // The child after a row is cast to PageableRow, so a sibling of any other type
                    // there throws ClassCastException.
                    next = (PageableRow)this.getView(i + 1);
                }
                // A continued first row closes the first segment at its bottom, and the next
                // segment starts at the following row's top.
                if (i == 0 && nextRow.continued && next != null) {
                    final Shape nextShape = this.getChildAllocation(i + 1, allocation);
                    super.boxModel.paint(g, rect.x, childAllocation.getBounds().y, rect.width, childAllocation.getBounds().y + childAllocation.getBounds().height - rect.y, this);
                    rowEndY = nextShape.getBounds().y;
                }
                // When the following row is continued, the segment from rowEndY down to this row's
                // bottom is painted, and the next segment begins at the following row's top.
                if (next != null && next.continued) {
                    super.boxModel.paint(g, rect.x, rowEndY, rect.width, childAllocation.getBounds().y + childAllocation.getBounds().height - rowEndY, this);
                    rowEndY = this.getChildAllocation(i + 1, allocation).getBounds().y;
                }
                else {
                    final int rowEnd = childAllocation.getBounds().y + childAllocation.getBounds().height;
                }
            }
        }
        // If any segment was painted, the last one runs from rowEndY to the bottom of rect;
        // otherwise the whole rect is painted once.
        if (rowEndY - rect.y != 0) {
            super.boxModel.paint(g, rect.x, rowEndY, rect.width, rect.height + rect.y - rowEndY, this);
        }
        else if (rowEndY == rect.y) {
            super.boxModel.paint(g, rect.x, rect.y, rect.width, rect.height, this);
        }
        // Children are painted after the decoration so they are drawn over it.
        for (int i = 0; i < n; ++i) {
            final View v = this.getView(i);
            v.paint(g, this.getChildAllocation(i, allocation));
        }
    }
    
    /**
     * Widens BoxView's protected layoutChanged to public, as the Paginated interface requires.
     */
    public void layoutChanged(final int axis) {
        super.layoutChanged(axis);
    }
    
    /**
     * The box answers false to both Splittable queries.
     */
    public boolean allowsSplit() {
        return false;
    }
    
    public boolean allowsBreak() {
        return false;
    }
    
    /**
     * Uses BoxView's private majorAxis when reflection found it, else getAxis.
     */
    private int readMajorAxis() {
        if (PageableBoxView2.majorAxisField == null) {
            return this.getAxis();
        }
        return this.getIntField(PageableBoxView2.majorAxisField);
    }
    
    /**
     * Unboxes the reflective read; a failed read makes getFieldValue return null, and the cast
     * then throws NullPointerException.
     */
    public int getIntField(final Field field) {
        return (int)ReflectionUtil.getFieldValue(this, field);
    }
    
    /**
     * These static helpers give the inner view classes access to the box's private factory lookup,
     * axis and pageShift; the two setters return the new shift.
     */
    static ViewFactory viewFactoryOf(final PageableBoxView2 v) {
        return v.findViewFactory();
    }
    
    static int readMajorAxisOf(final PageableBoxView2 v) {
        return v.readMajorAxis();
    }
    
    static int setPageShiftOf(final PageableBoxView2 v, final int value) {
        return v.pageShift = value;
    }
    
    static int getPageShiftOf(final PageableBoxView2 v) {
        return v.pageShift;
    }
    
    static int addPageShiftOf(final PageableBoxView2 v, final int value) {
        v.pageShift += value;
        return v.pageShift;
    }
    
    /**
     * A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException as its
     * cause.
     */
    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
    
    static {
        // BoxView is loaded only while the cache is still empty.
        if (PageableBoxView2.boxViewClassCache == null) {
            PageableBoxView2.boxViewClassCache = loadClass("javax.swing.text.BoxView");
        }
        PageableBoxView2.boxViewClass = PageableBoxView2.boxViewClassCache;
        // BoxView keeps its major axis private; read it reflectively
        try {
            // If the lookup fails, the error is logged and majorAxisField is left null, so
            // later major axis reads use getAxis.
            PageableBoxView2.majorAxisField = PageableBoxView2.boxViewClass.getDeclaredField("majorAxis");
            // Field.get on a private field needs this call; it can throw, which the catch below
            // handles.
            PageableBoxView2.majorAxisField.setAccessible(true);
        }
        catch (Throwable t) {
            PageableBoxView2.majorAxisField = null;
            jiLogManager.handleException("", t);
        }
    }
    
    /**
     * Cell view bound to the enclosing box, which supplies the page format and the box's major
     * axis.
     */
    protected class PageableCell extends PageableCellBase implements Paginated {
        private final PageableBoxView2 owner;
        
        public PageableCell(final Element element) {
            super(element);
            this.owner = PageableBoxView2.this;
        }
        
        /**
         * On the X axis, CSS text-align maps to alignment: center gives 0.5, right gives 1.0, and
         * any other value or none gives 0.0; other axes keep the superclass result.
         */
        protected SizeRequirements calculateMinorAxisRequirements(final int axis, final SizeRequirements r) {
            final SizeRequirements req = super.calculateMinorAxisRequirements(axis, r);
            if (axis == X_AXIS) {
                final Object o = this.getElement().getAttributes().getAttribute(CSS.Attribute.TEXT_ALIGN);
                if (o != null) {
                    final String s = o.toString();
                    if (s.equals("center")) {
                        req.alignment = 0.5f;
                    }
                    else if (s.equals("right")) {
                        req.alignment = 1.0f;
                    }
                    else {
                        req.alignment = 0.0f;
                    }
                }
                else {
                    req.alignment = 0.0f;
                }
            }
            return req;
        }
        
        public void layoutChanged(final int axis) {
            super.layoutChanged(axis);
        }
        
        /**
         * Rebuilds attributes, box painter, insets and width and height attributes from the style
         * sheet; insets are set only when attributes are non-null.
         */
        protected void applyCellStyle() {
            final StyleSheet sheet = this.getStyleSheet();
            this.attributes = sheet.getViewAttributes(this);
            final Element element = this.getElement();
            this.boxPainter = sheet.getBoxPainter(this.attributes);
            if (this.attributes != null) {
                this.setInsets((short)this.boxPainter.getInset(TOP, this), (short)this.boxPainter.getInset(LEFT, this), (short)this.boxPainter.getInset(BOTTOM, this), (short)this.boxPainter.getInset(RIGHT, this));
            }
            super.widthAttr = this.attributes.getAttribute(CSS.Attribute.WIDTH);
            this.heightAttr = this.attributes.getAttribute(CSS.Attribute.HEIGHT);
        }
        
        /**
         * Aligns content that is shorter than the cell by shifting all children by the same
         * amount.
         */
        protected void layoutMajorAxis(final int targetSpan, final int axis, final int[] offsets, final int[] spans) {
            super.layoutMajorAxis(targetSpan, axis, offsets, spans);
            int total = 0;
            final int n = spans.length;
            for (int i = 0; i < n; total += spans[i], ++i) {}
            int adjustment = 0;
            if (total < targetSpan) {
                // valign comes from the cell, else from its parent element; none or middle
                // centres, bottom aligns to the end, and any other value leaves the offsets as
                // they are. Example: a target of 100 with content of 60 gives 20 for middle and 40
                // for bottom, and integer division drops a half.
                String o = (String)this.getElement().getAttributes().getAttribute(HTML.Attribute.VALIGN);
                if (o == null) {
                    o = (String)this.getElement().getParentElement().getAttributes().getAttribute(HTML.Attribute.VALIGN);
                }
                if (o == null || o.equals("middle")) {
                    adjustment = (targetSpan - total) / 2;
                }
                else if (o.equals("bottom")) {
                    adjustment = targetSpan - total;
                }
            }
            if (adjustment != 0) {
                for (int i = 0; i < n; ++i) {
                    offsets[i] += adjustment;
                }
            }
        }
        
        /**
         * Children wider than the page's imageable width are narrowed to the cell's target span;
         * offsets are left as they are.
         */
        protected void layoutMinorAxis(final int targetSpan, final int axis, final int[] offsets, final int[] spans) {
            super.layoutMinorAxis(targetSpan, axis, offsets, spans);
            final PageFormat pf = ((PageFormatProvider)PageableBoxView2.viewFactoryOf(this.owner)).getPageFormat();
            final int maxWidth = (int)pf.getImageableWidth();
            for (int i = 0; i < spans.length; ++i) {
                if (spans[i] > maxWidth) {
                    spans[i] = targetSpan;
                }
            }
        }
        
        protected SizeRequirements calculateMajorAxisRequirements(final int axis, final SizeRequirements r) {
            final SizeRequirements sr = super.calculateMajorAxisRequirements(axis, r);
            // An unbounded maximum lets the cell stretch along its major axis to whatever the row
            // allots.
            sr.maximum = Integer.MAX_VALUE;
            return sr;
        }
        
        /**
         * Used when a row shrinks its cells: a cell with zero resize weight keeps its preferred
         * span; on any axis other than the owner's major axis it offers its preferred span capped
         * at offset; on the owner's major axis it offers 0.
         */
        public float getBreakSpan(final int axis, final int offset) {
            if (this.getResizeWeight(axis) == 0) {
                return this.getPreferredSpan(axis);
            }
            if (axis != readMajorAxisOf(this.owner)) {
                return Math.min(this.getPreferredSpan(axis), offset);
            }
            return 0.0f;
        }
    }
    
    /**
     * Header cell that marks the row it is added to as breakAfter, which the owner's major-axis
     * layout then records as breakRow.
     */
    protected class PageableHeaderCell extends PageableCell {
        private final PageableBoxView2 owner;
        
        public PageableHeaderCell(final Element element) {
            super(element);
            this.owner = PageableBoxView2.this;
        }
        
        public void setParent(final View p) {
            super.setParent(p);
            // Only a PageableRow parent is marked.
            if (p instanceof PageableRow) {
                ((PageableRow)this.getParent()).setBreakAfter(true);
            }
        }
    }
    
    /**
     * Row view that can repeat the owner's break row above itself, takes cell widths from the
     * owner, and pushes its content down when a non-Paginated child crosses a page end.
     */
    protected class PageableRow extends PrintBoxElement implements Paginated, Splittable {
        /**
         * Absolute offset received through setPageOffset from the owner's major-axis layout.
         */
        int rowOffset;
        /**
         * When set and breakAfter is not, the row is drawn breakRowOffset lower with the break row
         * above it; the owner's layout clears it on each pass.
         */
        protected boolean splitBefore;
        protected boolean breakAfter;
        /**
         * Set by the owner's layout when this row would cross a page edge, and read by the owner's
         * paint.
         */
        protected boolean continued;
        private final PageableBoxView2 owner;
        
        public PageableRow(final Element element) {
            super(element);
            this.splitBefore = false;
            this.breakAfter = false;
            this.continued = false;
            this.owner = PageableBoxView2.this;
        }
        
        public void setBreakAfter(final boolean breakAfter) {
            this.breakAfter = breakAfter;
        }
        
        public boolean isBreakAfter() {
            return this.breakAfter;
        }
        
        /**
         * The row's rectangle is moved down and shortened by breakRowOffset, and the owner's break
         * row is painted in the top band of that height.
         */
        public void paint(final Graphics g, final Shape allocation) {
            if (this.splitBefore && !this.breakAfter) {
                final int breakOffset = ((PageableBoxView2)this.getParent()).breakRowOffset;
                final Rectangle rect = allocation.getBounds();
                rect.y += breakOffset;
                rect.height -= breakOffset;
                super.paint(g, rect);
                final Rectangle parentRect = allocation.getBounds();
                parentRect.height = breakOffset;
                ((PageableBoxView2)this.getParent()).breakRow.paint(g, parentRect);
            }
            else {
                super.paint(g, allocation);
            }
        }
        
        /**
         * Split rows report positions breakRowOffset lower, matching paint.
         */
        public Shape modelToView(final int pos, final Shape a, final Position.Bias b) throws BadLocationException {
            final Rectangle rectangle = super.modelToView(pos, a, b).getBounds();
            if (this.splitBefore) {
                rectangle.y += this.owner.breakRowOffset;
            }
            return rectangle;
        }
        
        public int viewToModel(final float x, final float y, final Shape a, final Position.Bias[] bias) {
            // Removes the same shift before hit-testing so points map to the content as painted.
            return super.viewToModel(x, this.splitBefore ? (y - this.owner.breakRowOffset) : y, a, bias);
        }
        
        public void setPageOffset(final int offset) {
            this.rowOffset = offset;
        }
        
        public int getRowOffset() {
            return this.rowOffset;
        }
        
        public void layoutChanged(final int axis) {
            super.layoutChanged(axis);
        }
        
        protected PageFormat getPageFormat() {
            if (PageableBoxView2.viewFactoryOf(this.owner) instanceof PageFormatProvider) {
                return ((PageFormatProvider)PageableBoxView2.viewFactoryOf(this.owner)).getPageFormat();
            }
            return null;
        }
        
        /**
         * Places children side by side using widths read by index from the owner's spanValues,
         * which needs an entry for each child, and shrinks them when their total exceeds
         * targetSpan.
         */
        protected void layoutMajorAxis(final int targetSpan, final int axis, final int[] offsets, final int[] spans) {
            long total = 0L;
            final int count = this.getViewCount();
            for (int i = 0; i < count; ++i) {
                this.getView(i);
                spans[i] = ((PrintBoxView)this.owner).spanValues[i];
                total += spans[i];
            }
            final long diff = targetSpan - total;
            float diffLeft = 0.0f;
            int[] desiredDiff = null;
            // Each PageableCell's shrinkable amount is its span minus its break span for an equal
            // share targetSpan / count, and the overflow is spread over the cells in proportion to
            // those amounts.
            if (diff < 0L) {
                long desiredSum = 0L;
                desiredDiff = new int[count];
                for (int j = 0; j < count; ++j) {
                    final View cV = this.getView(j);
                    if (cV instanceof PageableCell) {
                        int desiredSpan;
                        if (diff < 0L) {
                            desiredSpan = (int)((PageableCell)cV).getBreakSpan(axis, targetSpan / count);
                            desiredDiff[j] = spans[j] - desiredSpan;
                        }
                        else {
                            desiredSpan = (int)cV.getMaximumSpan(axis);
                            desiredDiff[j] = desiredSpan - spans[j];
                        }
                        desiredSum += desiredSpan;
                    }
                }
                // diffLeft is the overflow divided by the total shrinkable amount, clamped to [-1,
                // 1]; a zero delta gives negative infinity, which the clamp turns into -1.
                // Example: a target of 300, spans of 150, 150 and 100, and break spans of 100 each
                // give amounts of 50, 50 and 0, a delta of 100 and a diffLeft of -1, so the spans
                // become 100, 100 and 100.
                final long desiredDelta = Math.abs(desiredSum - total);
                diffLeft = (float)diff;
                diffLeft /= desiredDelta;
                diffLeft = Math.min(diffLeft, 1.0f);
                diffLeft = Math.max(diffLeft, -1.0f);
            }
            int offset = 0;
            for (int k = 0; k < count; ++k) {
                offsets[k] = offset;
                if (diff < 0L) {
                    final float adjust = diffLeft * desiredDiff[k];
                    spans[k] += Math.round(adjust);
                }
                // Offsets are summed in long and stop at Integer.MAX_VALUE instead of wrapping.
                offset = (int)Math.min((long)offset + spans[k], Integer.MAX_VALUE);
            }
        }
        
        protected void layoutMinorAxis(final int targetSpan, final int axis, final int[] offsets, final int[] spans) {
            super.layoutMinorAxis(targetSpan, axis, offsets, spans);
            final int count = this.getViewCount();
            // The owner's shift is reset here, so this row's adjustments start from 0, and the
            // owner's next major-axis pass reads the result as its previous shift.
            PageableBoxView2.setPageShiftOf(this.owner, 0);
            final PageFormat pf = this.getPageFormat();
            final int page = (int)(this.getRowOffset() / pf.getImageableHeight() + 1.0);
            // pageINTG is the height of the band, getHeight minus getImageableHeight.
            final int pageINTG = (int)(pf.getHeight() - pf.getImageableHeight());
            final int breakDist = (int)(pf.getHeight() - pf.getImageableHeight()) * (page - 1);
            int offset = 0;
            for (int i = 0; i < count; ++i) {
                final int page2 = (int)(this.getRowOffset() / pf.getImageableHeight() + 1.0);
                final int breakDist2 = (int)(pf.getHeight() - pf.getImageableHeight()) * (page2 - 1);
                final View v = this.getView(i);
                // Asks Paginated children to redo their vertical layout for their new page offset.
                if (v instanceof Paginated) {
                    ((Paginated)v).layoutChanged(Y_AXIS);
                }
                final int rowOffset = PageableBoxView2.getPageShiftOf(this.owner) + this.getRowOffset() + offset;
                if (v instanceof Paginated) {
                    final Paginated pv = (Paginated)v;
                    // Each child's offset is the owner's current shift, and a Paginated child also
                    // receives its absolute page offset.
                    offsets[i] = PageableBoxView2.getPageShiftOf(this.owner) + offset;
                    pv.setPageOffset(this.getRowOffset() + offsets[i]);
                }
                else {
                    // a child crossing the page end pushes the rest of the row down
                    final int sp = PageableBoxView2.getPageShiftOf(this.owner) + this.getRowOffset() + offset;
                    final int ep = sp + spans[i];
                    // The page end is page2 imageable heights plus page2 bands. Example: with
                    // 800-high pages, 720 imageable and a rowOffset of 1500, page2 is 3 and the
                    // end is 2400; a child of 1000 ends at 2500, so the shift grows by 900 and
                    // that child and the later ones get offset 900.
                    final int maxPageEnd = page2 * (int)pf.getImageableHeight() + pageINTG * page2;
                    if (ep > maxPageEnd) {
                        PageableBoxView2.addPageShiftOf(this.owner, maxPageEnd - sp);
                    }
                    offsets[i] = PageableBoxView2.getPageShiftOf(this.owner) + offset;
                }
            }
        }
        
        /**
         * A row also answers false to both Splittable queries.
         */
        public boolean allowsSplit() {
            return false;
        }
        
        public boolean allowsBreak() {
            return false;
        }
    }
}
