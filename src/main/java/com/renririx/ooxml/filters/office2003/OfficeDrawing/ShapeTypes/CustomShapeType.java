package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/**
 * A shape with its own geometry (shape type 0), given by its VML path.
 */
public class CustomShapeType extends ShapeType
{
    public CustomShapeType(String path)
    {
        typeId = 0;
        this.path = path;
    }
}
