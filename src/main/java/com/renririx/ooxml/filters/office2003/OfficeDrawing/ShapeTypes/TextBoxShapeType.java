package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/**
 * The line (shape type 20), drawn as a VML line.
 */
public class TextBoxShapeType extends ShapeType
{
    public TextBoxShapeType()
    {
        typeId = 20;
        filled = false;
        path = "m,l21600,21600e";
    }
}
