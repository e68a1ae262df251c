package app.annotate;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import app.awt.ItemList;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentFlags;
import app.image.PageImage;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import ji.v1event.ClickEvent;
import valritor.util.StartupUtil;

public class AnnotationEditor {
    private AnnotationDrawer renderer;
    private boolean paused = false;
    private LongRectangle buttonArea = null;
    private int bufferSize = 4;
    private boolean drawing2 = false;
    private Button undoControl2 = null;
    private String documentKey = null;
    private ItemList drawer = null;
    private int clickX = 0;

    /**
     * Returns false while buttonArea is null.
     */
    public final boolean hitTest(Point p) {
        boolean result = false;
        if ((buttonArea != null) && (buttonArea.contains(p.x, p.y))) {
            result = true;
        }
        return (result);
    }

    /**
     * Runnable that dispatches a ClickEvent for the last selection. It clears the worker reference
     * on every exit path.
     */
    class ActionFireTask implements Runnable {
        int annotType = 0;
        int delay = 0;
        boolean repeat = true;

        public ActionFireTask(int i, int cx, boolean b) {
            annotType = i;
            delay = cx;
            repeat = b;
        }

        public final void run() {
            try {
                StartupUtil.log(Config.logLevel, 37, getDocumentKey(AnnotationEditor.this));
                // Fires only while busy and with a selection index of 0 or more. Otherwise it only
                // logs and clears the worker.
                if (isBusy(AnnotationEditor.this) && (getLastSelection(AnnotationEditor.this) >= 0)) {
                    setSuppressEvents(AnnotationEditor.this, true);
                    setLastTimestamp(AnnotationEditor.this, System.currentTimeMillis());
                    // The page is read from the image cache when the task runs, not when it was
                    // created.
                    dispatchEvent(AnnotationEditor.this, new ClickEvent(getImageCache(AnnotationEditor.this), 1, annotType, delay,
                            getImageCache(AnnotationEditor.this).getCurrentPage(), repeat, getDocumentKey(AnnotationEditor.this)));
                }
            } catch (Exception e) {
                // Any failure is swallowed, and the finally block still runs.
                return;
            } finally {
                // Clears the worker whether the click fired, was skipped or threw.
                setWorker(AnnotationEditor.this, null);
            }
        }
    }

    // i is the handle index; 999 rescales the whole annotation by the drag offset.
    public final void adjustAnnotation(int i, int dx, int dy, Annotation a, int rotation, int mirror, Graphics g2d, PageImage imageCache) {
        // A busy editor ignores the adjustment entirely, and removeAnnotation is not reached.
        if (isBusy2()) {
            return;
        }
        // A null annotation changes nothing and is not passed to removeAnnotation.
        if (a != null) {
            try {
                drawing2 = true;
                LongRectangle boundsr;
                LongPoint oldOrigin;
                long oldX;
                long oldY;
                LongPoint endp;
                PolygonExt shape;

                // oi is a working copy, so wrapping the vertex index leaves i unchanged.
                int oi = i;

                int j = 0;
                int[] src;

                // Only whole-annotation scaling undoes the view transform here. Rotation 90
                // negates dy, 180 negates both, and 270 negates dx. Mirror bit 1 then negates dx
                // and bit 2 negates dy. Example: rotation 180, mirror 1, (5, 3) becomes (5, -3).
                // Handle drags get the raw deltas, and each type applies its own mapping.
                if (i == 999) {
                    switch (rotation) {
                    case 90:
                        dy = -dy;
                        break;
                    case 180:
                        dx = -dx;
                        dy = -dy;
                        break;
                    case 270:
                        dx = -dx;
                        break;
                    }
                    if ((mirror & 1) > 0) {
                        dx = -dx;
                    }
                    if ((mirror & 2) > 0) {
                        dy = -dy;
                    }
                }

                Rectangle rec;

                double sx = 1.0;
                double sy = 1.0;

                // Stamps use twice Config.minSize as their smallest allowed side, while the other
                // types test against Config.minSize itself.
                int mw = Config.minSize * 2;
                int mh = Config.minSize * 2;
                // Types with no case here only get updateBounds.
                switch (a.getType()) {
                case 1:
                    // Handle 0 moves the left and top edges, 1 the right and top, 2 the right and
                    // bottom, 3 the left and bottom. Moving a left or top edge shifts x or y and
                    // shrinks the size by the same amount, so the opposite edge stays fixed.
                    // Example: x 10, width 50, dx 5 gives x 15, width 45.
                    boundsr = a.getRect();
                    switch (i) {
                    case 0: {
                        boundsr.x += dx;
                        boundsr.width -= dx;
                        boundsr.y += dy;
                        boundsr.height -= dy;
                        a.setChanged(true);
                        break;
                    }
                    case 1: {
                        boundsr.width += dx;
                        boundsr.y += dy;
                        boundsr.height -= dy;
                        a.setChanged(true);
                        break;
                    }
                    case 2: {
                        boundsr.width += dx;
                        boundsr.height += dy;
                        a.setChanged(true);
                        break;
                    }
                    case 3: {
                        boundsr.x += dx;
                        boundsr.width -= dx;
                        boundsr.height += dy;
                        a.setChanged(true);
                        break;
                    }
                    case 999:
                        boolean scalable = true;
                        mapPointToGraphics(a, g2d);
                        rec = a.getShape().getBounds();
                        Rectangle r = a.getRect().toRectangle();
                        // Integer halves are divided as doubles: rect width 100, shape width 100
                        // and dx 10 give 60 / 50 = 1.2. A shape bound under 2 pixels wide makes
                        // the divisor zero, which yields Infinity or NaN rather than an exception.
                        sx = (double) Math.abs((r.width / 2) + dx) / (double) (rec.width / 2);
                        sy = (double) Math.abs((r.height / 2) + dy) / (double) (rec.height / 2);
                        if (scalable) {
                            resizeAnnotation(a, sx, sy, g2d, imageCache, dx, dy);
                        }
                        break;
                    }
                    // Overhang past the left or top edge is cut from the size so the opposite edge
                    // stays put: x -4, width 30 becomes x 0, width 26. The next two lines trim the
                    // far edge to the image: x 90, width 20 on a 100-wide image gives width 10.
                    if (boundsr.x < 0) {
                        boundsr.width = boundsr.width + boundsr.x;
                        boundsr.x = 0;
                    }
                    if (boundsr.y < 0) {
                        boundsr.height = boundsr.height + boundsr.y;
                        boundsr.y = 0;
                    }
                    boundsr.width = (boundsr.x + boundsr.width) > imageCache.width ? imageCache.width - boundsr.x : boundsr.width;
                    boundsr.height = (boundsr.y + boundsr.height) > imageCache.height ? imageCache.height - boundsr.y : boundsr.height;
                    // The 999 path has already resized through resizeAnnotation. So only handle
                    // drags commit boundsr, and only when both sides reach Config.minSize.
                    if ((boundsr.width >= Config.minSize) && (boundsr.height >= Config.minSize) && i != 999) {
                        a.setRect(boundsr.x, boundsr.y, boundsr.width, boundsr.height);
                        a.setPolygon(null);
                    }
                    break;
                case 2:
                    oldOrigin = a.getOrigin();
                    oldX = a.getX();
                    oldY = a.getY();
                    // Any rotation other than 0 or 180 takes this branch, and 270 negates both
                    // deltas relative to 90. Here handles 0 and 3 change X and handles 1 and 2
                    // change Y, the reverse of the other branch. mirror is not read here.
                    if ((rotation != 0) && (rotation != 180)) {
                        int ndx = dx;
                        int ndy = dy;

                        if (rotation == 270) {
                            ndx = -ndx;
                            ndy = -ndy;
                        }

                        switch (i) {
                        case 0: {
                            oldX += -ndx;
                            a.setChanged(true);
                            break;
                        }
                        case 1: {
                            oldY += -ndy;
                            a.setChanged(true);
                            break;
                        }
                        case 2: {
                            oldY += ndy;
                            a.setChanged(true);
                            break;
                        }
                        case 3: {
                            oldX += ndx;
                            a.setChanged(true);
                            break;
                        }
                        case 999:
                            oldX += dx;
                            oldY += dy;
                            mapPointToGraphics(a, g2d);
                            shape = a.getShape();
                            int[] xPoints = shape.xs();
                            int[] yPoints = shape.ys();
                            // The ratio is taken against the second shape point. A shape with
                            // fewer than two points throws into the outer catch. A zero coordinate
                            // there gives Infinity or NaN, not an exception.
                            sx = (double) oldX / (double) xPoints[1];
                            sy = (double) oldY / (double) yPoints[1];
                            resizeAnnotation(a, sx, sy, g2d, imageCache, dx, dy);
                            break;
                        }
                        // This branch has no image-bounds test; only the minimum size and the 999
                        // exclusion gate the commit. The new oldX/oldY go to setOrigin while the
                        // previous origin goes to setAnchor.
                        if ((oldX >= Config.minSize) && (oldY >= Config.minSize) && i != 999) {
                            a.setOrigin(oldX, oldY);
                            a.setAnchor(oldOrigin.x, oldOrigin.y);
                            a.setPolygon(null);
                        }
                    } else {
                        // Rotation 180 negates both deltas, then the mirror bits flip dx and dy.
                        // In this branch handles 0 and 3 change Y and handles 1 and 2 change X.
                        int ndx = dx;
                        int ndy = dy;
                        if (rotation == 180) {
                            ndx = -ndx;
                            ndy = -ndy;
                        }
                        if ((mirror & 1) > 0) {
                            ndx = -ndx;
                        }
                        if ((mirror & 2) > 0) {
                            ndy = -ndy;
                        }
                        switch (i) {
                        case 0: {
                            oldY += (long) -ndy;
                            a.setChanged(true);
                            break;
                        }
                        case 1: {
                            oldX += (long) ndx;
                            a.setChanged(true);
                            break;
                        }
                        case 2: {
                            oldX += (long) -ndx;
                            a.setChanged(true);
                            break;
                        }
                        case 3: {
                            oldY += (long) ndy;
                            a.setChanged(true);
                            break;
                        }
                        case 999:
                            oldX += dx;
                            oldY += dy;
                            mapPointToGraphics(a, g2d);
                            shape = a.getShape();
                            int[] xPoints = shape.xs();
                            int[] yPoints = shape.ys();
                            sx = (double) oldX / (double) xPoints[1];
                            sy = (double) oldY / (double) yPoints[1];
                            resizeAnnotation(a, sx, sy, g2d, imageCache, dx, dy);
                            break;
                        }
                        if ((oldX >= Config.minSize) && (oldY >= Config.minSize) && i != 999) {
                            boolean limits = true;
                            // The change is committed only if origin plus and minus oldX/oldY lies
                            // strictly inside the image. With origin.x 50 and oldX 20 on a
                            // 100-wide page, 30 > 0 and 70 < 100, so it passes. oldX 50 fails
                            // because 0 is not above 0.
                            if ((oldOrigin.x - oldX) <= 0) {
                                limits = false;
                            }
                            if ((oldOrigin.y - oldY) <= 0) {
                                limits = false;
                            }
                            if ((oldOrigin.x + oldX) >= imageCache.width) {
                                limits = false;
                            }
                            if ((oldOrigin.y + oldY) >= imageCache.height) {
                                limits = false;
                            }
                            if (limits) {
                                a.setOrigin(oldX, oldY);
                                a.setAnchor(oldOrigin.x, oldOrigin.y);
                                a.setPolygon(null);
                            }
                        }
                    }
                    break;
                case 3:
                case 6:
                    if (i == 999) {
                        PolygonExt p = a.getPoly();
                        mapPointToGraphics(a, g2d);
                        rec = a.getShape().getBounds();
                        Rectangle r = p.getBounds();
                        sx = (double) Math.abs((r.width / 2) + dx) / (double) (rec.width / 2);
                        sy = (double) Math.abs((r.height / 2) + dy) / (double) (rec.height / 2);
                        resizeAnnotation(a, sx, sy, g2d, imageCache, dx, dy);
                    } else {
                        PolygonExt p = a.getPoly();
                        j = p.count();
                        src = p.xs();
                        int[] dest = p.ys();
                        a.setPolygon(null);
                        // The vertex index wraps. With 4 points, i = 4 selects vertex 0 and i = -1
                        // selects vertex 3.
                        if (oi >= j) {
                            oi = 0;
                        }
                        if (oi < 0) {
                            oi = j - 1;
                        }
                        src[oi] += dx;
                        dest[oi] += dy;
                        a.setChanged(true);
                        shape = new PolygonExt(src, dest, j);
                        a.setShape((Polygon) shape);
                        a.setPolygon(null);
                    }
                    // j is still 0 on the 999 path. So the current stroke width is re-applied only
                    // after a vertex drag on a three-point freeform shape.
                    if (a.isFreeform()) {
                        if (j == 3) {
                            a.setStrokeWidth(a.getStrokeWidth());
                        }
                    }
                    break;
                case 4:
                case 5:
                    oldOrigin = a.getOrigin();
                    endp = a.getEnd();
                    switch (i) {
                    // Handle 0 moves the start point and handle 1 the end point. Handles 2 and 999
                    // both scale the whole line.
                    case 0: {
                        a.setPolygon(null);
                        oldOrigin.x += dx;
                        oldOrigin.y += dy;
                        a.setChanged(true);
                        break;
                    }
                    case 1: {
                        a.setPolygon(null);
                        endp.x += dx;
                        endp.y += dy;
                        a.setChanged(true);
                        break;
                    }
                    case 2:
                    case 999:
                        mapPointToGraphics(a, g2d);
                        shape = a.getShape();
                        int[] xPoints = shape.xs();
                        int[] yPoints = shape.ys();
                        sx = 1.0D;
                        sy = 1.0D;
                        // If this throws, the factors keep 1.0 or whatever was computed first, and
                        // the resize still runs.
                        try {
                            // Equal shape points on an axis keep that factor at 1.0 instead of
                            // dividing by zero. Example: an x span of 0 to 100 drawn from 0 to 100
                            // with dx 10 gives (10 + 50) / 50 = 1.2.
                            if (xPoints[1] != xPoints[0]) {
                                sx = (double) (dx + Math.abs(endp.x - oldOrigin.x) / 2.0D)
                                        / (double) (Math.abs(xPoints[1] - xPoints[0]) / 2.0D);
                            }
                            if (yPoints[1] != yPoints[0]) {
                                sy = (double) (dy + Math.abs(endp.y - oldOrigin.y) / 2.0D)
                                        / (double) (Math.abs(yPoints[1] - yPoints[0]) / 2.0D);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        resizeAnnotation(a, sx, sy, g2d, imageCache, dx, dy);
                        break;
                    }
                    // A span of at least Config.minSize on either axis is enough, so a purely
                    // horizontal or vertical line can be committed. Handle 2 and 999 were already
                    // applied through resizeAnnotation.
                    if ((Math.abs(endp.x - oldOrigin.x) >= Config.minSize
                            || Math.abs(endp.y - oldOrigin.y) >= Config.minSize)
                            && i != 999 && i != 2) {
                        a.setAnchor(oldOrigin.x, oldOrigin.y);
                        a.setEnd(endp.x, endp.y);
                        a.setPolygon(null);
                    }
                    // Runs for every handle, including scaling, so the scale always follows the
                    // radius divided by the current zoom.
                    if (a.isScalable()) {
                        a.setScale(a.getRadius() / imageCache.getZoom());
                    }
                    break;
                case 7:
                    // Without a renderer this type is left unchanged apart from updateBounds.
                    if (renderer != null) {
                        renderer.transform(a, i, dx, dy, rotation, mirror, imageCache.width, imageCache.height);
                    }
                    break;
                case 9:
                    // A blended stamp with a renderer is handled entirely by the renderer. It
                    // skips the clamp and setRect below.
                    if ((renderer != null) && a.isBlended()) {
                        renderer.transform(a, i, dx, dy, rotation, mirror, imageCache.width, imageCache.height);
                        break;
                    }
                    boundsr = a.getRect();
                    Dimension d = a.getDimension();
                    int rotationa = a.getRotation();
                    int pr = a.getPageIndex();
                    // rr combines getPageIndex() with the annotation's own rotation. When rr is 90
                    // or 270, the branches below route dx into height and dy into width, since the
                    // stamp's axes are then crossed with the screen's.
                    int rr = AppUtil.normalizeAngle3(pr + rotationa);
                    long oldW = boundsr.width;
                    long oldH = boundsr.height;
                    switch (i) {
                    case 0: {
                        if (rotationa == 180) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.y += dy;
                                boundsr.height += dy;
                                boundsr.width += dx;
                                boundsr.x += dx;
                            } else {
                                boundsr.x += dx;
                                boundsr.height += dx;
                                boundsr.width += dy;
                                boundsr.y += dy;
                            }
                        } else {
                            if (rotationa == 90) {
                                if ((rr == 90) || (rr == 270)) {
                                    boundsr.y += dy;
                                    boundsr.width -= dy;
                                    boundsr.height += dx;
                                    boundsr.x += dx;
                                } else {
                                    boundsr.y += dy;
                                    boundsr.height -= dy;
                                    boundsr.x += dx;
                                    boundsr.width += dx;
                                }
                            } else if (rotationa == 270) {
                                if ((rr != 90) && (rr != 270)) {
                                    boundsr.width -= dx;
                                    boundsr.height += dy;
                                    boundsr.x += dx;
                                    boundsr.y += dy;
                                } else {
                                    boundsr.width += dy;
                                    boundsr.y += dy;
                                    boundsr.x += dx;
                                    boundsr.height -= dx;
                                }
                            } else {
                                boundsr.x += dx;
                                boundsr.y += dy;
                                if ((rr == 90) || (rr == 270)) {
                                    boundsr.width -= dy;
                                    boundsr.height -= dx;
                                } else {
                                    boundsr.width -= dx;
                                    boundsr.height -= dy;
                                }
                            }
                        }
                        // Only the dimension that did not change is recomputed from d. For d of
                        // 200 x 100, a new width of 80 forces height 40. If the width is
                        // unchanged, the width follows the new height instead.
                        if (a.isFixedAspect()) {
                            if (oldW != boundsr.width) {
                                boundsr.height = (int) ((double) boundsr.width * (double) d.height / (double) d.width);
                            } else {
                                boundsr.width = (int) ((double) boundsr.height * (double) d.width / (double) d.height);
                            }
                        }
                        if ((boundsr.width < mw) || (boundsr.height < mw)) {
                            // This break leaves only the switch on i, so the clamp below still
                            // runs. The size test before setRect still keeps an undersized
                            // rectangle from being committed, but setChanged and the resize are
                            // skipped. The same holds for the matching breaks in the other handle
                            // cases and in the 999 case.
                            break;
                        }
                        a.setChanged(true);
                        // With noStampRescale set, handle drags change the rectangle but skip
                        // resizeAnnotation. Whole-stamp scaling at 999 always resizes.
                        if (!DocumentSettings.getBooleanSetting(DocumentFlags.noStampRescale, documentKey)) {
                            resizeAnnotation(a, 1.0D, 1.0D, g2d, imageCache, 0, 0);
                        }
                        break;
                    }
                    case 1: {
                        if (rotationa == 180) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.y += dy;
                                boundsr.height += dy;
                                boundsr.width -= dx;
                            } else {
                                boundsr.y += dy;
                                boundsr.width += dy;
                                boundsr.height -= dx;
                            }
                        } else if (rotationa == 90) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.x += dx;
                                boundsr.height += dy;
                                boundsr.width += dx;
                            } else {
                                boundsr.width += dy;
                                boundsr.height += dx;
                                boundsr.x += dx;
                            }
                        } else if (rotationa == 270) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.x += dx;
                                boundsr.width -= dx;
                                boundsr.height -= dy;
                            } else {
                                boundsr.width -= dy;
                                boundsr.x += dx;
                                boundsr.height -= dx;
                            }
                        } else {
                            if ((rr == 90) || (rr == 270)) {
                                boundsr.width -= dy;
                                boundsr.y += dy;
                                boundsr.height += dx;
                            } else {
                                boundsr.width += dx;
                                boundsr.y += dy;
                                boundsr.height -= dy;
                            }
                        }
                        if (a.isFixedAspect()) {
                            if (oldW != boundsr.width) {
                                boundsr.height = (int) ((double) boundsr.width * (double) d.height / (double) d.width);
                            } else {
                                boundsr.width = (int) ((double) boundsr.height * (double) d.width / (double) d.height);
                            }
                        }
                        if ((boundsr.width < mw) || (boundsr.height < mw)) {
                            break;
                        }
                        a.setChanged(true);
                        if (!DocumentSettings.getBooleanSetting(DocumentFlags.noStampRescale, documentKey)) {
                            resizeAnnotation(a, 1.0D, 1.0D, g2d, imageCache, 0, 0);
                        }
                        break;
                    }
                    case 2: {
                        if (rotationa == 180) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.width -= dx;
                                boundsr.height -= dy;
                            } else {
                                boundsr.height -= dx;
                                boundsr.width -= dy;
                            }
                        } else if (rotationa == 90) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.width -= dx;
                                boundsr.height += dy;
                            } else {
                                boundsr.width += dy;
                                boundsr.height -= dx;
                            }
                        } else if (rotationa == 270) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.width += dx;
                                boundsr.height -= dy;
                            } else {
                                boundsr.width -= dy;
                                boundsr.height += dx;
                            }
                        } else {
                            if ((rr == 90) || (rr == 270)) {
                                boundsr.width += dy;
                                boundsr.height += dx;
                            } else {
                                boundsr.width += dx;
                                boundsr.height += dy;
                            }
                        }
                        if (a.isFixedAspect()) {
                            if (oldW != boundsr.width) {
                                boundsr.height = (int) ((double) boundsr.width * (double) d.height / (double) d.width);
                            } else {
                                boundsr.width = (int) ((double) boundsr.height * (double) d.width / (double) d.height);
                            }
                        }
                        if ((boundsr.width < mw) || (boundsr.height < mw)) {
                            break;
                        }
                        a.setChanged(true);
                        if (!DocumentSettings.getBooleanSetting(DocumentFlags.noStampRescale, documentKey)) {
                            resizeAnnotation(a, 1.0D, 1.0D, g2d, imageCache, 0, 0);
                        }
                        break;
                    }
                    case 3: {
                        if (rotationa == 180) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.height -= dy;
                                boundsr.width += dx;
                                boundsr.x += dx;
                            } else {
                                boundsr.x += dx;
                                boundsr.height += dx;
                                boundsr.width -= dy;
                            }
                        } else if (rotationa == 90) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.width -= dx;
                                boundsr.height -= dy;
                                boundsr.y += dy;
                            } else {
                                boundsr.height -= dx;
                                boundsr.width -= dy;
                                boundsr.y += dy;
                            }
                        } else if (rotationa == 270) {
                            if ((rr != 90) && (rr != 270)) {
                                boundsr.width += dx;
                                boundsr.height += dy;
                                boundsr.y += dy;
                            } else {
                                boundsr.height += dx;
                                boundsr.width += dy;
                                boundsr.y += dy;
                            }
                        } else {
                            if ((rr == 90) || (rr == 270)) {
                                boundsr.x += dx;
                                boundsr.width += dy;
                                boundsr.height -= dx;
                            } else {
                                boundsr.x += dx;
                                boundsr.width -= dx;
                                boundsr.height += dy;
                            }
                        }
                        if (a.isFixedAspect()) {
                            if (oldW != boundsr.width) {
                                boundsr.height = (int) ((double) boundsr.width * (double) d.height / (double) d.width);
                            } else {
                                boundsr.width = (int) ((double) boundsr.height * (double) d.width / (double) d.height);
                            }
                        }
                        if ((boundsr.width < mw) || (boundsr.height < mw)) {
                            break;
                        }
                        a.setChanged(true);
                        if (!DocumentSettings.getBooleanSetting(DocumentFlags.noStampRescale, documentKey)) {
                            resizeAnnotation(a, 1.0D, 1.0D, g2d, imageCache, 0, 0);
                        }
                        break;
                    }
                    case 999: {
                        // With plainStampScaling unset, which edges move depends on both rotationa
                        // and rr. Rotation values other than 0, 90, 180 or 270 leave boundsr
                        // unchanged in this branch. With the setting on, only the size grows,
                        // swapped when rr is 90 or 270.
                        if (!DocumentSettings.getBooleanSetting(DocumentFlags.plainStampScaling, documentKey)) {
                            if (rr == 0) {
                                boundsr.width += dx;
                                boundsr.height += dy;
                            } else {
                                switch (rotationa) {
                                case 0:
                                    switch (rr) {
                                    case 90: {
                                        boundsr.y -= dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 180: {
                                        boundsr.x -= dx;
                                        boundsr.y -= dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 270: {
                                        boundsr.x -= dx;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    }
                                    break;
                                case 90:
                                    switch (rr) {
                                    case 90: {
                                        boundsr.x += dx;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 180: {
                                        boundsr.x += dx;
                                        boundsr.y -= dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 270: {
                                        boundsr.y -= dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    }
                                    break;
                                case 180:
                                    switch (rr) {
                                    case 90: {
                                        boundsr.y += dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 180: {
                                        boundsr.x += dx;
                                        boundsr.y += dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 270: {
                                        boundsr.x += dx;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    }
                                    break;
                                case 270:
                                    switch (rr) {
                                    case 90: {
                                        boundsr.x -= dx;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 180: {
                                        boundsr.x -= dx;
                                        boundsr.y += dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    case 270: {
                                        boundsr.y += dy;
                                        boundsr.width += dx;
                                        boundsr.height += dy;
                                        break;
                                    }
                                    }
                                    break;
                                }
                            }
                        } else if ((rr == 90) || (rr == 270)) {
                            boundsr.width += dy;
                            boundsr.height += dx;
                        } else {
                            boundsr.width += dx;
                            boundsr.height += dy;
                        }
                        // Whole-stamp scaling always keeps the previous proportions, whatever
                        // isFixedAspect says: 100 x 50 widened by 20 becomes 120 x 60.
                        if (oldW != boundsr.width) {
                            boundsr.height = (int) ((double) boundsr.width * (double) oldH / (double) oldW);
                        } else {
                            boundsr.width = (int) ((double) boundsr.height * (double) oldW / (double) oldH);
                        }
                        if ((boundsr.width < mw) || (boundsr.height < mw)) {
                            break;
                        }
                        a.setChanged(true);
                        resizeAnnotation(a, 1.0D, 1.0D, g2d, imageCache, 0, 0);
                        break;
                    }
                    }
                    // Unlike the rectangle case, a negative x or y is zeroed without shortening
                    // the size, so the far edge shifts. x -4, width 30 becomes x 0, width 30
                    // before the right-edge trim.
                    boundsr.x = boundsr.x < 0 ? 0 : boundsr.x;
                    boundsr.y = boundsr.y < 0 ? 0 : boundsr.y;
                    boundsr.width = (boundsr.x + boundsr.width) > imageCache.width ? imageCache.width - boundsr.x : boundsr.width;
                    boundsr.height = (boundsr.y + boundsr.height) > imageCache.height ? imageCache.height - boundsr.y : boundsr.height;
                    // A stamp that is not floating never gets setRect here, even after an
                    // otherwise valid drag.
                    if ((boundsr.width < mw) || (boundsr.height < mw) || !a.isFloating()) {
                        break;
                    }
                    a.setRect(boundsr.x, boundsr.y, boundsr.width, boundsr.height);
                    a.setPolygon(null);
                    break;
                }
                // Skipped when anything above throws, for example an index error from a shape with
                // too few points. The outer catch swallows the error, so the caller sees no
                // failure.
                a.updateBounds();
            } catch (Exception ex) {
                // ignore
            }
            // Runs for every non-null annotation, whether the switch finished or threw, and
            // whether or not any geometry was committed.
            removeAnnotation(a);
        }
    }
}
