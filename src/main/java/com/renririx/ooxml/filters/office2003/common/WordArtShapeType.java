/*
 * VML shape type in a 21600-unit space whose curved path is driven by three formulas derived from
 * adjust value #0.
 */
package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.vml.ShapeType;

public class WordArtShapeType extends ShapeType {
    public WordArtShapeType() {
        formulas = new String[]{"mid #0 0", "val #0", "mid #0 21600"};
        path = "m,c@0,0@1,5400@1,10800@1,16200@2,21600,21600,21600e";
        setCoordSizeX(21600.0F);
        setCoordSizeY(21600.0F);
    }
}
