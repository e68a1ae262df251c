package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/**
 * The ellipse (shape type 3), drawn as a VML oval.
 */
public class ImageShapeType extends ShapeType
{
    public ImageShapeType()
    {
        typeId = 3;
        path = "m10800,qx,10800,10800,21600,21600,10800,10800,xe";
        connectionSites = "10800,0;3163,3163;0,10800;3163,18437;10800,21600;18437,18437;21600,10800;18437,3163";
        textRect = "3163,3163,18437,18437";
    }
}
