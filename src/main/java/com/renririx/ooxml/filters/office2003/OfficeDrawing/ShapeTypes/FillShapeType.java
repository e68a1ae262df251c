package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/**
 * The picture frame (shape type 75): a rectangle filled with a picture.
 */
public class FillShapeType extends ShapeType
{
    public FillShapeType()
    {
        typeId = 75;
        filled = false;
        path = "m,l,21600r21600,l21600,xe";
        connectionSites = "Rectangle";
    }
}
