/*
 * Finds the horizontal free spans of a line. The constructor starts from one bounding rectangle
 * and subtracts each obstacle in list order, and getSpans converts the remaining rectangles to
 * TextSegments from their min x to their max x. Each subtraction keeps a rectangle's full height
 * and splits it only along x, into the parts left and right of the overlap.
 */
package com.renririx.ooxml.layoutengine.text;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class LineSpanFinder {
    private Rectangle2D bounds;
    /**
     * Must be non-null, because the constructor iterates over it.
     */
    private ArrayList obstacles = null;
    private ArrayList freeRects = new ArrayList();
    private double lineY;

    public LineSpanFinder(Rectangle2D rect, ArrayList shapes, double y) {
        this.bounds = rect;
        this.obstacles = shapes;
        this.lineY = y;
        splitByObstacles();
    }

    public ArrayList getSpans() {
        ArrayList list = new ArrayList();

        for (int i = 0; i < freeRects.size(); i++) {
            Rectangle2D rect = (Rectangle2D) freeRects.get(i);
            list.add(new TextSegment(rect.getMinX(), rect.getMaxX()));
        }
        return list;
    }

    private void splitByObstacles() {
        freeRects.add(bounds);

        for (int i = 0; i < obstacles.size(); i++) {
            subtractObstacle((Rectangle2D) obstacles.get(i));
        }
    }

    private void subtractObstacle(Rectangle2D obstacle) {
        ArrayList newFreeRectangles = new ArrayList();

        for (int i = 0; i < freeRects.size(); i++) {
            newFreeRectangles.addAll(subtractRect((Rectangle2D) freeRects.get(i), obstacle));
        }
        // Replaced rather than edited in place, so rectangles produced for this obstacle are not
        // tested against it again.
        freeRects = newFreeRectangles;
    }

    private ArrayList subtractRect(Rectangle2D rect, Rectangle2D obstacle) {
        ArrayList list = new ArrayList();

        // When lineY is positive and less than the rectangle's max y, the rectangle is kept whole
        // without testing the obstacle.
        if ((0 < lineY) && (lineY < rect.getMaxY())) {
            list.add(rect);
            return list;
        }

        if (obstacle.contains(rect)) {
            return list;
        }

        if (!rect.intersects(obstacle)) {
            list.add(rect);
            return list;
        }
        Rectangle2D intersection = rect.createIntersection(obstacle);

        // Example: a rectangle from x 0 to 500 with an overlap from 200 to 300 leaves 0 to 200 and
        // 300 to 500; an overlap touching an edge leaves only one side.
        if (rect.getMinX() < intersection.getMinX()) {
            double rmX = rect.getMinX();
            double rmY = rect.getMinY();
            double rhX = intersection.getMinX() - rect.getMinX();
            double rhY = rect.getHeight();
            list.add(new Rectangle2D.Double(rmX, rmY, rhX, rhY));
        }

        if (intersection.getMaxX() < rect.getMaxX()) {
            double rmX = intersection.getMaxX();
            double rmY = rect.getMinY();
            double rhX = rect.getMaxX() - intersection.getMaxX();
            double rhY = rect.getHeight();
            list.add(new Rectangle2D.Double(rmX, rmY, rhX, rhY));
        }
        return list;
    }
}
