package app.annotate;

import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.ImageCanvas;
import app.image.PageImage;
import app.util.AppUtil;
import app.util.Config;
import app.util.ScaleMath;
import ji.v1event.ActivationListener;
import ji.v1event.ChangeEvent;
import ji.v1event.ClickEvent;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/**
 * Creates and edits annotations on a document page.
 */
public class AnnotationEditor {
    private double zoomFactor;
    private int rotation2;
    private boolean allowEdit;
    private boolean paused = false;
    static int sharedCount = 0;
    /**
     * -1 means no selection, and beginDraw and continueDraw refuse to draw.
     */
    private int selectedIndex = -1;
    /**
     * -1 or 0 means the next click starts a new shape. Higher values count completed clicks or the
     * vertex being dragged.
     */
    private int currentIndex = -1;
    private ImageCanvas annotationImage = null;
    private int boxWidth = 40;
    private int boxHeight = 20;
    private int actionState = 0;
    /**
     * true means no click-placed or drag-sized text has been started. isShapeInProgress returns
     * the inverse.
     */
    private boolean enabled = true;
    private static int defaultSpan = 100;
    private boolean active = false;
    private boolean inPlace = false;
    private boolean dirty = false;
    private boolean canUndo = false;
    private int callCount = 0;
    private int dragSteps = 0;
    private static int dragTolerance = 2;
    /**
     * -1 means no drag point has been stored yet. See movedEnough.
     */
    private int lastX = -1;
    private int lastY = -1;
    private boolean moved = false;
    private boolean showHandles = true;
    private String documentKey = null;
    private int annotationVersion = 0;
    private LongPoint anchorPoint;

    public boolean beginDraw(PageImage src, int style, int px, int py,
                             Annotation annot, int mode,
                             boolean flag1, DocumentPanel doc,
                             ActivationListener aplc) {
        // A negative selectedIndex means nothing is selected, so no drawing starts.
        if (selectedIndex < 0)
            return false;
        // The caller's mode is passed on as the rotation direction. drawShape always receives mode
        // 1 here, which is the point-adding branch for polygons.
        return drawAndNotify(src, style, px, py, annot, 1, mode, flag1, doc, aplc);
    }

    public boolean isShapeInProgress() {
        return !enabled;
    }

    // Page width corrected for unequal horizontal and vertical resolution
    static final int nextDrawIndex(PageImage img) {
        if (img.getXResolution() == img.getYResolution()) {
            return img.getImageWidth();
        } else if (img.getXResolution() > img.getYResolution()) {
            return img.getImageWidth();
        }
        // When the vertical resolution is finer, the width is stretched by yRes/xRes so both axes
        // count in the finer unit. For example, width 1000 at xRes 100 and yRes 200 gives
        // (1000*200)/100 = 2000. The multiplication comes before the division to keep the
        // fraction.
        return (int) ((img.getImageWidth() * img.getYResolution()) / img.getXResolution());
    }

    // Page height corrected for unequal horizontal and vertical resolution
    static final int isReadOnly(PageImage img) {
        if (img.getXResolution() == img.getYResolution()) {
            return img.getImageHeight();
        } else if (img.getXResolution() > img.getYResolution()) {
            // This mirrors nextDrawIndex. When the horizontal resolution is finer, the height is
            // stretched by xRes/yRes. For example, height 1100 at xRes 200 and yRes 100 gives
            // 2200.
            return (int) ((img.getImageHeight() * img.getXResolution()) / img.getYResolution());
        }
        return img.getImageHeight();
    }

    /**
     * Sends change event 23 with the image's current mode. A missing or failing image is ignored
     * so drawing can continue.
     */
    private final void notifyStateChanged() {
        try {
            if (annotationImage != null) {
                annotationImage.dispatchEvent(
                        new ChangeEvent(annotationImage, 23, annotationImage.getMode()));
            }
        } catch (Exception e) {
            // ignore - annotation image may not be available
        }
    }

    private boolean drawAndNotify(PageImage src, int style, int px, int py,
                                   Annotation annot, int mode,
                                   int direction, boolean flag1,
                                   DocumentPanel doc,
                                   ActivationListener aplc) {
        int prev = currentIndex;
        boolean result = drawShape(src, style, px, py, annot, mode, direction, flag1, doc, aplc);
        // Listeners are told only when a click moved the shape to another stage, that is, when
        // currentIndex changed.
        if (currentIndex != prev) {
            notifyStateChanged();
        }
        return result;
    }

    private boolean drawShape(PageImage src, int style, int px, int py, Annotation annot, int mode,
                              int dir, boolean flag1, DocumentPanel doc, ActivationListener aplc) {

        try {
            boolean flag2 = doc.hasRotation();

            annot.setComplete(false);

            // The point is clamped only from above, to the resolution-corrected page size.
            int vx = Math.min(px, AnnotationEditor.nextDrawIndex(src));
            int vy = Math.min(py, AnnotationEditor.isReadOnly(src));

            // The anchor keeps the clamped page point, while the shape geometry uses the point as
            // mapped by flipX and flipY for style.
            int xOut = flipX(src, vx, style);
            int yOut = flipY(src, vy, style);

            annot.setDrawing(true);
            annot.setAnchorX(vx);
            annot.setAnchorY(vy);

            // flag3 is false only when the document has rotation and AppUtil.supports rejects this
            // version and key. In that case the shape keeps no counter-rotation.
            boolean flag3 = (flag2 && !AppUtil.supports(annotationVersion, documentKey)) ? false : true;
            switch (annot.getShapeType()) {
            case 1:
                if (currentIndex <= 0) {
                    annot.setRectangle(xOut, yOut, 1, 1);
                    currentIndex = 1;
                } else {
                    if (currentIndex == 1) {
                        refreshDisplay();
                    }
                }
                break;

            case 2:
                if (currentIndex <= 0) {
                    annot.setPosition(xOut, yOut);
                    annot.setRadius(1, 1);
                    currentIndex = 1;
                } else {
                    if (currentIndex == 1) {
                        refreshDisplay();
                    }
                }
                break;

            case 3:
            case 6:
                // Type 8 places a pointer in one click and returns before currentIndex changes, so
                // drawAndNotify sends no change event.
                if (annot.getAnnotationType() == 8) {
                    int pw = -1;
                    int ph = -1;

                    if (doc.isScaledView() && doc.isPointerScaled()) {
                        // Both dimensions are scaled by the X resolution, so the scaled pointer
                        // stays square.
                        pw = ScaleMath.scale(AppUtil.getPointerSize(), src.getXResolution());
                        ph = ScaleMath.scale(AppUtil.getPointerSize(), src.getXResolution());
                    } else {
                        pw = AppUtil.getPointerWidth();
                        ph = AppUtil.getPointerHeight();
                    }
                    annot.setPointer(annot.buildPointer(xOut, yOut, pw * src.getScale(), ph * src.getScale()));
                    inPlace = false;
                    dirty = false;
                    return true;
                }

                if (currentIndex <= 0) {
                    PolygonExt poly = annot.getPolygon();
                    int np = poly.getPointCount();

                    // With fewer than two points, the shape starts as two coincident vertices.
                    // Vertex 1 is the one the following drag moves.
                    if (np < 2) {
                        PolygonExt npoly = new PolygonExt();
                        npoly.addPoint(new LongPoint(xOut, yOut));
                        npoly.addPoint(new LongPoint(xOut, yOut));
                        annot.setPolygon(new PolygonExt(npoly));
                        currentIndex = 1;
                    } else if (np > 0) {
                        int[] xp = poly.getXPoints();
                        int[] yp = poly.getYPoints();

                        xp[0] = xOut;
                        yp[0] = yOut;
                        xp[1] = xOut;
                        yp[1] = yOut;
                        annot.setPolygon(new PolygonExt(xp, yp, np));
                        currentIndex = 1;
                    }
                } else {
                    if (mode <= 1) {
                        PolygonExt poly = annot.getPolygon();
                        int np = poly.getPointCount();

                        if (np > 0) {
                            if (canUndo) {
                                int limit = doc.getIntOption(DocumentFlags.POLYGON_POINT_LIMIT);
                                if (limit > 0 && np >= limit) {
                                    return false;
                                }
                            }
                            int xp[] = poly.getXPoints();
                            int yp[] = poly.getYPoints();
                            LongRectangle lr = new LongRectangle(xp[0] - 3, yp[0] - 3, 6, 6);

                            // a click on the first point closes the shape
                            if (lr.contains(xOut, yOut) && !canUndo) {
                                refreshDisplay();
                                break;
                            }
                            boolean delit = false;
                            int cs = 2;

                            // Every vertex except the last is tested with a 4x4 box. A hit drops
                            // the final vertex, because the polygon is rebuilt with np-1 points;
                            // the clicked vertex is not the one removed.
                            for (int i = 0, j = np - 1; i < j && !canUndo; i++) {
                                if (new LongRectangle(xp[i] - cs, yp[i] - cs, 2 * cs, 2 * cs).contains(xOut, yOut)) {
                                    delit = true;
                                    break;
                                }
                            }

                            boolean update = true;

                            if (delit && !canUndo) {
                                annot.setPolygon(new PolygonExt(xp, yp, np - 1));
                                refreshDisplay();
                            } else {
                                update = true;
                                if (canUndo) {
                                    // skip points too close to the last one
                                    int dx = (int) (Math.abs(xOut - xp[xp.length - 1]) * zoomFactor);
                                    int dy = (int) (Math.abs(yOut - yp[yp.length - 1]) * zoomFactor);

                                    if (dx < 3 && dy < 3) {
                                        update = false;
                                    }
                                }
                                if (update) {
                                    // A three-point angle measure or a two-point length measure
                                    // takes no further vertex. The click only finalises the value.
                                    if (annot.isAngleMeasure() && np == 3) {
                                        annot.setAngle(annot.computeAngle());
                                        refreshDisplay();
                                    } else if (annot.isLengthMeasure() && np == 2) {
                                        annot.setLength(annot.computeLength() / src.getScale());
                                    } else {
                                        poly.addPoint(new LongPoint(xOut, yOut));
                                        annot.setPolygon(new PolygonExt(poly));
                                        // currentIndex tracks the vertex that dragShape moves,
                                        // through xp[currentIndex].
                                        currentIndex++;
                                    }
                                }
                            }

                            // In canUndo mode this returns before the shared reset of inPlace and
                            // dirty at the end of the method.
                            if (canUndo) {
                                return true;
                            }
                        }
                    } else {
                        refreshDisplay();
                    }
                }
                break;

            case 4:
            case 5:
                if (currentIndex <= 0) {
                    annot.setPosition(xOut, yOut);
                    annot.setStartPosition(xOut, yOut);
                    currentIndex = 1;
                } else if (currentIndex == 1) {
                    refreshDisplay();
                }
                break;

            case 7:
                if (annot.isSizedByDrag()) {
                    if (currentIndex <= 0) {
                        annot.setBox(new LongRectangle(xOut, yOut, 1, 1));
                        currentIndex = 1;
                        annot.setPosition(xOut, yOut);
                        if (DocumentFlags.isEnabled(documentKey, DocumentFlags.ROTATED_TEXT_BOX)) {
                            if (annot.getAnnotationType() == 7) {
                                anchorPoint = new LongPoint(xOut, yOut);
                            }
                        }

                        if (!flag2) {
                            if (flag3) {
                                annot.setRotation(-dir);
                            }
                        } else if (flag3) {
                            annot.setRotation(-dir);
                        } else if (doc.isOptionOn(DocumentFlags.KEEP_TEXT_ROTATION)) {
                            annot.setTextRotation(dir);
                        }

                        annot.setOrientation(style);
                        annot.setOption(flag1);
                    } else if (currentIndex == 1) {
                        // The second click sizes the box from the first-click anchor. anchorPoint
                        // is set only on the first click when ROTATED_TEXT_BOX is on and the type
                        // is 7, so both clicks must see the same flag.
                        LongPoint lp = annot.getOrigin();
                        long xd, yd;

                        if (DocumentFlags.isEnabled(documentKey, DocumentFlags.ROTATED_TEXT_BOX)) {
                            if (annot.getAnnotationType() == 7) {
                                lp = anchorPoint;
                            }
                        }

                        // Width and height are taken before lp is moved, so they always measure
                        // from the original anchor.
                        xd = Math.abs(xOut - lp.x);
                        yd = Math.abs(yOut - lp.y);
                        if (DocumentFlags.isEnabled(documentKey, DocumentFlags.ROTATED_TEXT_BOX)) {
                            if (annot.getAnnotationType() == 7) {
                                // dir is an int compared against exact right angles. Any other
                                // value leaves lp unchanged.
                                if (dir == 0.0) {
                                    if (xOut < lp.x) lp.x = xOut;
                                    if (yOut < lp.y) lp.y = yOut;
                                } else if (dir == 90.0) {
                                    if (annot.getAnchorCorner() == 3) {
                                        if (xOut < lp.x) lp.x = xOut;
                                        if (yOut < lp.y) lp.y = yOut;
                                    } else if (style == 2 && annot.getAnchorCorner() == 2) {
                                        // do nothing
                                    } else {
                                        if (xOut < lp.x) lp.x = xOut;
                                        if (yOut > lp.y) lp.y = yOut;
                                    }
                                } else if (dir == 180.0) {
                                    if (annot.getAnchorCorner() == 2 || annot.getAnchorCorner() == 3) {
                                        if (xOut < lp.x) lp.x = xOut;
                                        if (yOut < lp.y) lp.y = yOut;
                                    } else {
                                        if (annot.getAnchorCorner() == 1) {
                                            if (xOut < lp.x) lp.x = xOut;
                                        } else {
                                            if (xOut > lp.x) lp.x = xOut;
                                        }
                                        if (yOut > lp.y) lp.y = yOut;
                                    }
                                } else if (dir == 270.0) {
                                    if (annot.getAnchorCorner() == 1 || annot.getAnchorCorner() == 3) {
                                        if (xOut < lp.x) lp.x = xOut;
                                    } else {
                                        if (xOut > lp.x) lp.x = xOut;
                                    }
                                    if (yOut < lp.y) lp.y = yOut;
                                }
                            } else {
                                if (xOut < lp.x) lp.x = xOut;
                                if (yOut < lp.y) lp.y = yOut;
                            }
                        } else {
                            if (xOut < lp.x) lp.x = xOut;
                            if (yOut < lp.y) lp.y = yOut;
                        }

                        annot.setBox(new LongRectangle(lp.x, lp.y, xd, yd));

                        // A value above 5 lets continueDraw keep forwarding to drawShape while
                        // inPlace is set.
                        callCount = 6;

                        // Below 20 in either dimension, a box holding text other than "" or " " is
                        // raised to Config.minSize. Any other box receives the default size.
                        if (xd < 20 || yd < 20) {
                            boolean create = true;

                            if (annot.getAnnotationType() == 7 && !doc.isOptionOn(DocumentFlags.NO_MIN_TEXT_SIZE)) {
                                String str = annot.getText();
                                if (str != null && !str.equals(" ") && !str.equals("")) {
                                    if (((TextAnnotation) annot).minWidth < Config.minSize) {
                                        ((TextAnnotation) annot).minWidth = Config.minSize;
                                        annot.setBox(new LongRectangle(annot.getBox().x, annot.getBox().y, annot.getBox().width, Config.minSize));
                                    }
                                    if (((TextAnnotation) annot).minHeight < Config.minSize) {
                                        ((TextAnnotation) annot).minHeight = Config.minSize;
                                        annot.setBox(new LongRectangle(annot.getBox().x, annot.getBox().y, Config.minSize, annot.getBox().height));
                                    }
                                    create = false;
                                }
                            }
                            if (create) {
                                annot.applyDefaultSize();
                            }
                        } else {
                            annot.setAutoWidth(false);
                            annot.setAutoHeight(false);
                        }
                        // With enabled false, isShapeInProgress reports true until something sets
                        // it back.
                        enabled = false;
                        return true;
                    }
                } else if (enabled) {
                    annot.setPosition(xOut, yOut);

                    if (!flag2) {
                        if (flag3) {
                            annot.setRotation(-dir);
                        }
                    } else if (flag3) {
                        annot.setRotation(-dir);
                    } else if (doc.isOptionOn(DocumentFlags.KEEP_TEXT_ROTATION)) {
                        annot.setTextRotation(dir);
                    }

                    annot.setOrientation(style);
                    annot.setOption(flag1);
                    inPlace = false;
                    dirty = false;
                    enabled = false;
                    return true;
                } else {
                    clearEdit();
                    refreshDisplay();
                    break;
                }
                break;

            case 9:
                if (enabled) {
                    annot.setPosition(xOut, yOut);

                    if (!flag2) {
                        if (flag3) {
                            annot.setRotation(-dir);
                        }
                    } else if (flag3) {
                        annot.setRotation(-dir);
                    } else if (doc.isOptionOn(DocumentFlags.KEEP_TEXT_ROTATION)) {
                        annot.setTextRotation(dir);
                    }

                    annot.setOrientation(style);
                    annot.setOption(flag1);
                    inPlace = false;
                    dirty = false;
                    enabled = false;

                    // Shape type 9 leaves currentIndex unchanged, so the change event is sent here
                    // directly; drawAndNotify would skip it.
                    try {
                        annotationImage.dispatchEvent(
                                new ChangeEvent(annotationImage, 23, annotationImage.getMode()));
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                } else {
                    refreshDisplay();
                    break;
                }
            }

            // Every path that breaks out of the switch lands here, clears inPlace and dirty, and
            // reports false. The early returns skip this reset.
            inPlace = false;
            dirty = false;
            return false;
        } catch (Exception e) {
            jiLogManager.handleException(documentKey, e);
        }
        return false;
    }

    public boolean continueDraw(PageImage src, int style, int px, int py, Annotation annot, int dir,
                                boolean fl, DocumentPanel doc, ActivationListener aplc) {
        if (selectedIndex < 0)
            return false;

        int phase = 1;
        annot.setComplete(false);
        // Types 8 and 9 finish on the first click. Later calls report success without drawing.
        if (annot.getAnnotationType() == 8)
            return true;

        if (annot.getAnnotationType() == 9) {
            return true;
        }

        if (annot.getAnnotationType() == 7 && annot.isSizedByDrag()) {
            return drawAndNotify(src, style, px, py, annot, phase, dir, fl, doc, aplc);
        }

        // In canUndo mode phase 2 is passed on. drawShape then only refreshes a polygon instead of
        // adding a vertex, since vertices are added while dragging.
        if (canUndo)
            phase = 2;
        if (inPlace && (callCount > 5))
            return drawAndNotify(src, style, px, py, annot, phase, dir, fl, doc, aplc);
        // dirty is set by dragShape, so this forwards only after a drag has occurred.
        if (canUndo && dirty)
            return drawAndNotify(src, style, px, py, annot, phase, dir, fl, doc, aplc);

        return false;
    }

    public boolean forceDraw(PageImage src, int style, int px, int py, Annotation annot, int dir,
                             boolean fl, DocumentPanel doc, ActivationListener aplc) {

        // Unlike beginDraw and continueDraw, this does not require a selection.
        return drawAndNotify(src, style, px, py, annot, 1, dir, fl, doc, aplc);
    }

    // Stores the point and returns true only when it moved beyond the drag tolerance
    private final boolean movedEnough(int px, int py) {
        int xd, yd;
        xd = AnnotationEditor.dragTolerance + 1;
        yd = AnnotationEditor.dragTolerance + 1;

        // Before any point is stored (-1), the difference defaults to tolerance+1 so the first
        // call always counts as moved.
        if (lastX >= 0) {
            xd = px - lastX;
        }
        if (lastY >= 0) {
            yd = py - lastY;
        }

        if (Math.abs(xd) <= AnnotationEditor.dragTolerance && Math.abs(yd) <= AnnotationEditor.dragTolerance) {
            return false;
        } else {
            // The point is stored only when it counts as moved, so small steps add up against the
            // last accepted point. With tolerance 2, moving from 10 to 12 is ignored and moving to
            // 13 is accepted.
            lastX = px;
            lastY = py;
            return true;
        }
    }

    public final boolean isOutsideTolerance(int xd, int yd) {
        if (Math.abs(xd) <= AnnotationEditor.dragTolerance && Math.abs(yd) <= AnnotationEditor.dragTolerance) {
            return false;
        } else {
            return true;
        }
    }

    public boolean dragShape(PageImage src, int style, int px, int py, Annotation annot,
                             DocumentPanel doc, ActivationListener aplc) {

        if (isDragDisabled()) {
            return false;
        }

        int xOut = flipX(src, px, style);
        int yOut = flipY(src, py, style);
        inPlace = false;

        if (currentIndex >= 0) {
            if (!movedEnough(xOut, yOut))
                return false;

            if (!inPlace)
                dragSteps = 0;
            dragSteps++;
            // Marks a drag so continueDraw can forward in canUndo mode.
            dirty = true;

            switch (annot.getShapeType()) {
            case 1:
                if (currentIndex == 0) {
                    annot.setRectangle(xOut, yOut, 1, 1);
                    annot.setAnchorX(xOut);
                    annot.setAnchorY(yOut);
                } else {
                    LongRectangle rect = annot.getRectangle();
                    // rotation2 has only a default branch, so every rotation normalises the same
                    // way.
                    switch (rotation2) {
                    default:
                        // The anchor stays fixed and the rectangle flips around it. For example,
                        // anchor (100,100) and point (80,130) give x 80, width 20, y 100, height
                        // 30. A zero size becomes 1.
                        if (yOut < annot.getAnchorY()) {
                            rect.height = annot.getAnchorY() - yOut;
                            rect.y = yOut;
                        } else {
                            rect.height = yOut - annot.getAnchorY();
                        }
                        if (xOut < annot.getAnchorX()) {
                            rect.width = annot.getAnchorX() - xOut;
                            rect.x = xOut;
                        } else {
                            rect.width = xOut - annot.getAnchorX();
                        }
                        if (rect.width == 0)
                            rect.width = 1;
                        if (rect.height == 0)
                            rect.height = 1;
                        annot.setRectangle(rect.x, rect.y, rect.width, rect.height);
                        break;
                    }
                }
                return true;

            case 2:
                if (currentIndex == 0) {
                    annot.setPosition(xOut, yOut);
                    annot.setRadius(1, 1);
                } else {
                    LongPoint lp = annot.getOrigin();
                    long xd, yd;
                    xd = Math.abs(xOut - lp.x);
                    yd = Math.abs(yOut - lp.y);
                    if (xd == 0)
                        xd = 1;
                    if (yd == 0)
                        yd = 1;
                    // Each radius is clamped so origin±radius stays between 1 and pixel size - 1.
                    // For example, origin x 10 dragged to x 50 gives radius 40, which is cut to 9.
                    if (lp.x - xd < 1)
                        xd = lp.x - 1;
                    if (lp.x + xd >= src.pixelWidth)
                        xd = src.pixelWidth - lp.x - 1;
                    if (lp.y - yd < 1)
                        yd = lp.y - 1;
                    if (lp.y + yd >= src.pixelHeight)
                        yd = src.pixelHeight - lp.y - 1;
                    annot.setRadius(xd, yd);
                }
                return true;

            case 3:
            case 6:
                // In canUndo mode every accepted drag step adds a vertex through forceDraw. The
                // raw px and py are passed because drawShape applies flipX and flipY itself.
                if (canUndo) {
                    return forceDraw(src, style, px, py, annot, rotation2,
                            allowEdit, doc, aplc);
                }

                if (currentIndex == 0) {
                    PolygonExt poly = annot.getPolygon();
                    int np = poly.getPointCount();

                    if (np > 0) {
                        int[] xp = poly.getXPoints();
                        int[] yp = poly.getYPoints();

                        xp[0] = xOut;
                        yp[0] = yOut;

                        annot.setPolygon(new PolygonExt(xp, yp, np));
                    }
                } else if (currentIndex > 0) {
                    PolygonExt poly = annot.getPolygon();
                    int np = poly.getPointCount();

                    if (np > 0) {
                        int[] xp = poly.getXPoints();
                        int[] yp = poly.getYPoints();

                        xp[currentIndex] = xOut;
                        yp[currentIndex] = yOut;

                        annot.setPolygon(new PolygonExt(xp, yp, np));

                        if (annot.isAngleMeasure() && np == 3) {
                            annot.setAngle(annot.computeAngle());
                            // The measurement display receives the raw pointer position, not the
                            // mapped one.
                            annotationImage.updateMeasurement(annot.getId(), px, py, annot);
                        }
                    }
                }
                return true;

            case 4:
            case 5:
                if (currentIndex == 0) {
                    annot.setPosition(xOut, yOut);
                    annot.setStartPosition(xOut, yOut);
                } else {
                    annot.setPosition(xOut, yOut);
                }
                if (annot.isLengthMeasure()) {
                    annot.setLength(annot.computeLength() / src.getScale());
                    annotationImage.updateMeasurement(annot.getId(), px, py, annot);
                }
                return true;

            case 7:
                if (annot.isSizedByDrag()) {
                    LongPoint lp = annot.getOrigin();
                    long xd, yd;

                    xd = Math.abs(xOut - lp.x);
                    yd = Math.abs(yOut - lp.y);

                    // For a rotated type-7 text box, the anchor corner moves according to page
                    // rotation and style. Width and height are still measured from anchorPoint.
                    if (DocumentFlags.isEnabled(documentKey, DocumentFlags.ROTATED_TEXT_BOX)) {
                        if (annot.getAnnotationType() == 7) {
                            LongPoint op = anchorPoint;

                            xd = Math.abs(xOut - op.x);
                            yd = Math.abs(yOut - op.y);

                            if (doc.getRotationAngle() == 0.0) {

                                if (xOut < op.x)
                                    lp.x = xOut;
                                if (yOut < op.y)
                                    lp.y = yOut;
                            } else if (doc.getRotationAngle() == 90.0) {
                                if (style == 0 || style == 1) {
                                    if (xOut < op.x)
                                        lp.x = xOut;
                                    if (yOut > op.y)
                                        lp.y = yOut;
                                } else if (style == 2 || style == 3) {
                                    if (xOut < op.x)
                                        lp.x = xOut;
                                    if (yOut < op.y)
                                        lp.y = yOut;
                                }
                            } else if (doc.getRotationAngle() == 180.0) {

                                if (style == 0) {
                                    if (xOut > op.x)
                                        lp.x = xOut;
                                    if (yOut > op.y)
                                        lp.y = yOut;
                                } else if (style == 1) {
                                    if (xOut < op.x)
                                        lp.x = xOut;
                                    if (yOut > op.y)
                                        lp.y = yOut;
                                } else if (style == 2 || style == 3) {
                                    if (xOut < op.x)
                                        lp.x = xOut;
                                    if (yOut < op.y)
                                        lp.y = yOut;
                                }
                            } else if (doc.getRotationAngle() == 270.0) {
                                if (style == 0 || style == 2) {
                                    if (xOut > op.x)
                                        lp.x = xOut;
                                    if (yOut < op.y)
                                        lp.y = yOut;
                                } else if (style == 1 || style == 3) {
                                    if (xOut < op.x)
                                        lp.x = xOut;
                                    if (yOut < op.y)
                                        lp.y = yOut;
                                }
                            }
                        } else {
                            if (xOut < lp.x)
                                lp.x = xOut;
                            if (yOut < lp.y)
                                lp.y = yOut;
                        }
                    } else {
                        if (xOut < lp.x)
                            lp.x = xOut;
                        if (yOut < lp.y)
                            lp.y = yOut;
                    }

                    annot.setBox(new LongRectangle(lp.x, lp.y, xd, yd));
                    return true;
                }
                break;
            default:
                break;
            }
        }
        return false;
    }

    class ActionFireTask implements Runnable {
        int x, y;
        boolean reps;

        public ActionFireTask(int x, int y, boolean reps) {
            // The field defaults are overwritten at once by the arguments.
            this.x = 0;
            this.y = 0;
            this.reps = true;
            this.x = x;
            this.y = y;
            this.reps = reps;
        }

        public final void run() {
            try {
                // Waits first, then queues a click only if the editor is busy and a selection
                // exists.
                valritor.util.StartupUtil.pause(Config.startCode, 37, AnnotationEditor.getDocumentKey(AnnotationEditor.this));

                if ((AnnotationEditor.isBusy(AnnotationEditor.this)) && (AnnotationEditor.getLastSelection(AnnotationEditor.this) >= 0)) {
                    AnnotationEditor.setSuppressEvents(AnnotationEditor.this, true);
                    AnnotationEditor.setLastTimestamp(AnnotationEditor.this, System.currentTimeMillis());
                    AnnotationEditor.setPendingEvent(AnnotationEditor.this, new ClickEvent(AnnotationEditor.getImageCache(AnnotationEditor.this), 1, x, y, (AnnotationEditor.getImageCache(AnnotationEditor.this).getPageIndex()), reps, AnnotationEditor.getDocumentKey(AnnotationEditor.this)));
                }
                return;
            } catch (Exception e) {
            } finally {
                // The pending event is reset to null on every exit from run.
                AnnotationEditor.setPendingEvent(AnnotationEditor.this, null);
            }
            return;
        }
    }

    class DelayedEventTask implements Runnable {
        ActivationListener aplc;
        int delay;

        public DelayedEventTask(ActivationListener l, int d) {
            this.aplc = null;
            this.delay = 2000;
            this.aplc = l;
            this.delay = d;
        }

        public final void run() {
            try {
                valritor.util.StartupUtil.pause(delay, 41, AnnotationEditor.getDocumentKey(AnnotationEditor.this));

                Event te;

                // After the delay the listener receives event 10 and then event 16, and the status
                // is cleared.
                te = new Event(this, 10, "");
                aplc.onActivate(te);
                te = new Event(this, 16, "");
                aplc.onActivate(te);

                Config.setStatus(null);
            } catch (Exception e) {
            } finally {
                // The listener reference is dropped after one run. A second run would fail inside
                // the try and be ignored.
                aplc = null;
            }
            return;
        }
    }

    class RefreshTask implements Runnable {
        RefreshTask() {
        }

        public void run() {
            try {
                // Redraws with the current view state. Failures are ignored.
                AnnotationEditor.getImageCache(AnnotationEditor.this).redraw(
                        AnnotationEditor.getImageCache(AnnotationEditor.this).getViewState(), false, AppUtil.DEFAULT_REFRESH);
            } catch (Exception e) {
            }
        }
    }
}
