package app.annotate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import app.awt.DimensionRef;
import app.awt.ElementIterator;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.NamedThread;
import app.awt.PolygonExt;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.document.DocumentView;
import app.graphic.GraphicsContext;
import app.image.ImageView2;
import app.image.PageImage;
import ji.render.RenderContext;
import app.util.AppUtil;
import app.util.ArrayUtil;
import app.util.Config;
import app.util.Platform;
import ji.v1event.ActivationListener;
import ji.v1event.ChangeEvent;
import ji.v1event.Event;
import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

public class AnnotationEditor {
    private boolean dirty2 = false;
    private String text = null;
    private double zoomFactor;
    private int rotation2;
    private int viewHeight;
    private LongRectangle dialogFrame;
    private LongRectangle bottomPanel;
    static int instanceCount = 0;
    private DimensionRef activeItem = null;
    private PageImage activeShape = null;
    private static int handleSize2 = 10;
    private ImageView2 annotationImage = null;
    private static int retryLimit = 3;
    private LongRectangle buttonArea = null;
    private double rotation = 0;
    private int dragStartX = 0;
    private int anchorX = 0;
    private int anchorY = 0;
    private int gridCount = 0;
    private int columnCount = 0;
    private int deltaX = 0;
    private long anchorX3 = 0;
    private long anchorY2 = 0;
    private boolean autoAdjust = false;
    private boolean enabled = true;
    private int itemCount = 0;
    private NamedThread labelThread = null;
    private ArrayUtil flagSet = new ArrayUtil(true, true);
    private boolean painting = false;
    private boolean active2 = false;
    private double savedZoomLevel = 0;
    private LongRectangle hoverArea = null;
    private boolean canEdit = false;
    private LongRectangle closeArea = null;
    private int alignIndex = 0;
    private String documentKey = null;
    private ItemList drawer = null;
    private int clickX = 0;
    private int clickY = 0;
    private boolean embedded = false;
    private int hotspotX = 0;
    private int endRow = 0;
    private LongPoint referencePoint;

    class DelayedEventTask
        implements Runnable {
    	ActivationListener eventTarget = null;
        int delayMs = 2000;
        private final AnnotationEditor owner;  

        public DelayedEventTask(ActivationListener eventTarget, int delayMs) {
        	owner = AnnotationEditor.this;
            this.eventTarget = eventTarget;
            this.delayMs = delayMs;
        }

        /**
         * Schedules first, then fires events 10 and 16 in that order before Config.reset. Any
         * failure silently stops the remaining steps.
         */
        public final void run() {
            try {
                StartupUtil.schedule(delayMs, 41, getDocumentKey(owner));
                eventTarget.onActivate(new Event(this, 10, ""));
                eventTarget.onActivate(new Event(this, 16, ""));
                Config.reset(null);
            }
            catch (Exception e) {
            }
            finally {
                // Runs even when a step throws, so the task never keeps the listener reachable
                // afterwards.
                eventTarget = null;
            }
        }
    }

    class ButtonListener implements ActionListener {
    	private final AnnotationEditor owner;
    	
        ButtonListener() {
        	owner = AnnotationEditor.this;
        }

        public void actionPerformed(ActionEvent event) {
            try {
                if (event.getSource().equals(getConfirmButton(owner))) {
                	commitAction(owner);
                }
                else if (event.getSource().equals(getCancelButton(owner))) {
                    owner.closeDialog();
                }
                else if (event.getSource().equals(getPreviousButton(owner))) {
                	// With isUseSelection, the text input carries the document's encoded save
                	// state; otherwise it is cleared before the pending text is applied.
                	if (isUseSelection(owner)) {
                        setTextInput(owner,getDocument(owner).encodeStateForSave());
                    }
                    else {
                        setTextInput(owner,null);
                    }
                    getAnnotation(owner).applyPendingText(getPendingText(owner),getDocument(owner));
                    applyAnnotation(owner,getAnnotation(owner),getDocument(owner));
                }
                else if (event.getSource().equals(getNextButton(owner))) {
                	// The pending action is set to the layer index before the dialog is dismissed.
                	getDocument(owner).setPendingAction(getAnnotation(owner).getLayerIndex());

                	dismissAction(owner);
                }
            }
            catch (Exception e2) {

            }
        }
    }

    class MouseHandler
        extends MouseAdapter {
    	private final AnnotationEditor owner;
    	
        MouseHandler() {
        	owner = AnnotationEditor.this;
        }

        public void mousePressed(MouseEvent event) {
            try {
                if (event.getSource().equals(getPreviousButton(owner)) ||
                    event.getSource().equals(getNextButton(owner))) {

                    setFocusedComponent(owner,(Component) event.getSource());
                }
            }
            catch (Exception e2) {
            }
            // Sits outside the try, so the mouse-down flag is set even when the focus lookup
            // throws.
            setMouseDown(owner, true);
        }

        public void mouseReleased(MouseEvent event) {
        	setMouseDown(owner, false);
        }
    }

    class KeyHandler
        extends KeyAdapter {
    	private final AnnotationEditor owner;
    	
        KeyHandler() {
        	owner = AnnotationEditor.this;
        }

        public void keyPressed(KeyEvent event) {
            try {
                if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    owner.closeDialog();
                }
                else if (event.getKeyCode() == KeyEvent.VK_ENTER &&
                         getConfirmButton(owner) != null) {
                    // Enter commits only when the confirm button is the source and closes the
                    // dialog from any other source. With no confirm button, Enter does nothing.
                    if (event.getSource().equals(getConfirmButton(owner))) {
                    	commitAction(owner);
                    }
                    else {
                        owner.closeDialog();
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }

    class FocusHandler
        extends FocusAdapter {
    	private final AnnotationEditor owner;
    	
        FocusHandler() {
        	owner = AnnotationEditor.this;
        }

        public void focusGained(FocusEvent focusEvent) {
            try {
                setFocusedComponent(owner,(Component) focusEvent.getSource());
            }
            catch (Exception e) {
            }
        }
    }

    class ItemChangeHandler
        implements ItemListener {
    	
    	private final AnnotationEditor owner;
    	
        ItemChangeHandler() {
        	owner = AnnotationEditor.this;
        }

        public void itemStateChanged(ItemEvent itemEvent) {
            try {
                try {
                    if (getHelper(owner) != null) {
                        getHelper(owner).setText("");
                    }
                }
                catch (Exception e) {
                }
                // Each clearing step has its own try, so a failure there does not skip the refresh
                // and apply below.
                try {
                    if (getChoice(owner) != null) {
                        // Toggling any of the show options empties the choice list; arrows count
                        // only when that option exists.
                        if (itemEvent.getSource().equals(getShowGrid(owner)) ||
                            itemEvent.getSource().equals(getShowBorders(owner)) ||
                            itemEvent.getSource().equals(getShowText(owner)) ||
                            itemEvent.getSource().equals(getShowNumbers(owner))) {
                        	getChoice(owner).removeAll();
                        }

                        if (getShowArrows(owner) != null) {
                            if (itemEvent.getSource().equals(getShowArrows(owner))) {
                            	getChoice(owner).removeAll();
                            }
                        }
                    }
                }
                catch (Exception e) {
                }

                refreshView(owner);
                getAnnotation(owner).setText(getText(owner));
                applyAnnotation(owner,getAnnotation(owner),getDocument(owner));

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class RefreshTask
        implements Runnable {
    	private final AnnotationEditor owner;
    	
        RefreshTask() {
        	owner = AnnotationEditor.this;

        }

        public void run() {
            try {
                getImageCache(owner).refresh(getImageCache(owner).getSlotCount(), false, AppUtil.refreshFlag);
            }
            catch (Exception e) {
            }
        }
    }

    public final Annotation findAnnotationAt(Annotation annotation, PageImage pageImage,
                                       int x, int y, AnnotationList annotationList, double zoomLevel,
                                       LongRectangle target, LongRectangle viewport, Graphics graphics,
                                       int rotation, int height, boolean includeOverlays, boolean includeOthers, int page,
                                       boolean stampsOnly, boolean dispatchSelection, boolean compareText,
                                       DocumentPanel documentPanel) {

        if (annotationList == null) {
            return null;
        }
        try {
            // A point inside buttonArea returns the given annotation without any hit test,
            // provided one was passed.
            if (buttonArea != null && buttonArea.contains(x, y) && annotation != null) {
                return annotation;
            }
            int maxOrder;
            int minOrder;
            // The drawer cache is keyed by order as a string and is filled only when it is null.
            // clickX and clickY keep the highest and lowest order seen, so later calls reuse that
            // range. clearSelection, or any exception below, drops the cache so the next call
            // rebuilds it.
            if (drawer == null) {
                drawer = new ItemList("selectItems");

                annotationList.bind(documentPanel);
                maxOrder = 0;
                // minOrder starts at the list size and maxOrder at 0, so when nothing matches, the
                // walk below runs at most once. Visible annotations on the page widen the range
                // even when isAcceptable rejects them.
                minOrder = annotationList.size();

                try {
                	ElementIterator elementIterator = annotationList.iterator();

                    while (elementIterator.hasNext()) {
                        Annotation annotation2 = (Annotation)annotationList.get(elementIterator.next());
                        if (annotation2.getPage(page) == page && annotation2.isVisible()) {
                            if (stampsOnly) {
                                if (annotation2.getType() == 8) {
                                    if (isAcceptable(annotation2)) {
                                        drawer.add(annotation2.getOrder() + "", annotation2);
                                    }
                                    maxOrder = Math.max(maxOrder, annotation2.getOrder());
                                    minOrder = Math.min(minOrder, annotation2.getOrder());
                                }
                            }
                            else {
                            	if (isAcceptable(annotation2)) {
                                    drawer.add(annotation2.getOrder() + "", annotation2);
                                }
                                maxOrder = Math.max(maxOrder, annotation2.getOrder());
                                minOrder = Math.min(minOrder, annotation2.getOrder());
                            }
                        }
                    }
                }
                catch (Exception e) {
                    jiLogManager.handleException(documentKey, e);
                }

                clickX = maxOrder;
                clickY = minOrder;
            }
            else {
                maxOrder = clickX;
                minOrder = clickY;
            }

            Annotation annotation3 = null;
            Object o = null;

            // padding added around each annotation's hit area
            int newX = 6;
            int newY = newX / 2;
            if (drawer != null) {
                // The page is raised to at least 1 only here, after the cache was built with the
                // page as passed.
                page = Math.max(page, 1);
                this.activeShape = pageImage;
                this.zoomFactor = zoomLevel;
                this.dialogFrame = new LongRectangle(target);
                this.bottomPanel = viewport;
                this.rotation2 = rotation;
                this.viewHeight = height;
                // walk the annotations from the highest order down
                for (int i = maxOrder, k = minOrder - 1;
                     containsPoint(i, k); --i) {
                    Annotation annotation4 = null;
                    try {
                        annotation4 = (Annotation) drawer.get(i + "");
                    }
                    catch (Exception e1) {
                    }
                    if (annotation4 == null || annotation4.getPage(page) != page) {
                        continue;
                    }
                    boolean include = true;
                    // When both includeOverlays and includeOthers are false, no annotation can be
                    // returned.
                    if (!includeOverlays && annotation4.isOverlay()) {
                        include = false;
                    }
                    if (!includeOthers && !annotation4.isOverlay()) {
                        include = false;
                    }
                    // In an editable, shaded panel only fixed annotations can be hit.
                    if (documentPanel.canEditAnnotations() &&
                        documentPanel.isShaded() && !annotation4.isFixed()) {
                        include = false;
                    }
                    if (!include) {
                        continue;
                    }

                    // isRotated is passed as includeDisplayBounds, so only rotated annotations
                    // have their display bounds merged into the hit area.
                    LongRectangle rect = computeAnnotationBounds(annotation4, graphics,annotation4.isRotated(), true, pageImage);
                    if (rect == null) {
                        continue;
                    }
                    // Bounds at least 6 wide that are not rotated grow by 1 on each side; narrower
                    // or rotated ones grow by newY, which is 3, on each side. With the step below,
                    // a rectangle at x 10, width 20 ends at x 8, width 23.
                    if (rect.width >= newX && !annotation4.isRotated()) {
                        rect.x -= 1;
                        rect.width += 2;
                    }
                    else {
                        rect.x -= newY;
                        rect.width += newX;
                    }

                    if (rect.height >= newX && !annotation4.isRotated()) {
                        rect.y -= 1;
                        rect.height += 2;
                    }
                    else {
                        rect.y -= newY;
                        rect.height += newX;
                    }
                    if (annotation4.isRotated()) {
                        rect.width += this.alignIndex;
                        rect.height += this.alignIndex;
                    }
                    // Moves the left and top edges out by one more pixel and leaves the right and
                    // bottom edges where they were.
                    rect.x -= 1;
                    rect.y -= 1;
                    rect.width += 1;
                    rect.height += 1;

                    // At 180 degrees only width and height grow, so the extra 4 pixels fall on the
                    // right and bottom edges.
                    if (rotation == 180) {
                        rect.width += 4;
                        rect.height += 4;
                    }

                    // Without compareText, the first hit decides the result and stops the walk.
                    // With compareText, the first hit is kept and later hits matter only when
                    // anchored; an anchored hit settles the result by its text match. A first hit
                    // that find cannot resolve returns null at once.
                    if (rect.contains(x, y)) {
                        if (dispatchSelection) {
                            // Fires for every hit when dispatchSelection is set, before the
                            // overlap test and regardless of its result.
                            annotationImage.dispatchEvent(new ChangeEvent(this.annotationImage, 51, annotation4.getKey(documentPanel)));

                            boolean overlaps = false;
                            try {
                                LongRectangle rect2;
                              
                                ElementIterator elementIterator = annotationList.iterator();
                                // An overlap is any annotation from another group whose order is
                                // not lower and whose bounds intersect. Annotations of the same
                                // group, including this one, never count.
                                long groupId = annotation4.getGroupId();
                                LongRectangle rect3 = annotation4.getBounds();
                                int order = annotation4.getOrder();

                                while (elementIterator.hasNext()) {
                                    Annotation annotation5 = (Annotation) annotationList.get(elementIterator.next());
                                    if (
                                        /* do not compare annotations of the same group */
                                        annotation5.getGroupId() != groupId &&
                                        order <= annotation5.getOrder()) {
                                        rect2 = annotation5.getBounds();
                                        if (rect2 == null) {
                                            continue;
                                        }

                                        LongRectangle rect4 = rect2.intersect(rect3);
                                        // Only negative sizes reject a pair, so an intersection of
                                        // zero width or height still counts as an overlap.
                                        if (rect4 == null ||
                                            rect4.width < 0 ||
                                            rect4.height < 0) {
                                            continue;
                                        }

                                        overlaps = true;
                                        break;
                                    }
                                }
                            }
                            catch (Exception e2) {
                                e2.printStackTrace();
                                // A failure while scanning is treated as an overlap, so the change
                                // notice is still sent when the other conditions hold.
                                overlaps = true;
                            }
                            // The change notice goes out only for a selectable annotation that
                            // overlaps another, and only when the panel has no document state.
                            if (annotationList.canSelect((ji.annotate.api.Annotation) annotation4, false, (AnnotationContext) documentPanel) &&
                                !documentPanel.hasDocumentState() && overlaps) {
                                annotationImage.notifyAnnotationChanged(annotation4);
                            }
                        }

                        Annotation selected = annotationList.find(annotation4);
                        if (!compareText) {
                            Annotation annotation5 = annotationList.find(annotation4);
                            if (annotation5 != null) {
                                if (annotation5.matchesText(text, dirty2)) {
                                    annotation3 = annotation5;
                                }
                                else {
                                    annotation3 = null;
                                }
                            }
                            else {
                                annotation3 = null;
                            }
                            break;
                        }
                        else {

                            if (annotation3 == null) {
                                annotation3 = selected;
                            }
                            if (annotation3 == null) {
                                return (null);
                            }
                            else if (selected.isAnchored()) {
                                if (selected.matchesText(text, dirty2)) {
                                    annotation3 = selected;
                                }
                                else {
                                    annotation3 = null;
                                }
                                break;
                            }
                        }
                    }

                }
            }
            return ( (annotation3 == null) ? null : annotation3);
        }
        catch (Exception e) {
            // Clearing the cache on failure makes the next call rebuild it from the list.
            this.clearSelection();
            jiLogManager.handleException(documentKey, e);
        }
        return (null);
    }

    /**
     * True while i is above j; serves as the loop bound with j one below the lowest order.
     */
    private boolean containsPoint(int i, int j) {
        return (i > j);
    }

    /**
     * Dropping drawer forces findAnnotationAt to rebuild the order cache and its range on the next
     * call.
     */
    public final void clearSelection() {
        try {
            if (drawer != null) {
                drawer.clear();
                drawer = null;
            }
        }
        catch (Exception e) {
        }
    }

    public final LongRectangle getAnnotationBounds(Annotation annotation, Graphics graphics, PageImage pageImage) {

        return computeAnnotationBounds(annotation, graphics, false, true, pageImage);
    }

    private final LongPoint mapPointForAnnotation(LongPoint point, Annotation annotation, PageImage pageImage) {
        return mapPoint(point.x, point.y, annotation, pageImage);
    }

    /**
     * Snapshots rotation, anchorY and gridCount into the fields mapPoint uses while painting; the
     * argument is copied into hoverArea.
     */
    public final void saveState(LongRectangle LongRectangle) {
        this.savedZoomLevel = this.rotation;
        this.columnCount = this.anchorY;
        this.deltaX = this.gridCount;
        this.hoverArea = new LongRectangle(LongRectangle);
    }

    /**
     * Restores the snapshot and zeroes it, which switches mapPoint back to the live fields.
     * Without a prior saveState it sets rotation, anchorY and gridCount to 0.
     */
    public final void refresh() {
        this.rotation = this.savedZoomLevel;
        this.anchorY = this.columnCount;
        this.gridCount = this.deltaX;

        this.savedZoomLevel = 0;
        this.columnCount = 0;
        this.deltaX = 0;
        this.hoverArea = null;

    }

    public final void setHotspot(int hotspotX2, int endRow2) {
        this.hotspotX = hotspotX2;
        this.endRow = endRow2;

    }

    public final void setEmbedded(boolean embedded) {
        this.embedded = embedded;

    }

	// offsets a point by the origin of the current rendering target
	private final LongPoint applyClipOffset(long x, long y, Graphics graphics) {
		long offsetX;
		long offsetY;
		// Null or non-RenderContext graphics use anchorX3 and anchorY2 instead of the clip origin.
		if (graphics != null && graphics instanceof RenderContext) {
			Rectangle clipBounds = graphics.getClipBounds();
			offsetX = clipBounds.x;
			offsetY = clipBounds.y;
			if (canEdit) {
				// In this mode the offset is the negated closeArea origin, cut to int.
				offsetX = (int) -closeArea.x;
				offsetY = (int) -closeArea.y;
			} else if (useRenderOrigin) {
				if (Platform.isActive() && !embedded) {
					if (offsetX >= 0L) {
						offsetX = -1L;
					}
					if (offsetY >= 0L) {
						offsetY = -1L;
					}
					if (useViewOffset) {
						offsetX = annotationImage.getViewOffsetX();
						offsetY = annotationImage.getViewOffsetY();
					}
				} else if (embedded) {
					if (useViewOffset) {
						if (renderOrigin != null) {
							offsetX = (int) renderOrigin.x;
							offsetY = (int) renderOrigin.y + annotationImage.getViewOffsetY();
						} else {
							if (offsetX >= 0L) {
								offsetX = -1L;
							}
							if (offsetY >= 0L) {
								offsetY = -1L;
							}
						}
					} else {
						if (offsetX >= 0L) {
							offsetX = -1L;
						}
						if (offsetY >= 0L) {
							offsetY = -1L;
						}
					}
				} else {
					offsetX = (int) renderOrigin.x;
					offsetY = (int) renderOrigin.y;
					if (useViewOffset && annotationImage.hasViewOffset()) {
						offsetX = annotationImage.getViewOffsetX();
						offsetY = annotationImage.getViewOffsetY();
					}
				}
			} else {
				// A non-negative offset is forced to -1, so with a clip origin of (0, 0) the point
				// (10, 10) comes out at (9, 9).
				if (offsetX >= 0L) {
					offsetX = -1L;
				}
				if (offsetY >= 0L) {
					offsetY = -1L;
				}
			}
		} else {
			offsetX = anchorX3;
			offsetY = anchorY2;
		}
		// autoAdjust adds 2 to both offsets after every branch, turning (9, 9) in the example
		// above into (11, 11).
		if (autoAdjust) {
			offsetX += 2L;
			offsetY += 2L;
		}
		return new LongPoint(x + offsetX, y + offsetY);
	}

	protected final LongRectangle rotatedBoundsInContext(LongRectangle LongRectangle, GraphicsContext graphicsContext,
			Annotation annotation) {
		Graphics graphics = graphicsContext.getBaseGraphics();
		return rotatedBounds(LongRectangle, graphics, annotation);
	}

	protected final LongPoint mapPointToContext(LongPoint point, GraphicsContext graphicsContext) {
		Graphics graphics = graphicsContext.getBaseGraphics();
		return applyClipOffset(point.x, point.y, graphics);
	}

	protected final LongPoint mapPointToGraphics(LongPoint point, Graphics graphics) {

		return applyClipOffset(point.x, point.y, graphics);
	}

	private final LongRectangle computeBoundsInContext(Annotation annotation, GraphicsContext graphicsContext,
			boolean includeDisplayBounds, boolean useContentBounds, PageImage pageImage) {
		Object bounds = null;

		// content bounds are only used when they are not empty
		if (((annotation.getType() == 9)
				|| (annotation.getType() == 7)
				|| (annotation.getType() == 5))) {
			// Type 5 uses content bounds only when useContentBounds is set; types 9 and 7 always
			// try them.
			if ((annotation.getType() == 5)) {
				if (useContentBounds) {
					bounds = annotation.getContentBounds();
					if ((bounds != null) && ((((LongRectangle) bounds).width <= 0)
							|| (((LongRectangle) bounds).height <= 0))) {
						bounds = null;
					}
				}
			} else {
				bounds = annotation.getContentBounds();
				if ((bounds != null) && ((((LongRectangle) bounds).width <= 0)
						|| (((LongRectangle) bounds).height <= 0))) {
					bounds = null;
				}
			}
		}

		// The fallback maps the annotation bounds onto the view, rotates them and keeps width and
		// height at least 1, so a zero-size annotation still has a 1 by 1 hit area.
		if (bounds == null) {
			Graphics localGraphics = graphicsContext.getGraphics();
			bounds = rotatedBounds(mapRect(annotation.getBounds(), annotation, pageImage),
					localGraphics, annotation);
			((LongRectangle) bounds).width = Math.max(((LongRectangle) bounds).width, 1);
			((LongRectangle) bounds).height = Math.max(((LongRectangle) bounds).height, 1);

		}
		// grow the bounds to include the display bounds
		if ((includeDisplayBounds) && (annotation.getType() != 9)
				&& (annotation.getType() != 7)) {
			// Types 9 and 7 never reach this merge, and a null display bound leaves the bounds
			// unchanged.
			LongRectangle displayBounds;
			if (((displayBounds = annotation.getDisplayBounds()) != null) && (bounds != null)) {
				// Coordinates are narrowed to int for the union. Bounds (10, 10, 5, 5) with
				// display bounds (8, 12, 4, 10) become (8, 10, 7, 12).
				int i = Math.min((int) displayBounds.x, (int) ((LongRectangle) bounds).x);
				int j = Math.min((int) displayBounds.y, (int) ((LongRectangle) bounds).y);
				int k = Math.max((int) (displayBounds.x + displayBounds.width),
						(int) (((LongRectangle) bounds).x + ((LongRectangle) bounds).width));
				int m = Math.max((int) (displayBounds.y + displayBounds.height),
						(int) (((LongRectangle) bounds).y + ((LongRectangle) bounds).height));

				((LongRectangle) bounds).x = i;
				((LongRectangle) bounds).y = j;
				((LongRectangle) bounds).width = (k - i);
				((LongRectangle) bounds).height = (m - j);
			}
		}
		return ((LongRectangle) bounds);
	}

	private final LongRectangle computeAnnotationBounds(Annotation annotation, Graphics graphics,
			boolean includeDisplayBounds, boolean useContentBounds, PageImage pageImage) {
		return computeBoundsInContext(annotation,
				new GraphicsContext(graphics, this.annotationImage, this.flagSet.getFlags(),
						this.annotationImage.getDocument().getFlag(DocumentFlags.renderOption)),
				includeDisplayBounds, useContentBounds, pageImage);
	}

	/**
	 * Returns 1 unless autoAdjust is set. Only one axis decides: the width ratio applies when base
	 * width times the multiplier differs from the image width, otherwise the height ratio. A base
	 * of 100 by 50 with multiplier 2 on an image 400 wide gives 2.0.
	 */
	private final double getScaleFactor(Annotation annotation, PageImage pageImage, DocumentPanel document) {
		double d = 1;

		if (document.hasFlag(DocumentFlags.pageDepthScaling)) {
			Dimension dimension = null;

			if (this.autoAdjust) {
				if (annotation != null) {
					dimension = annotation.getBaseSize();
				}

				// The multiplier is the image depth, or 1 without an image. When the document is
				// render ready and isDirty3, it becomes getPageCount4, raised to the current
				// page's depth if that is larger.
				int i = (pageImage == null) ? 1 : pageImage.getDepth();
				if (document.isRenderReady()) {
					int i2 = i;
					if (document.isDirty3()) {
						i = document.getPageCount4();
						DocumentView document2 = document.getDocument();
						if (document2 != null) {
							PageImage page = document2.getCurrentPageData();
							if (page != null) {
								i2 = page.getDepth();
							}
						}
						if (i2 > i) {
							i = i2;
						}
					}
				}

				if (dimension != null && pageImage != null) {
					long j = dimension.width * i;
					long k = dimension.height * i;

					if (j != pageImage.getWidth()) {
						d = d * pageImage.getWidth() / j;
					}

					else if (k != pageImage.getHeight()) {
						d = d * pageImage.getHeight() / k;
					}

				}
			}

		}

		else if (this.autoAdjust) {

			Dimension dimension = null;
			// Without pageDepthScaling, getPageCount4 is the multiplier.
			int i = document.getPageCount4();

			if (annotation != null) {
				dimension = annotation.getBaseSize();
			}
			if (dimension != null && pageImage != null) {
				long j = dimension.width * i;
				long k = dimension.height * i;

				if (j != pageImage.getWidth()) {
					d = d * pageImage.getWidth() / j;
				} else

				if (k != pageImage.getHeight()) {
					d = d * pageImage.getHeight() / k;
				}

			}
		}

		return (d);
	}

	/**
	 * Works like getScaleFactor but compares the page size directly with no multiplier; flag and
	 * document are not read.
	 */
	private final double getFitScale(Annotation annotation, PageImage pageImage, boolean flag, DocumentPanel document) {
		double d = 1;

		if (this.autoAdjust) {
			Dimension dimension = null;

			if (annotation != null) {
				dimension = annotation.getPageSize();
			}
			if (dimension != null && pageImage != null) {
				if (dimension.width != pageImage.getWidth()) {
					d = d * pageImage.getWidth() / dimension.width;
				} else if (dimension.height != pageImage.getHeight()) {
					d = d * pageImage.getHeight() / dimension.height;
				}

			}
		}

		return (d);
	}

	private final LongPoint mapPoint(long x, long y, Annotation annotation, PageImage pageImage) {
		long PrimitiveX = x;
		long PrimitiveY = y;

		long longPrimitiveX = 0;
		long longPrimitiveY = 0;

		// With autoAdjust, each axis is scaled on its own from page size to image size using long
		// division. A page 1000 wide shown 500 wide maps x 333 to 166.
		if (this.autoAdjust) {
			Dimension dimension = null;

			if (annotation != null) {
				dimension = annotation.getPageSize();
			}
			if (dimension != null && pageImage != null) {
				if (dimension.width != pageImage.getWidth()) {
					PrimitiveX = ((PrimitiveX * pageImage.getWidth()) / dimension.width);
				}
				if (dimension.height != pageImage.getHeight()) {
					PrimitiveY = ((PrimitiveY * pageImage.getHeight()) / dimension.height);
				}
			}
		}

		long swap;
		// When savedZoomLevel is nonzero and painting is set, the copies taken by saveState
		// replace anchorY, gridCount and rotation as extents and multiplier.
		if (this.savedZoomLevel != 0 && this.painting) {
			// mirror by the flip flags, then rotate within the page extent
			if ((this.dragStartX & 1) > 0) {
				PrimitiveX = (this.columnCount - PrimitiveX);
			}

			if ((this.dragStartX & 2) > 0) {
				PrimitiveY = (this.deltaX - PrimitiveY);
			}
			switch (this.anchorX) {
			case 90: {
				swap = PrimitiveX;

				PrimitiveX = (this.deltaX - PrimitiveY);
				PrimitiveY = swap;

				break;
			}
			case 270: {
				swap = PrimitiveY;

				PrimitiveY = (this.columnCount - PrimitiveX);
				PrimitiveX = swap;

				break;
			}
			case 180: {
				PrimitiveX = (this.columnCount - PrimitiveX);

				PrimitiveY = (this.deltaX - PrimitiveY);

				break;
			}
			}
			longPrimitiveX = (long) (PrimitiveX * this.savedZoomLevel);
			longPrimitiveY = (long) (PrimitiveY * this.savedZoomLevel);

		} else {
			// mirror by the flip flags, then rotate within the page extent
			if ((this.dragStartX & 1) > 0) {
				PrimitiveX = (this.anchorY - PrimitiveX);
			}
			if ((this.dragStartX & 2) > 0) {
				PrimitiveY = (this.gridCount - PrimitiveY);
			}
			// anchorX values other than 90, 180 and 270 leave the point unrotated. At 90 with
			// gridCount 800, the point (100, 50) becomes (750, 100), and a rotation of 0.5 below
			// gives (375, 50).
			switch (this.anchorX) {
			case 90: {
				swap = PrimitiveX;

				PrimitiveX = (this.gridCount - PrimitiveY);
				PrimitiveY = swap;

				break;
			}
			case 270: {
				swap = PrimitiveY;

				PrimitiveY = (this.anchorY - PrimitiveX);
				PrimitiveX = swap;

				break;
			}
			case 180: {
				PrimitiveX = (this.anchorY - PrimitiveX);

				PrimitiveY = (this.gridCount - PrimitiveY);

				break;
			}
			}
			// The product is truncated toward zero by the cast to long.
			longPrimitiveX = (long) (PrimitiveX * this.rotation);
			longPrimitiveY = (long) (PrimitiveY * this.rotation);
		}
		return (new LongPoint(longPrimitiveX, longPrimitiveY));
	}

	/**
	 * Converts coordinates in the specified polygon to view coordinates.
	 */
	private final PolygonExt mapPolygon(PolygonExt polygon, Annotation annotation, PageImage pageImage) throws Exception {
		// A null polygon yields an empty one; points are mapped in order.
		PolygonExt polygon2 = new PolygonExt();

		if (polygon != null) {
			int cntX = polygon.count();
			int i = 0;

			for (i = 0; i < cntX; i++) {
				polygon2.addPoint(
						mapPointForAnnotation(polygon.getPoint(i), annotation, pageImage));
			}
		}

		return (polygon2);
	}

	private final LongRectangle mapRect(LongRectangle LongRectangle, Annotation annotation, PageImage pageImage) {

		// All four corners are mapped because mirroring or rotation can send any corner to the top
		// left. The result is the bounding box of the mapped quadrilateral.
		LongPoint point = mapPoint(LongRectangle.x, LongRectangle.y, annotation, pageImage);
		LongPoint point2 = mapPoint(LongRectangle.x + LongRectangle.width, LongRectangle.y, annotation, pageImage);
		LongPoint point3 = mapPoint(LongRectangle.x + LongRectangle.width, LongRectangle.y + LongRectangle.height,
				annotation, pageImage);
		LongPoint point4 = mapPoint(LongRectangle.x, LongRectangle.y + LongRectangle.height, annotation, pageImage);

		PolygonExt PolygonExt = new PolygonExt();

		PolygonExt.addPoint(point);
		PolygonExt.addPoint(point2);
		PolygonExt.addPoint(point3);
		PolygonExt.addPoint(point4);

		return (new LongRectangle(PolygonExt.getBounds()));

	}
}
