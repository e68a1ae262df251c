package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/**
 * A shape whose type is not set (shape type 0xFFF): it has no geometry.
 */
public class OmittedShapeType extends ShapeType
{
    public OmittedShapeType()
    {
        typeId = 4095;
        filled = false;
    }
}
