/*
 * VML shape type in a 21600-unit coordinate space whose path bends at the x position given by
 * formula @0.
 */
package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.vml.ShapeType;

public class LineShapeType extends ShapeType {
    public LineShapeType() {
        formulas = new String[]{"val #0"};
        path = "m,l@0,0@0,21600,21600,21600e";
        setCoordSizeX(21600.0F);
        setCoordSizeY(21600.0F);
    }
}
