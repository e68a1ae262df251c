/*
 * A WordArt preset whose two horizontal lines have their end points placed by fourteen formulas
 * over one adjust value, which defaults to 10800.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

import java.util.ArrayList;

/**
 * Plain WordArt text (shape type 136): the text is fitted between two lines whose ends follow
 * the adjust value.
 */
public class WordArtShapeType extends ShapeType
{
    public WordArtShapeType()
    {
        typeId = 136;
        path = "m@7,l@8,m@5,21600l@6,21600e";
        adjustDefaults = "10800";
        formulas = new ArrayList<String>();
        formulas.add("sum #0 0 10800");
        formulas.add("prod #0 2 1");
        formulas.add("sum 21600 0 @1");
        formulas.add("sum 0 0 @2");
        formulas.add("sum 21600 0 @3");
        // At the default 10800, @0 is 0, so each "if" takes its last argument. This gives @5 = 0,
        // @6 = 21600, @7 = 0 and @8 = 21600. Both lines then span the full width, at y 0 and y
        // 21600.
        formulas.add("if @0 @3 0");
        formulas.add("if @0 21600 @1");
        formulas.add("if @0 0 @2");
        formulas.add("if @0 @4 21600");
        formulas.add("mid @5 @6");
        formulas.add("mid @8 @5");
        formulas.add("mid @7 @8");
        formulas.add("mid @6 @7");
        formulas.add("sum @6 0 @5");
        connectionSites = "@9,0;@10,10800;@11,21600;@12,10800";
        textRect = "0,0,21600,21600";
    }
}
