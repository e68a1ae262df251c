package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

/**
 * An adjust handle of a preset shape.
 */
public class ShapeHandle
{
    public String position;
}
