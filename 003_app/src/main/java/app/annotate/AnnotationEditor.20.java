package app.annotate;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Vector;
import app.awt.DimensionRef;
import app.awt.ItemList;
import app.awt.KeyIterator;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.NamedThread;
import app.awt.PolygonExt;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.GraphicsContext;
import app.image.ImageView2;
import app.image.PageImage;
import ji.res.bundle.Observer;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import ji.v1event.ActivationListener;
import ji.v1event.ClickEvent;
import ji.v1event.Event;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

/**
 * Annotation handling: arrow geometry, annotation permission checks and the
 * listeners of the annotation dialog.
 */
public class AnnotationEditor {
    private static int instanceCounter = 0;

    protected AnchorState model;

    private AnnotationState renderer2;

    class RefreshTask2 implements Runnable {
        private final AnnotationEditor owner;

        RefreshTask2() {
            owner = AnnotationEditor.this;
        }

        public void run() {
            try {
                getImageCache(owner).updateView(false, false);
            } catch (Exception e) {
            }
        }
    }

    private boolean busy = false;
    private boolean suppressEvents = false;
    private ItemList drawer = null;
    private int clickX = 0;
    private Button actionButton = null;

    private String text = null;

    class KeyHandler extends KeyAdapter {
        private final AnnotationEditor owner;

        KeyHandler() {
            owner = AnnotationEditor.this;
        }

        public void keyPressed(KeyEvent event) {
            try {
                // 27 and 10 are the AWT key codes for Escape and Enter. Escape always closes the
                // dialog. Enter commits when it comes from the confirm button and closes from any
                // other component. Enter does nothing while there is no confirm button.
                if (event.getKeyCode() == 27) {
                    owner.closeDialog();
                } else if (event.getKeyCode() == 10) {
                    if (getConfirmButton(owner) != null) {
                        if (event.getSource().equals(getConfirmButton(owner))) {
                            commitAction(owner);
                        } else {
                            owner.closeDialog();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    class ItemChangeHandler implements ItemListener {
        private final AnnotationEditor owner;

        ItemChangeHandler() {
            owner = AnnotationEditor.this;
        }

        /**
         * Any item change clears the helper text. It also empties the choice list when the grid,
         * border, text, number or arrow toggle changed. Then the view is refreshed and the
         * annotation reapplied. Each clearing step has its own catch, so a failure there does not
         * stop the refresh.
         */
        public void itemStateChanged(ItemEvent event) {
            try {
                try {
                    if (getHelper(owner) != null) {
                        getHelper(owner).setText("");
                    }
                } catch (Exception e) {
                }
                try {
                    if (getChoice(owner) != null) {
                        if (event.getSource().equals(getShowGrid(owner)) || event.getSource().equals(getShowBorders(owner)) || event.getSource().equals(getShowText(owner)) || event.getSource().equals(getShowNumbers(owner))) {
                            getChoice(owner).removeAll();
                        }
                        if (getShowArrows(owner) != null && event.getSource().equals(getShowArrows(owner))) {
                            getChoice(owner).removeAll();
                        }
                    }
                } catch (Exception e) {
                }
                refreshView(owner);
                getAnnotation(owner).setSelectedText(getText(owner));
                applyAnnotation(owner, getAnnotation(owner), getDocument(owner));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class DelayedEventTask implements Runnable {
        ActivationListener eventTarget = null;
        int delayMs = 2000;
        private final AnnotationEditor owner;

        public DelayedEventTask(ActivationListener listener, int delay) {
            owner = AnnotationEditor.this;
            eventTarget = listener;
            delayMs = delay;
        }

        /**
         * The two events are sent in this order after StartupUtil.start returns. eventTarget is
         * cleared in finally, even when a handler throws, so the task does not keep the listener
         * alive.
         */
        public final void run() {
            try {
                StartupUtil.start(delayMs, 41, getDocumentKey(owner));
                eventTarget.onActivate(new Event(this, 10, ""));
                eventTarget.onActivate(new Event(this, 16, ""));
                Config.setDefault(null);
            } catch (Exception e) {
            } finally {
                eventTarget = null;
            }
        }
    }

    class FocusHandler extends FocusAdapter {
        private final AnnotationEditor owner;

        FocusHandler() {
            owner = AnnotationEditor.this;
        }

        public void focusGained(FocusEvent event) {
            try {
                setFocusedComponent(owner, (Component) event.getSource());
            } catch (Exception e) {
            }
        }
    }

    private long lastTime = -1L;

    class ButtonListener implements ActionListener {
        private final AnnotationEditor owner;

        ButtonListener() {
            owner = AnnotationEditor.this;
        }

        public void actionPerformed(ActionEvent event) {
            try {
                if (event.getSource().equals(getConfirmButton(owner))) {
                    commitAction(owner);
                } else if (event.getSource().equals(getCancelButton(owner))) {
                    owner.closeDialog();
                } else if (event.getSource().equals(getPreviousButton(owner))) {
                    String selectedText;
                    // The state is encoded only when the selection is in use; otherwise null is
                    // passed on.
                    if (isUseSelection(owner)) {
                        selectedText = getDocument(owner).encodeStateForSave();
                    } else {
                        selectedText = null;
                    }
                    setTextInput(owner, selectedText);
                    getAnnotation(owner).applyText(getPendingText(owner), getDocument(owner));
                    applyAnnotation(owner, getAnnotation(owner), getDocument(owner));
                } else if (event.getSource().equals(getNextButton(owner))) {
                    // Orientation is set from the annotation's page index before the dialog is
                    // dismissed.
                    getDocument(owner).setOrientation(getAnnotation(owner).getPageIndex());
                    dismissAction(owner);
                }
            } catch (Exception e) {
            }
        }
    }

    private int currentIndex = -1;
    private ImageView2 annotationImage = null;
    private double rotation = 0.0;

    private int anchorX = 0;
    private int anchorX2 = 0;

    /**
     * Loads the set and prepares every annotation for display and editing. A null set is returned
     * unchanged. Authorship fields are rewritten only when the document has the propagate flag.
     */
    public final AnnotationList loadAnnotations(String resData, String name, DocumentPanel doc, String docType, ActivationListener listener, String docName, boolean hasPermission) throws Exception {
        AnnotationList list = loadAnnotationSet(resData, doc, listener, name);
        if (list != null) {
            KeyIterator iter = list.iterator();
            while (iter.hasNext()) {
                Annotation ann = (Annotation) list.get(iter.next());
                ann.setStatus(2);
                ann.setDisplayOptions(true, docName, hasPermission);
                ann.setReadOnly(false);
                if (doc.hasFlag(DocumentFlags.propagate)) {
                    String modifiedBy = ann.getAuthorName();
                    String bwName = ann.getBWName();
                    Date bwTime = ann.getDate();
                    // Without a BW name the annotation gets a modified date (now if it has none)
                    // and an author (docName if blank), and its modified-by is cleared. With a BW
                    // name, the existing author name is reapplied instead.
                    if (AppUtil.isBlank(bwName)) {
                        if (bwTime == null) {
                            bwTime = AppUtil.now();
                        }
                        if (AppUtil.isBlank(modifiedBy)) {
                            modifiedBy = docName;
                        }
                        ann.setModifiedInfo(bwTime, modifiedBy, true);
                        ann.setModifiedBy((String) null);
                    } else {
                        ann.setAuthorName(modifiedBy, true);
                    }
                    // Per-type defaults apply only when a setting exists for docType, and they
                    // receive the author resolved above.
                    if (DocumentSettings.getStringSetting(DocumentFlags.settingsKey, docType) != null) {
                        AnnotationParser.applyDefaults(ann, DocumentSettings.getStringSetting(DocumentFlags.settingsKey, docType), null, modifiedBy, doc);
                    }
                }
            }
        }
        return list;
    }

    private int anchorX3 = 0;

    // Lays out an arrow annotation (shaft and head) and draws it.
    private final void computeDrawArrow(PageImage page, GraphicsContext gc, Annotation ann, DocumentPanel doc, ActivationListener listener, boolean isEditing) throws Exception {
        boolean isValid;
        LongPoint startLogical = ann.getStartPoint();
        LongPoint endLogical = ann.getEndPoint();
        LongPoint startPixel = mapPointToContext(ann.getHandle1(), gc);
        LongPoint endPixel = mapPointToContext(ann.getHandle2(), gc);
        // A zero-length arrow is never drawn. At the end its highlight is cleared, but only when
        // dirty3 is set and autoAdjust is off.
        if (startLogical.x == endLogical.x && startLogical.y == endLogical.y) {
            isValid = false;
        } else {
            isValid = true;
        }
        LongRectangle previousBounds = ann.getRegion();
        // An existing region must pass checkBounds before any geometry is rebuilt.
        if (isValid && previousBounds != null) {
            isValid = checkBounds(previousBounds, ann, gc, page);
        }
        if (isValid) {
            LongPoint tip = null;
            LongPoint leftWing = null;
            LongPoint rightWing = null;
            if (!autoAdjust) {
                ann.setHighlighted(true);
            }
            ann.resetGeometry();
            if (ann.isDashed()) {
                ann.applyDashStyle();
            }
            PolygonExt lineSegments = new PolygonExt();
            lineSegments.addPoint(startPixel);
            lineSegments.addPoint(endPixel);
            PolygonExt combinedPath = lineSegments.copy();
            PolygonExt arrowHeadPolygon = null;
            PolygonExt anchorPath;
            if (ann.getType() == 5) {
                anchorPath = new PolygonExt();
                anchorPath.addPoint(startPixel);
                arrowHeadPolygon = new PolygonExt();
                int dx = (int) (endLogical.x - startLogical.x);
                int dy = (int) (endLogical.y - startLogical.y);
                // direction of the arrow in radians, normalized to [0, 2*pi]
                double angle = 4.71238898038469D - Math.atan((double) dy / dx);
                // Adding pi for dx > 0 and for vertical shafts moves those directions half a turn.
                // With dx 10, dy 10 the angle goes 5*pi/4, then 9*pi/4, then pi/4 after the wrap.
                if (dx > 0 && dy > 0) {
                    angle = 3.141592653589793D + angle;
                }
                if (dx > 0 && dy < 0) {
                    angle = 3.141592653589793D + angle;
                }
                if (dx == 0 && dy != 0) {
                    angle = 3.141592653589793D + angle;
                }
                if (dy == 0 && dx > 0) {
                    angle = 3.141592653589793D + angle;
                }
                if (angle > 6.283185307179586D) {
                    angle -= 6.283185307179586D;
                }
                // half the opening angle of the arrow head
                double halfAngle = 0.4363323129985824D;
                int lineWidth = ann.getLineWidth();
                if (doc.isPrinting()) {
                    lineWidth *= 2;
                    // Printing doubles the width, and at zoom 100 or below scales it by 100/125 in
                    // integer math: width 3 becomes 6, then 4.
                    if (page.getZoom() <= 100.0d) {
                        lineWidth = lineWidth * 100 / 125;
                    }
                }
                // Head size grows with both line width and arrow size. Unless autoAdjust is on, a
                // fixed 15 is added, multiplied by the rotation steps on rotated pages. Example:
                // width 2 and size 3 give 12, plus 15 is 27.
                int headExtent = lineWidth * 2 * ann.getArrowSize();
                if (!autoAdjust) {
                    if (page.isRotated()) {
                        headExtent += 15 * page.getRotationSteps();
                    } else {
                        headExtent += 15;
                    }
                }
                // Sine feeds the x offset and cosine the y offset, since the lines below subtract
                // offsetY from x and offsetX from y. For angle pi/2 and extent 20 the wings land
                // at (end.x-18, end.y+8) and (end.x-18, end.y-8), 25 degrees either side of the
                // shaft, behind the tip.
                int offsetXLeft = (int) (headExtent * Math.cos(angle + halfAngle));
                int offsetYLeft = (int) (headExtent * Math.sin(angle + halfAngle));
                int offsetXRight = (int) (headExtent * Math.cos(angle - halfAngle));
                int offsetYRight = (int) (headExtent * Math.sin(angle - halfAngle));
                tip = new LongPoint(endLogical.x, endLogical.y);
                leftWing = new LongPoint(endLogical.x - offsetYLeft, endLogical.y - offsetXLeft);
                rightWing = new LongPoint(endLogical.x - offsetYRight, endLogical.y - offsetXRight);
                PolygonExt tempLinePoly = new PolygonExt();
                // Unless the annotation is simple, the shaft stops headExtent/2 (integer division)
                // short of the tip, so it ends inside the head. For angle pi/2 and extent 20 it
                // ends at (end.x-10, end.y).
                if (!ann.isSimple()) {
                    tempLinePoly.addPoint(startLogical);
                    tempLinePoly.addPoint((int) (endLogical.x - headExtent / 2 * Math.cos(1.5707963267948966D - angle)), (int) (endLogical.y - headExtent / 2 * Math.sin(1.5707963267948966D - angle)));
                } else {
                    tempLinePoly.addPoint(startLogical);
                    tempLinePoly.addPoint(endLogical);
                }
                // Points are built in logical coordinates and mapped through the annotation and
                // page mapping first, then into context pixels. All geometry from here on works in
                // those pixels.
                lineSegments = mapPolygonToContext(mapPolygonOf(tempLinePoly, ann, page), gc);
                tip = mapPointToContext(mapPointForAnnotation(tip, ann, page), gc);
                leftWing = mapPointToContext(mapPointForAnnotation(leftWing, ann, page), gc);
                rightWing = mapPointToContext(mapPointForAnnotation(rightWing, ann, page), gc);
                arrowHeadPolygon.addPoint(tip);
                arrowHeadPolygon.addPoint(leftWing);
                arrowHeadPolygon.addPoint(rightWing);
                combinedPath.addPoint(tip);
                combinedPath.addPoint(leftWing);
                combinedPath.addPoint(rightWing);
                anchorPath.addPoint(tip);
                Rectangle headBounds = arrowHeadPolygon.getBoundingBox();
                Rectangle unionBounds = combinedPath.getBoundingBox();
                // The head is flagged only when its box is at least as large as the box of head
                // plus shaft ends, meaning the head covers the whole arrow.
                if (headBounds.width * headBounds.height >= unionBounds.width * unionBounds.height) {
                    ann.setArrowHead(true);
                } else {
                    ann.setArrowHead(false);
                }
            } else {
                // Without a head (any type other than 5) the anchor path is the shaft itself, and
                // arrowHeadPolygon stays null.
                anchorPath = lineSegments.copy();
            }
            PolygonExt pathPolygon = new PolygonExt(lineSegments);
            if (arrowHeadPolygon != null) {
                for (int i = 0; i < arrowHeadPolygon.count(); i++) {
                    pathPolygon.addPoint(arrowHeadPolygon.getPoint(i));
                }
            }
            // The bounds of shaft plus head are stored even when checkBounds rejects them; drawing
            // only happens on a pass.
            LongRectangle pathBounds = new LongRectangle(pathPolygon.getBounds());
            isValid = checkBounds(pathBounds, ann, gc, page);
            ann.setBoundingBox(pathBounds);
            if (isValid) {
                PolygonExt shaftPolygon = buildArrowHead(page, ann, lineSegments, computeArrowSize(ann, page));
                combinedPath.addPoint(lineSegments.getPoint(1));
                PolygonExt shapePolygon = new PolygonExt();
                // exactly one end of the shaft lies inside the head: outline the head together with the shaft
                if ((arrowHeadPolygon.contains(lineSegments.getPoint(0).toAwtPoint()) && !arrowHeadPolygon.contains(lineSegments.getPoint(1).toAwtPoint())) || (!arrowHeadPolygon.contains(lineSegments.getPoint(0).toAwtPoint()) && arrowHeadPolygon.contains(lineSegments.getPoint(1).toAwtPoint()))) {
                    // The outline runs tip, left wing, right band edge crossing, band corners 1
                    // and 0, left band edge crossing, right wing and back to the tip. A crossing
                    // that comes back null is left out, and the outline joins its neighbours
                    // directly.
                    LongPoint leftEdgeInt = intersectSegments(shaftPolygon.getPoint(0), shaftPolygon.getPoint(3), leftWing, rightWing);
                    LongPoint rightEdgeInt = intersectSegments(shaftPolygon.getPoint(1), shaftPolygon.getPoint(2), leftWing, rightWing);
                    shapePolygon.addPoint(tip);
                    shapePolygon.addPoint(leftWing);
                    if (rightEdgeInt != null) {
                        shapePolygon.addPoint(rightEdgeInt);
                    }
                    shapePolygon.addPoint(shaftPolygon.getPoint(1));
                    shapePolygon.addPoint(shaftPolygon.getPoint(0));
                    if (leftEdgeInt != null) {
                        shapePolygon.addPoint(leftEdgeInt);
                    }
                    shapePolygon.addPoint(rightWing);
                    shapePolygon.addPoint(tip);
                } else {
                    // Otherwise the head alone is drawn as a closed triangle.
                    shapePolygon.addPoint(tip);
                    shapePolygon.addPoint(leftWing);
                    shapePolygon.addPoint(rightWing);
                    shapePolygon.addPoint(tip);
                }
                LongRectangle drawnBounds = new LongRectangle();
                drawArrowShape(gc, shapePolygon, ann, true, true, doc, 1, false, drawnBounds, null, 0, isEditing, isEditing);
                LongRectangle textBounds = ann.getHandlesBox();
                if (textBounds != null) {
                    LongRectangle tempBB = ann.getHandlesBox().union(textBounds);
                    ann.setBoundsValues(tempBB.x, tempBB.y, tempBB.width, tempBB.height);
                }
                // The final bounding box is the one drawArrowShape filled in, replacing the path
                // bounds set earlier.
                ann.setBoundingBox(drawnBounds);
                if (ann.isDashed()) {
                    ann.setPathBounds(drawnBounds);
                    boolean proceed = true;
                    // Horizontal or vertical shafts, judged in logical coordinates, pass proceed =
                    // false to the text bounds step.
                    if (startLogical.x == endLogical.x || startLogical.y == endLogical.y) {
                        proceed = false;
                    }
                    // Text bounds are neither computed nor updated for a mirrored context.
                    if (!gc.isMirror()) {
                        AnnotationLayout layout = AnnotationLayout.createLayout(1, ann, page, this.rotation, this.autoAdjust);
                        LongRectangle nestedTextBounds = computeArrowBounds(gc, ann, anchorPath, doc, doc, layout, pathPolygon, proceed, listener, false, false);
                        if (nestedTextBounds != null) {
                            ann.setTextBounds(nestedTextBounds.x, nestedTextBounds.y, nestedTextBounds.width, nestedTextBounds.height);
                        }
                    }
                }
            }
        } else if (this.dirty3 && !autoAdjust) {
            ann.setHighlighted(false);
        }
    }

    private boolean dirty = false;
    private boolean autoAdjust = false;
    private boolean enabled = true;

    /**
     * Highlighted annotations take the host's default color instead of their own base color.
     */
    private final Color pickColor(Annotation ann, boolean highlight, AnnotationHost host) {
        if (highlight) {
            return host.getColor(DocumentFlags.defaultColor);
        }
        return ann.getBaseColor();
    }

    // Four corners of a band of the given width around the first segment of the polygon.
    private PolygonExt buildArrowHead(PageImage pageRef, Annotation ann, PolygonExt linePoly, int arrowSize) {
        double PI_2 = 6.283185307179586D;
        double part = 1.5707963267948966D;
        int endX = linePoly.xpoints[0];
        int endY = linePoly.ypoints[0];
        int startX = linePoly.xpoints[1];
        int startY = linePoly.ypoints[1];
        int vectorX = endX - startX;
        int vectorY = endY - startY;
        double deltaX = vectorX;
        double deltaY = vectorY;
        // This is the direction of point 0 as seen from point 1. asin only covers -pi/2..pi/2, so
        // leftward vectors are mirrored with pi - theta. Coincident points give 0/0 and theta
        // becomes NaN. The int casts below then yield 0, which collapses the band onto the
        // segment.
        double theta = Math.asin(deltaY / Math.sqrt(deltaX * deltaX + deltaY * deltaY));
        if (endX < startX) {
            theta = 3.141592653589793D - theta;
        }
        double leftTheta = theta + part;
        if (leftTheta < 0.0d) {
            leftTheta += PI_2;
        }
        double rightTheta = PI_2 - leftTheta;
        // Example: point 0 at (0,0), point 1 at (10,0), arrowSize 8. Then theta is pi, rightTheta
        // is pi/2 and the offsets are (0,4). The corners are (0,-4), (0,4), (10,4), (10,-4).
        double halfWidth = arrowSize / 2.0d;
        int leftRelX = (int) (halfWidth * Math.cos(rightTheta));
        int leftRelY = (int) (halfWidth * Math.sin(rightTheta));
        LongPoint leftInnerPoint = new LongPoint(endX + leftRelX, endY - leftRelY);
        LongPoint rightInnerPoint = new LongPoint(endX - leftRelX, endY + leftRelY);
        LongPoint leftOuterPoint = new LongPoint(leftInnerPoint.x + (startX - endX), leftInnerPoint.y + (startY - endY));
        LongPoint rightOuterPoint = new LongPoint(rightInnerPoint.x + (startX - endX), rightInnerPoint.y + (startY - endY));
        // Corners 0 and 1 sit at point 0, and corners 2 and 3 at point 1, so edges 0-3 and 1-2 run
        // along the segment. computeDrawArrow depends on this order.
        PolygonExt arrowPoly = new PolygonExt();
        arrowPoly.addPoint(leftInnerPoint);
        arrowPoly.addPoint(rightInnerPoint);
        arrowPoly.addPoint(rightOuterPoint);
        arrowPoly.addPoint(leftOuterPoint);
        return arrowPoly;
    }

    // Crossing point of the segments headPt1-headPt2 and other1-other2, or null when they do not meet.
    private LongPoint intersectSegments(LongPoint headPt1, LongPoint headPt2, LongPoint other1, LongPoint other2) {
        double intersectX = -1.0d;
        double intersectY = -1.0d;
        // A shared endpoint is returned as is, before any slope is computed.
        if (headPt1.equals(other1)) {
            return headPt1;
        }
        if (headPt1.equals(other2)) {
            return headPt1;
        }
        if (headPt2.equals(other1)) {
            return headPt2;
        }
        if (headPt2.equals(other2)) {
            return headPt2;
        }
        // When one segment is a single point, the result is where the perpendicular from that
        // point meets the other segment's line. The box test below keeps it only if it coincides
        // with that point. Two single points give null.
        if (headPt1.equals(headPt2) || other1.equals(other2)) {
            if (headPt1.equals(headPt2) && other1.equals(other2)) {
                return null;
            }
            LongPoint tempNewPt1;
            LongPoint p2;
            LongPoint p3;
            if (headPt1.equals(headPt2)) {
                tempNewPt1 = headPt1;
                p2 = other1;
                p3 = other2;
            } else {
                tempNewPt1 = other1;
                p2 = headPt1;
                p3 = headPt2;
            }
            if (p2.x == p3.x) {
                intersectX = headPt1.x;
                intersectY = tempNewPt1.y;
            } else if (p2.y == p3.y) {
                intersectX = tempNewPt1.x;
                intersectY = headPt1.y;
            } else {
                double m2 = ((double) p2.y - p3.y) / ((double) p2.x - p3.x);
                double b2 = p2.y - ((double) p2.y - p3.y) / ((double) p2.x - p3.x) * p2.x;
                intersectX = (tempNewPt1.y + tempNewPt1.x / m2 - b2) / (m2 + 1.0d / m2);
                intersectY = -intersectX / m2 + tempNewPt1.y + tempNewPt1.x / m2;
            }
        } else {
            // Slopes are doubles, so a vertical segment gives an infinite slope rather than an
            // exception. Equal slopes mean parallel lines and return null. Example: (0,0)-(10,10)
            // against (0,10)-(10,0) gives slopes 1 and -1 and the crossing (5,5).
            double m1 = (double) (headPt1.y - headPt2.y) / (headPt1.x - headPt2.x);
            double b1 = headPt2.y - m1 * headPt2.x;
            double m2 = (double) (other1.y - other2.y) / (other1.x - other2.x);
            double b2 = other2.y - m2 * other2.x;
            if (m1 == m2) {
                return null;
            }
            if (headPt1.x == headPt2.x || other1.x == other2.x) {
                if (headPt1.x == headPt2.x && other1.x == other2.x) {
                    if (headPt1.x != other1.x) {
                        return null;
                    }
                    int maxY = (int) Math.max((int) Math.max((int) Math.max(headPt1.y, headPt2.y), other1.y), other2.y);
                    int minY = (int) Math.min((int) Math.min((int) Math.min(headPt1.y, headPt2.y), other1.y), other2.y);
                    intersectX = headPt1.x;
                    intersectY = minY + ((maxY - minY) / 2);
                } else if (headPt1.x == headPt2.x) {
                    intersectX = headPt1.x;
                    intersectY = (m2 * intersectX) + b2;
                } else {
                    intersectX = other1.x;
                    intersectY = (m1 * intersectX) + b1;
                }
            } else if (headPt1.y == headPt2.y || other1.y == other2.y) {
                if (headPt1.y == headPt2.y && other1.y == other2.y) {
                    int maxX = (int) Math.max((int) Math.max((int) Math.max(headPt1.x, headPt2.x), other1.x), other2.x);
                    int minX = (int) Math.min((int) Math.min((int) Math.min(headPt1.x, headPt2.x), other1.x), other2.x);
                    intersectY = headPt1.y;
                    intersectX = minX + ((maxX - minX) / 2);
                } else if (headPt1.y == headPt2.y) {
                    intersectY = headPt1.y;
                    intersectX = (intersectY - b2) / m2;
                } else {
                    intersectY = other1.y;
                    intersectX = (intersectY - b1) / m1;
                }
            } else {
                intersectX = (other1.y - headPt1.y + (m1 * headPt1.x) - (m2 * other1.x)) / (m1 - m2);
                // y comes from the second line unless its slope or intercept is not finite.
                if (Double.isNaN(m2) || Double.isInfinite(m2) || Double.isNaN(b2) || Double.isInfinite(b2)) {
                    intersectY = (m1 * intersectX) + b1;
                } else {
                    intersectY = (m2 * intersectX) + b2;
                }
            }
        }
        // The crossing must lie within both segments' bounding boxes, not merely on both lines;
        // otherwise the result is null. The long cast truncates the coordinates toward zero.
        long minX1 = Math.min(headPt1.x, headPt2.x);
        long maxX1 = Math.max(headPt1.x, headPt2.x);
        long minY1 = Math.min(headPt1.y, headPt2.y);
        long maxY1 = Math.max(headPt1.y, headPt2.y);
        long minX2 = Math.min(other1.x, other2.x);
        long maxX2 = Math.max(other1.x, other2.x);
        long minY2 = Math.min(other1.y, other2.y);
        long maxY2 = Math.max(other1.y, other2.y);
        long maxMinX = Math.max(minX1, minX2);
        long maxMinY = Math.max(minY1, minY2);
        long minMaxX = Math.min(maxX1, maxX2);
        long minMaxY = Math.min(maxY1, maxY2);
        if (intersectX < maxMinX || intersectX > minMaxX || intersectY < maxMinY || intersectY > minMaxY) {
            return null;
        }
        return new LongPoint((long) intersectX, (long) intersectY);
    }

    private boolean locked = false;
    private String documentKey = null;
    private double scale = 1.0d;

    class WindowCloser extends WindowAdapter {
        private final AnnotationEditor owner;

        WindowCloser() {
            owner = AnnotationEditor.this;
        }

        public void windowClosing(WindowEvent e) {
            owner.closeDialog();
        }
    }

    private int rotation2;

    /**
     * Runs RefreshTask2 on its own thread named by documentKey; updateView failures are swallowed
     * there.
     */
    private final void startRefreshThread() {
        new NamedThread(this.documentKey, new RefreshTask2()).start();
    }

    private static int handleSize2 = 10;
    private DimensionRef activeItem = null;

    class RefreshTask implements Runnable {
        private final AnnotationEditor owner;

        RefreshTask() {
            owner = AnnotationEditor.this;
        }

        public void run() {
            try {
                getImageCache(owner).redraw(getImageCache(owner).getCurrentAnnotation(), false, AppUtil.defaultMode);
            } catch (Exception e) {
            }
        }
    }

    private static int idCounter = 0;
    private int itemCount = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;
    private int hoverIndex = -1;
    private boolean pendingLabel = false;
    private NamedThread labelThread = null;
    private long lastRenderMillis = 0;
    private LongRectangle bottomPanel, dialogFrame;
    private boolean dirty2 = false;
    private boolean dirty3 = false;
    private boolean autoSave = true;
    private boolean dirty4 = false;
    private String prefix = "";
    private Vector extraItems = new Vector();

    /**
     * EDIT access allows any annotation. SAVE access allows only annotations whose shape is
     * drawable. Anything else is refused.
     */
    public static final boolean hasPermission(Annotation ann, String resName) {
        if (DocumentFlags.lookup(resName).isAllowed(DocumentFlags.accessMode, DocumentFlags.Access.EDIT)) {
            return true;
        }
        if (!ann.isShapeDrawable()) {
            return false;
        }
        if (DocumentFlags.lookup(resName).isAllowed(DocumentFlags.accessMode, DocumentFlags.Access.SAVE)) {
            return true;
        }
        return false;
    }

    /**
     * A name match is required. In a document that can edit annotations, the permission check must
     * pass as well.
     */
    public static final boolean isAnnotationVisible(Annotation ann, String currentName, boolean rememberName, DocumentPanel doc) {
        boolean visible = false;
        if (ann.matchesName(currentName, rememberName)) {
            visible = true;
            if (doc.canEditAnnotations()) {
                visible = hasPermission(ann, doc.getResourceName());
            }
        }
        return visible;
    }

    /**
     * Writing needs both isAllowedFor and visibility; failing visibility always makes the result
     * false.
     */
    public static final boolean isAnnotationWritable(Annotation ann, String currentName, boolean rememberName, DocumentPanel doc) {
        boolean writable = false;
        if (ann.isAllowedFor(currentName, rememberName)) {
            writable = true;
            if (!isAnnotationVisible(ann, currentName, rememberName, doc)) {
                writable = false;
            }
        }
        return writable;
    }

    /**
     * Returns null when the class cannot be loaded; the failure is logged, never thrown. A blank
     * class name from the host falls back to a fixed default.
     */
    public static final ReflectionUtil loadSecurityLibrary(String contractError, AnnotationHost host) {
        ReflectionUtil security = null;
        String libName = host.getSecurityClassName();
        if (AppUtil.isBlank(libName)) {
            libName = "com.filenet.wcm.apps.client.securityDlg.WcmSecurityInterface";
        }
        try {
            // The load attempt is logged only when trace level 12 is on.
            if (jiLogManager.isTrace(12)) {
                jiLogManager.logText(contractError, "Loading " + libName + "...");
            }
            security = new ReflectionUtil(Class.forName(libName), contractError);
        } catch (Exception ex) {
            jiLogManager.logText(contractError, "Failed to load Filenet CE Security library: " + libName);
            jiLogManager.logTraceStackTrace(contractError, ex);
        }
        return security;
    }

    static int setInstanceCounter(int i) {
        instanceCounter = i;
        return i;
    }

    static int setIdCounter(int i2) {
        idCounter = i2;
        return i2;
    }

    /**
     * Adds to contentWidth and returns the new total.
     */
    static int addOffsetX(AnnotationEditor annotationEditor, int i2) {
        int i3 = annotationEditor.contentWidth + i2;
        annotationEditor.contentWidth = i3;
        return i3;
    }

    static int addOffsetY(AnnotationEditor annotationEditor, int i2) {
        int i3 = annotationEditor.contentHeight + i2;
        annotationEditor.contentHeight = i3;
        return i3;
    }

    /**
     * Returns the count before incrementing: with itemCount 3 it returns 3 and leaves 4.
     */
    static int nextDrawIndex(AnnotationEditor annotationEditor) {
        int i1 = annotationEditor.itemCount;
        annotationEditor.itemCount = i1 + 1;
        return i1;
    }

    static boolean isReadOnly(AnnotationEditor editor) {
        return editor.dirty4;
    }

    static ImageView2 getImageCache(AnnotationEditor editor) {
        return editor.annotationImage;
    }

    static void paintImage(AnnotationEditor editor, Graphics graphics, ImageView2 imageCache, ActivationListener eventTarget) {
        editor.drawAnnotations(graphics, imageCache, eventTarget);
    }

    static String getDocumentKey(AnnotationEditor editor) {
        return editor.documentKey;
    }

    static boolean isEnabled(AnnotationEditor editor) {
        return editor.autoSave;
    }

    static Image renderImage(AnnotationEditor editor, int x, int y, int width, int height, int style, ActivationListener eventTarget, Color bgColor, Observer observer, int options) {
        return editor.createImage(x, y, width, height, style, eventTarget, bgColor, observer, options);
    }

    static String getStatusText(AnnotationEditor editor) {
        return editor.prefix;
    }

    static String describeItem(AnnotationEditor editor, int index) {
        return editor.resourceString(index);
    }

    static Vector getItemList(AnnotationEditor editor) {
        return editor.extraItems;
    }

    static boolean isBusy(AnnotationEditor editor) {
        return editor.busy;
    }

    static int getLastSelection(AnnotationEditor editor) {
        return editor.hoverIndex;
    }

    static boolean setSuppressEvents(AnnotationEditor editor, boolean flag) {
        editor.pendingLabel = flag;
        return flag;
    }

    static long setLastTimestamp(AnnotationEditor editor, long timestamp) {
        editor.lastRenderMillis = timestamp;
        return timestamp;
    }

    static void dispatchEvent(AnnotationEditor editor, ClickEvent event) {
        editor.handleEvent(event);
    }

    static NamedThread setWorker(AnnotationEditor editor, NamedThread namedThread) {
        editor.labelThread = namedThread;
        return namedThread;
    }

    static boolean setLocked(AnnotationEditor editor, boolean flag) {
        editor.locked = flag;
        return flag;
    }

    static boolean isLocked(AnnotationEditor editor) {
        return editor.locked;
    }

    static int getSelectedIndex(AnnotationEditor editor) {
        return editor.rotation2;
    }

    static String getSourceName(AnnotationEditor annotationEditor) {
        return annotationEditor.text;
    }

    static boolean isDirty(AnnotationEditor editor) {
        return editor.dirty2;
    }

}
