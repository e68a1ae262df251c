package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/**
 * The rounded rectangle (shape type 2), drawn as a VML roundrect; the path is its outline
 * without the rounding.
 */
public class PictureShapeType extends ShapeType
{
    public PictureShapeType()
    {
        typeId = 2;
        path = "m,l,21600r21600,l21600,xe";
        adjustDefaults = "3600";
        connectionSites = "Rectangle";
        textRect = "0,0,21600,21600";
    }
}
