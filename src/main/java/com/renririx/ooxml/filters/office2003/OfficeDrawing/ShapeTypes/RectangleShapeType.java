/*
 * A fixed rectangle preset whose path, connection sites and text box cover the whole 21600 by
 * 21600 space; it keeps the default fill.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/**
 * The rectangle (shape type 1).
 */
public class RectangleShapeType extends ShapeType
{
    public RectangleShapeType()
    {
        typeId = 1;
        path = "m,l,21600r21600,l21600,xe";
        connectionSites = "Rectangle";
        textRect = "0,0,21600,21600";
    }
}
