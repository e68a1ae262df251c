package lorvarix.filter.email.pageable;

import java.lang.reflect.Field;

import javax.swing.SizeRequirements;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import app.filter.email.FitToPageView;
import valritor.logging.jiLogManager;

/**
 * An extension to <code>javax.swing.text.BoxView</code> that reaches the
 * private layout state of <code>BoxView</code> through reflection so that the
 * layout can be customized for paged output.
 */
public class PageableBoxView extends BoxView {

    /** Cached <code>BoxView</code> class */
    private static final Class boxViewClass = loadClass("javax.swing.text.BoxView");

    /** Local cache of axis to be used during layout. */
    private int axis;

    /** Reflective handle to <code>BoxView.majorSpan</code> */
    private static Field majorSpanField;

    /** Reflective handle to <code>BoxView.minorSpan</code> */
    private static Field minorSpanField;

    /** Reflective handle to <code>BoxView.majorAllocValid</code> */
    private static Field majorAllocValidField;

    /** Reflective handle to <code>BoxView.minorAllocValid</code> */
    private static Field minorAllocValidField;

    /** Reflective handle to <code>BoxView.majorReqValid</code> */
    private static Field majorReqValidField;

    /** Reflective handle to <code>BoxView.minorReqValid</code> */
    private static Field minorReqValidField;

    /** Reflective handle to <code>BoxView.majorRequest</code> */
    private static Field majorRequestField;

    /** Reflective handle to <code>BoxView.minorRequest</code> */
    private static Field minorRequestField;

    /** Reflective handle to <code>BoxView.majorOffsets</code> */
    private static Field majorOffsetsField;

    /** Reflective handle to <code>BoxView.minorOffsets</code> */
    private static Field minorOffsetsField;

    /** Reflective handle to <code>BoxView.majorSpans</code> */
    private static Field majorSpansField;

    /** Reflective handle to <code>BoxView.minorSpans</code> */
    private static Field minorSpansField;

    static {
        // Runs once when the class loads. The names must match the private fields of the running
        // JDK's BoxView. If any lookup throws, the error is logged and that handle and every
        // handle after it stay null.
        try {
            majorSpanField = boxViewClass.getDeclaredField("majorSpan");
            majorSpanField.setAccessible(true);

            minorSpanField = boxViewClass.getDeclaredField("minorSpan");
            minorSpanField.setAccessible(true);

            majorAllocValidField =
                    boxViewClass.getDeclaredField("majorAllocValid");
            majorAllocValidField.setAccessible(true);

            minorAllocValidField =
                    boxViewClass.getDeclaredField("minorAllocValid");
            minorAllocValidField.setAccessible(true);

            minorReqValidField = boxViewClass.getDeclaredField("minorReqValid");
            minorReqValidField.setAccessible(true);

            majorReqValidField = boxViewClass.getDeclaredField("majorReqValid");
            majorReqValidField.setAccessible(true);

            minorRequestField = boxViewClass.getDeclaredField("minorRequest");
            minorRequestField.setAccessible(true);

            majorRequestField = boxViewClass.getDeclaredField("majorRequest");
            majorRequestField.setAccessible(true);

            majorOffsetsField = boxViewClass.getDeclaredField("majorOffsets");
            majorOffsetsField.setAccessible(true);

            minorOffsetsField = boxViewClass.getDeclaredField("minorOffsets");
            minorOffsetsField.setAccessible(true);

            majorSpansField = boxViewClass.getDeclaredField("majorSpans");
            majorSpansField.setAccessible(true);

            minorSpansField = boxViewClass.getDeclaredField("minorSpans");
            minorSpansField.setAccessible(true);
        }
        catch (final Throwable ex) {
            jiLogManager.handleException("", ex);
        }
    }

    /**
     * The axis is cached locally because layoutAxis and updateChildSizes compare against it.
     * setAxis keeps this copy in step with the superclass.
     */
    public PageableBoxView(Element e, int axis) {
        super(e, axis);
        this.axis = axis;
    }

    /**
     * Method override.
     * 
     * @param axis The new axis.
     */
    public void setAxis(int axis) {
        // The superclass is updated first, then the local copy, so both always hold the same axis
        // after this call.
        super.setAxis(axis);
        this.axis = axis;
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
     * Method override. Lays out both axes through <code>layoutAxis</code>.
     * 
     * @param width The width of the view.
     * @param height The height of the view.
     */
    protected void layout(int width, int height) {
        // X (0) is always laid out before Y (1), whichever is the major axis. layoutAxis decides
        // major versus minor by comparing each call with the cached axis.
        layoutAxis(X_AXIS, width);
        layoutAxis(Y_AXIS, height);
    }

    /**
     * Method override.
     * 
     * @param height Whether the height has changed.
     * @param width Whether the width has changed.
     */
    public void preferenceChanged(View v, boolean height, boolean width) {
        super.preferenceChanged(v, height, width);
    }

    /**
     * Method override.
     * 
     * @param offset The beginning index of the views to replace.
     * @param length The number of views to replace.
     * @param views The views to replace the specified views with.
     */
    public void replace(int offset, int length, View[] views) {
        super.replace(offset, length, views);
    }

    /**
     * Lays out the children along one axis, using the reflected layout state
     * of <code>BoxView</code>.
     * 
     * @param axis The axis to lay out along; either <code>View.X_AXIS</code>
     *            or <code>View.Y_AXIS</code>.
     * @param targetSpanF The total span given to the view, which
     *            would be used to layout the children.
     */
    protected void layoutAxis(int axis, float targetSpanF) {
        int targetSpan = 0;
        // Read before the branch, but only the major path uses it.
        int span = getMajorSpan();

        if (axis == this.axis) {
            // The fractional part of the target is dropped before comparing, so 612.7 is treated
            // as 612.
            boolean spanChanged = (span != (int) targetSpanF);

            boolean valid = isMajorAllocValid();
            if (spanChanged) {
                valid = false;
                setMajorAllocValid(false);
            }
            // Layout is redone only when the allocation was invalid or the span changed; otherwise
            // the stored offsets and spans are kept.
            if (!valid) {
                targetSpan = (int) targetSpanF;

                // Rows must not be wider than the imageable width of the page.
                if (targetSpan > 0 && this instanceof PageableBoxView2.PageableRow) {
                    PageFormatProvider vf = (PageFormatProvider)resolveViewFactory();
                    if (vf != null) {
                        int imageableWidth = (int) vf.getPageFormat().getImageableWidth();
                        if (targetSpan > imageableWidth)
                            targetSpan = imageableWidth;
                    }
                }

                // Requirements must be valid before the children are laid out, because the layout
                // methods read the children's spans.
                ensureRequirements(this.axis);
                // These getters return new arrays built from the fields. The results therefore
                // only reach BoxView through the setters below.
                int[] offsets = getMajorOffsets();
                int[] spans = getMajorSpans();
                layoutMajorAxis(targetSpan, axis, offsets, spans);
                // The stored span is the clamped value. A clamped row is therefore compared
                // against a different number on the next call and is laid out again every time.
                setMajorSpan(targetSpan);
                setMajorOffsets(offsets);
                setMajorSpans(spans);
                // The allocation is marked valid before the children are resized with the new
                // arrays.
                setMajorAllocValid(true);
                updateChildSizes();
            }
        } else {
            // Minor axis path. It follows the same steps but has no page clamp.
            boolean spanChanged = ((int) targetSpanF != getMinorSpan());
            if (spanChanged)
                setMinorAllocValid(false);
            if (!isMinorAllocValid()) {
                targetSpan = (int) targetSpanF;
                ensureRequirements(axis);
                int[] offsets = getMinorOffsets();
                int[] spans = getMinorSpans();

                layoutMinorAxis(targetSpan, axis, offsets, spans);
                setMinorSpan(targetSpan);
                setMinorOffsets(offsets);
                setMinorSpans(spans);
                setMinorAllocValid(true);
                updateChildSizes();
            }
        }
    }

    /**
     * Makes sure the size requirements along the given axis are calculated.
     * 
     * @param axis The axis to check requirements for; either
     *            <code>View.X_AXIS</code> or <code>View.Y_AXIS</code>
     */
    void ensureRequirements(int axis) {
        // Any axis other than X or Y is rejected before the private flags are touched.
        if (axis != View.X_AXIS && axis != View.Y_AXIS)
            throw new IllegalArgumentException("Invalid axis: " + axis);
        if (axis == this.axis) {
            if (!isMajorReqValid()) {
                SizeRequirements majorRequest = getMajorRequest();
                // The calculation may return a new object instead of filling the one passed in.
                // The result is stored back so BoxView's field refers to the current requirements.
                majorRequest = calculateMajorAxisRequirements(axis, majorRequest);
                setMajorRequest(majorRequest);
                setMajorReqValid(true);
            }
        } else {
            if (!isMinorReqValid()) {
                SizeRequirements minorRequest = getMinorRequest();
                minorRequest = calculateMinorAxisRequirements(axis, minorRequest);
                setMinorRequest(minorRequest);
                setMinorReqValid(true);
            }
        }
    }

    /**
     * Sets the size of each child view from the allocated major and minor
     * spans.
     */
    protected void updateChildSizes() {
        // Both arrays must hold at least one entry per child, or the loops below throw
        // ArrayIndexOutOfBoundsException.
        int n = getViewCount();
        int[] minorSpans = getMinorSpans();
        int[] majorSpans = getMajorSpans();

        // With X as the major axis, width is the major span and height the minor span. With Y as
        // the major axis, the two are swapped.
        if (axis == View.X_AXIS) {
            for (int i = 0; i < n; i++) {
                View v = getView(i);
                v.setSize(majorSpans[i], minorSpans[i]);
            }
        }
        else {
            for (int i = 0; i < n; i++) {
                View v = getView(i);
                v.setSize(minorSpans[i], majorSpans[i]);
            }
        }

        // The same values are written back to the BoxView fields.
        setMajorSpans(majorSpans);
        setMinorSpans(minorSpans);
    }

    /**
     * Method override. Limits the resulting offsets to
     * <code>Integer.MAX_VALUE</code> and reports scale changes to
     * <code>ScaleListener</code> children.
     * 
     * @param targetSpan The total span given to the view, which
     *            would be used to layout the children.
     * @param axis The axis to lay out along; either <code>View.X_AXIS</code>
     *            or <code>View.Y_AXIS</code>.
     * @param offsets The offsets from the origin of the view for each
     *            of the child views; this is a return value and is filled in by
     *            this method.
     * @param spans The span of each child view; this is a return value
     *            and is filled in by this method.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        // Summed as long so that many large preferred spans cannot overflow.
        long totalPref = 0;
        int count = getViewCount();
        for (int i = 0; i < count; i++) {
            View v = getView(i);
            spans[i] = (int) v.getPreferredSpan(axis);
            totalPref += spans[i];
        }

        // A negative difference means the children must shrink, a positive one that they must
        // stretch.
        long diff = targetSpan - totalPref;
        int[] diffs = null;
        float weightedDiff = 0;
        if (diff != 0) {

            long totalDiffs = 0;

            // make a table of adjustments that will be applied to each span
            // in order to shrink/stretch to the target span.
            diffs = new int[count];
            if (diff < 0) {
                // shrink to fit
                for (int i = 0; i < count; i++) {
                    View v = getView(i);
                    int min = (int) v.getMinimumSpan(axis);
                    // diffs holds each child's room to shrink, while totalDiffs sums the minimums.
                    // |totalDiffs - totalPref| is therefore the total room. Example: preferred 100
                    // and 200, minimum 50 and 150, target 250. Room is 100 and diff is -50, so the
                    // weight is -0.5 and the spans become 75 and 175.
                    diffs[i] = spans[i] - min;
                    totalDiffs += min;
                }
            } else {
                // stretch to fit
                for (int i = 0; i < count; i++) {
                    View v = getView(i);
                    int max = (int) v.getMaximumSpan(axis);
                    // Room to stretch is maximum minus preferred, and totalDiffs sums the
                    // maximums.
                    diffs[i] = max - spans[i];
                    totalDiffs += max;
                }
            }

            // determine the adjustment represented by the need to shrink
            // or stretch, and apply the corrections.
            weightedDiff = ((float) diff) / (Math.abs(totalDiffs - totalPref));
            // Clamping to [-1, 1] keeps every child between its minimum and its maximum.
            weightedDiff = Math.max(Math.min(weightedDiff, 1.0f), -1.0f);
        }

        long offs = 0;
        for (int i = 0; i < count; i++) {
            offsets[i] = (int) offs;
            if (diff != 0) {
                float adj = weightedDiff * diffs[i];
                int pref = spans[i];
                // Each child is rounded on its own, so the summed spans can miss the target by a
                // few units.
                spans[i] += Math.round(adj);

                // Scale the view if it changed size
                View view = getView(i);
                // Only children with room to change on this axis are told of a new scale.
                if (view instanceof ScaleListener && diffs[i] != 0 && pref != 0) {
                    double scale = ((double) spans[i] / pref);
                    ((ScaleListener) view).scaleChanged(scale);
                }
            }
            // The offset is held at Integer.MAX_VALUE, so the int cast when the next offset is
            // stored can never wrap negative.
            offs = Math.min(offs + spans[i], Integer.MAX_VALUE);
        }
    }

    /**
     * Method override. Reports scale changes to <code>ScaleListener</code>
     * children.
     * 
     * @param targetSpan The total span given to the view, which
     *            would be used to layout the children.
     * @param axis The axis to lay out along; either <code>View.X_AXIS</code>
     *            or <code>View.Y_AXIS</code>.
     * @param offsets The offsets from the origin of the view for each
     *            of the child views; this is a return value and is filled in by
     *            this method.
     * @param spans The span of each child view; this is a return value
     *            and is filled in by this method.
     */
    protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        int count = getViewCount();
        for (int i = 0; i < count; i++) {
            View v = getView(i);
            int max = (int) v.getMaximumSpan(axis);
            // A child whose maximum is below the target is placed by its alignment. Target 500,
            // maximum 300 and alignment 0.5 give offset 100 and span 300.
            if (max < targetSpan) {

                // can't make the child this wide, align it
                float align = v.getAlignment(axis);
                offsets[i] = (int) ((targetSpan - max) * align);
                spans[i] = max;
            } else {

                // make it the target width, or as small as it can get.
                int min = (int) v.getMinimumSpan(axis);
                offsets[i] = 0;

                // The span is never below the child's minimum. A minimum larger than the target
                // makes the child overflow the view.
                spans[i] = Math.max(min, targetSpan);

                // Scale the view if it changed size
                if (spans[i] != max) {
                    View view = v;
                    if (view instanceof ScaleListener) {
                        double scale = ((double) spans[i] / max);
                        ((ScaleListener) view).scaleChanged(scale);
                    }
                }
            }
        }
    }

    /**
     * Method override. Reports scale changes to <code>ScaleListener</code>
     * children.
     * 
     * @param targetSpan The total span given to the view, which
     *            would be used to layout the children.
     * @param axis The axis to lay out along; either <code>View.X_AXIS</code>
     *            or <code>View.Y_AXIS</code>.
     * @param offsets The offsets from the origin of the view for each
     *            of the child views; this is a return value and is filled in by
     *            this method.
     * @param spans The span of each child view; this is a return value
     *            and is filled in by this method.
     */
    protected void baselineLayout(int targetSpan, int axis, int[] offsets, int[] spans) {
        // The target is split by this view's alignment into space above and below the baseline.
        // For example, 100 at 0.75 gives 75 above and 25 below.
        int totalAbove = (int) (targetSpan * getAlignment(axis));
        int totalBelow = targetSpan - totalAbove;

        int count = getViewCount();
        for (int i = 0; i < count; i++) {
            View v = getView(i);
            float vspan;
            float align = v.getAlignment(axis);
            if (v.getResizeWeight(axis) > 0) {

                // can adjust the baseline alignment...
                float min, max;
                min = v.getMinimumSpan(axis);
                max = v.getMaximumSpan(axis);
                // Alignments of 0 and 1 are handled apart from the general case so the divisions
                // by align and by 1 - align never divide by zero.
                if (align == 0f) {
                    vspan = Math.max(Math.min(max, totalBelow), min);
                } else if (align == 1f) {
                    vspan = Math.max(Math.min(max, totalAbove), min);
                } else {
                    float above = totalAbove / align;
                    float below = totalBelow / (1f - align);
                    vspan = Math.max(Math.min(max, Math.min(above, below)), min);
                }

                // Scale the view if it changed size
                if (vspan != 0 && max > vspan) {
                    View view = v;
                    if (view instanceof ScaleListener) {
                        double scale = ((double) vspan / max);
                        ((ScaleListener) view).scaleChanged(scale);
                    }
                }

            } else {

                // can't adjust the span of the view, use the preferred span.
                vspan = v.getPreferredSpan(axis);
            }
            // Each child's alignment point is placed on the shared baseline at totalAbove.
            offsets[i] = totalAbove - (int) (vspan * align);
            spans[i] = (int) vspan;
        }
    }

    /**
     * Method override. Spans of <code>FitToPageView</code> children are
     * limited to the imageable size of the page.
     * 
     * @param axis The axis to lay out along; either <code>View.X_AXIS</code>
     *            or <code>View.Y_AXIS</code>.
     * @param r The <code>SizeRequirements</code> object to use in the
     *            calculation.
     */
    protected SizeRequirements baselineRequirements(int axis, SizeRequirements r) {
        // Unlike layoutAxis, there is no null check here. The view factory must be a PageFormatProvider
        // with a page format, or this throws.
        int pageSize = 0;
        if (axis == View.X_AXIS) {
            pageSize = (int) ((PageFormatProvider) resolveViewFactory()).getPageFormat().getImageableWidth();
        }
        else {
            pageSize = (int) ((PageFormatProvider) resolveViewFactory()).getPageFormat().getImageableHeight();
        }

        SizeRequirements totalAbove = new SizeRequirements();
        SizeRequirements totalBelow = new SizeRequirements();

        if (r == null) {
            r = new SizeRequirements();
        }
        // Stays 0.5 when the total preferred span is 0.
        r.alignment = 0.5f;

        int n = getViewCount();
        for (int i = 0; i < n; i++) {
            View v = getView(i);

            float alignment = v.getAlignment(axis);
            float size = v.getPreferredSpan(axis);
            float prefSize = size;

            // Views that must fit the page are limited to the page size.
            if (size != 0 && size > pageSize && pageSize > 0 && v instanceof FitToPageView) {
                size = pageSize;
                prefSize = size;
            }

            int leftLead = (int)(alignment * size);
            int leftTrail = (int)(size - leftLead);

            totalAbove.preferred = Math.max(leftLead, totalAbove.preferred);
            totalBelow.preferred = Math.max(leftTrail, totalBelow.preferred);

            if (v.getResizeWeight(axis) > 0) {
                size = v.getMaximumSpan(axis);
                if (size != 0 && size > pageSize && pageSize > 0 && v instanceof FitToPageView) {
                    size = pageSize;
                }
                leftLead = (int) (alignment * size);
                leftTrail = (int) (size - leftLead);
                totalAbove.maximum = Math.max(leftLead, totalAbove.maximum);
                totalBelow.maximum = Math.max(leftTrail, totalBelow.maximum);

                size = v.getMinimumSpan(axis);
                // The minimum is replaced by the preferred span, which is already page-limited,
                // when it exceeds the page for any view, or for every FitToPageView with a nonzero
                // preferred span.
                if ((size != 0 && size > pageSize && pageSize > 0)
                        || (prefSize != 0 && v instanceof FitToPageView)) {
                    size = prefSize;
                }
                leftLead = (int) (alignment * size);
                leftTrail = (int) (size - leftLead);
                totalAbove.minimum = Math.max(leftLead, totalAbove.minimum);
                totalBelow.minimum = Math.max(leftTrail, totalBelow.minimum);

            }
            else {
                // a non-resizable side is fairly easy.
                totalAbove.minimum = Math.max(leftLead, totalAbove.minimum);
                totalBelow.minimum = Math.max(leftTrail, totalBelow.minimum);
                totalAbove.maximum = Math.max(leftLead, totalAbove.maximum);
                totalBelow.maximum = Math.max(leftTrail, totalBelow.maximum);
            }
        }

        // Summed as long and clamped so the int cannot overflow.
        r.preferred = (int) Math.min(((long) totalAbove.preferred + (long) totalBelow.preferred),
                Integer.MAX_VALUE);

        if (r.preferred > 0) {
            r.alignment = ((float) totalAbove.preferred) / r.preferred;
        }

        // Alignments of 0 and 1 avoid the divisions in the general case below.
        if (r.alignment == 0f) {
            r.minimum = totalBelow.minimum;
            r.maximum = totalBelow.maximum;
        }
        else if (r.alignment == 1f) {
            r.minimum = totalAbove.minimum;
            r.maximum = totalAbove.maximum;
        }
        else {
            // Example: minimum 30 above and 50 below at alignment 0.4 gives 75 and 83. The larger
            // value, 83, is needed to fit both sides.
            int minUp = Math.round(totalAbove.minimum / r.alignment);
            int minDown = Math.round(totalBelow.minimum / (1 - r.alignment));
            r.minimum = Math.max(minUp, minDown);

            int maxUp = Math.round(totalAbove.maximum / r.alignment);
            int maxDown = Math.round(totalBelow.maximum / (1 - r.alignment));
            // For the maximum the smaller value is used, so neither side exceeds its limit.
            r.maximum = Math.min(maxUp, maxDown);

        }

        return r;
    }

    /**
     * Returns the <code>ViewFactory</code> to which this view belongs.
     * 
     * @return The resolved <code>ViewFactory</code>.
     */
    private ViewFactory resolveViewFactory() {
        return PageBreakUtil.getViewFactoryOf(this);
    }

    /**
     * Gets the value of an integer field in this instance.
     * 
     * @param span The accessible field to get the value of.
     * @return The value of the field in this instance.
     */
    public int getIntField(Field span) {
        // The field must hold an int, since the value is unboxed through Integer.
        return ((Integer) ReflectionUtil.getFieldValue(this, span)).intValue();
    }

    /**
     * Sets the value of an integer field in this instance.
     * 
     * @param span The accessible field to set the value of.
     * @param value The new value of the field.
     */
    public void setIntField(Field span, int value) {
        ReflectionUtil.setFieldValue(this, span, new Integer(value));
    }

    /**
     * Returns the value of a boolean field in this instance.
     * 
     * @param field The accessible field to get the value of.
     * @return The value of the field in this instance.
     */
    public boolean getBooleanField(Field field) {
        return ((Boolean) ReflectionUtil.getFieldValue(this, field)).booleanValue();
    }

    /**
     * Sets the value of a boolean field in this instance.
     * 
     * @param field The accessible field to set the value of.
     * @param value The new value of the field.
     */
    public void setBooleanField(Field field, boolean value) {
        ReflectionUtil.setFieldValue(this, field, new Boolean(value));
    }

    /**
     * Returns the value of a field in this instance that references a primitive
     * integer array.
     */
    private int[] getIntArrayField(Field field) {
        // The returned array is a new copy. Changes to it only reach the view through
        // setIntArrayField.
        Object[] values = ReflectionUtil.getFieldArray(this, field);
        int[] copy = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            copy[i] = ((Integer) values[i]).intValue();
        }

        return copy;
    }

    /**
     * Sets the value of a field in this instance that references a primitive
     * integer array.
     */
    private void setIntArrayField(Field field, int[] ints) {
        ReflectionUtil.setFieldQuietly(this, field, ints);
    }

    /**
     * Sets the major axis span value.
     * 
     * @param span The total span of the view along the major axis.
     */
    private void setMajorSpan(int span) {
        setIntField(majorSpanField, span);
    }

    /**
     * Returns the major axis span value.
     * 
     * @return The total span of the view along the major axis.
     */
    private int getMajorSpan() {
        return getIntField(majorSpanField);
    }

    /**
     * Sets whether the major axis allocation is valid.
     * 
     * @param valid The new value of the major axis allocation flag.
     */
    private void setMajorAllocValid(boolean valid) {
        setBooleanField(majorAllocValidField, valid);
    }

    /**
     * Sets the minor axis span value.
     * 
     * @param span The total span of the view along the minor axis.
     */
    private void setMinorSpan(int span) {
        setIntField(minorSpanField, span);
    }

    /**
     * Returns the minor axis span value.
     * 
     * @return The total span of the view along the minor axis.
     */
    private int getMinorSpan() {
        return getIntField(minorSpanField);
    }

    /**
     * Sets whether the minor axis allocation is valid.
     * 
     * @param valid The new value of the minor axis allocation flag.
     */
    private void setMinorAllocValid(boolean valid) {
        setBooleanField(minorAllocValidField, valid);
    }

    /**
     * Sets whether the minor axis requirements are valid.
     * 
     * @param valid The new value of the minor axis requirements flag.
     */
    private void setMinorReqValid(boolean valid) {
        setBooleanField(minorReqValidField, valid);
    }

    /**
     * Sets whether the major axis requirements are valid.
     * 
     * @param valid The new value of the major axis requirements flag.
     */
    private void setMajorReqValid(boolean valid) {
        setBooleanField(majorReqValidField, valid);
    }

    /**
     * Sets the array of major axis offsets allocated for the view.
     * 
     * @param offsets An array of major axis offsets.
     */
    private void setMajorOffsets(int[] offsets) {
        setIntArrayField(majorOffsetsField, offsets);
    }

    /**
     * Returns the array of major axis offsets allocated for the view.
     * 
     * @return An array of major axis offsets.
     */
    private int[] getMajorOffsets() {
        return getIntArrayField(majorOffsetsField);
    }

    /**
     * Returns the array of major axis spans allocated for the view.
     * 
     * @return An array of major axis spans.
     */
    private int[] getMajorSpans() {
        return getIntArrayField(majorSpansField);
    }

    /**
     * Sets the array of major axis spans allocated for the view.
     * 
     * @param spans An array of major axis spans.
     */
    private void setMajorSpans(int[] spans) {
        setIntArrayField(majorSpansField, spans);
    }

    /**
     * Returns the array of minor axis offsets allocated for the view.
     * 
     * @return An array of minor axis offsets.
     */
    private int[] getMinorOffsets() {
        return getIntArrayField(minorOffsetsField);
    }

    /**
     * Sets the array of minor axis offsets allocated for the view.
     * 
     * @param offsets An array of minor axis offsets.
     */
    private void setMinorOffsets(int[] offsets) {
        setIntArrayField(minorOffsetsField, offsets);
    }

    /**
     * Returns the array of minor axis spans allocated for the view.
     * 
     * @return An array of minor axis spans.
     */
    private int[] getMinorSpans() {
        return getIntArrayField(minorSpansField);
    }

    /**
     * Sets the array of minor axis spans allocated for the view.
     * 
     * @param spans An array of minor axis spans.
     */
    private void setMinorSpans(int[] spans) {
        setIntArrayField(minorSpansField, spans);
    }

    /**
     * Gets the value of a field in this instance that references a
     * javax.swing.SizeRequirements object.
     */
    private SizeRequirements getSizeRequirementsField(Field field) {
        return (SizeRequirements) ReflectionUtil.getFieldValue(this, field);
    }

    /**
     * Sets the value of the specified field in this instance to hold
     * the given object.
     */
    private void setObjectField(Field field, Object value) {
        ReflectionUtil.setFieldValue(this, field, value);
    }

    /**
     * Sets the SizeRequirements of this view along the minor axis.
     * 
     * @param r The new SizeRequirements instance.
     */
    private void setMinorRequest(SizeRequirements r) {
        setObjectField(minorRequestField, r);
    }

    /**
     * Returns the SizeRequirements of this view along the minor axis.
     * 
     * @return A SizeRequirements object.
     */
    private SizeRequirements getMinorRequest() {
        return getSizeRequirementsField(minorRequestField);
    }

    /**
     * Returns the SizeRequirements of this view along the major axis.
     * 
     * @return A SizeRequirements object.
     */
    private SizeRequirements getMajorRequest() {
        return getSizeRequirementsField(majorRequestField);
    }

    /**
     * Sets the SizeRequirements of this view along the major axis.
     * 
     * @param r The new SizeRequirements instance.
     */
    private void setMajorRequest(SizeRequirements r) {
        setObjectField(majorRequestField, r);
    }

    /**
     * Returns whether this view's major axis requirements are valid.
     */
    protected boolean isMajorReqValid() {
        return getBooleanField(majorReqValidField);
    }

    /**
     * Returns whether this view's minor axis requirements are valid.
     */
    protected boolean isMinorReqValid() {
        return getBooleanField(minorReqValidField);
    }

    /**
     * Returns whether the major axis allocation is valid.
     * 
     * @return Whether this view's major axis allocation is valid.
     */
    protected boolean isMajorAllocValid() {
        return getBooleanField(majorAllocValidField);
    }

    /**
     * Returns whether the minor axis allocation is valid.
     * 
     * @return Whether this view's minor axis allocation is valid.
     */
    protected boolean isMinorAllocValid() {
        return getBooleanField(minorAllocValidField);
    }

    /**
     * Loads the <code>Class</code> for a specified string name.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // A missing class becomes an Error with the cause attached. Here that makes class
            // initialization fail.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
