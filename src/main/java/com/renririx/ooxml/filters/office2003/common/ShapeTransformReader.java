/*
 * Builds a FillRect of four edge offsets from table properties 256 to 259, setting each edge only
 * when its property exists.
 */
package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyTable;

public class ShapeTransformReader {
    // property values are 16.16 fixed-point fractions, scaled here to 100000 per unit
    public static FillRect readTransform(PropertyTable table) {
        final FillRect transform = new FillRect();
        // A stored 65536 becomes 100000.0 and 32768 becomes 50000.0.
        if (ShapeAttributeUtil.getPropertyValue(256, table) != -1) {
            transform.setLeft(ShapeAttributeUtil.getPropertyValue(256, table) * 100000.0 / 65536.0);
        }
        if (ShapeAttributeUtil.getPropertyValue(257, table) != -1) {
            transform.setTop(ShapeAttributeUtil.getPropertyValue(257, table) * 100000.0 / 65536.0);
        }
        if (ShapeAttributeUtil.getPropertyValue(258, table) != -1) {
            transform.setRight(ShapeAttributeUtil.getPropertyValue(258, table) * 100000.0 / 65536.0);
        }
        if (ShapeAttributeUtil.getPropertyValue(259, table) != -1) {
            transform.setBottom(ShapeAttributeUtil.getPropertyValue(259, table) * 100000.0 / 65536.0);
        }
        // Returns null when all four edges read zero, so stored zero offsets give the same result
        // as no transform.
        if (transform.getLeft() == 0 && transform.getRight() == 0 && transform.getBottom() == 0 && transform.getTop() == 0) {
            return null;
        }
        return transform;
    }
}
