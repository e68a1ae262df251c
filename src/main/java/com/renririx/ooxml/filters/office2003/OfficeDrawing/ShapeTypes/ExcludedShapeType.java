package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/**
 * A host control (shape type 201): the control draws itself, so the shape has no geometry.
 */
public class ExcludedShapeType extends ShapeType
{
    public ExcludedShapeType()
    {
        typeId = 201;
        filled = false;
    }
}
