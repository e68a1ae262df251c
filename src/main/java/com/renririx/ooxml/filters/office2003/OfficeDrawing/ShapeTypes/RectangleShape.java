/*
 * Defines a filled rectangle over the whole 0 to 21600 square, with rectangle-style connection
 * points and no text box set here.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

public class RectangleShape extends ShapeType
{
    public RectangleShape()
    {
        typeId = 109;
        filled = true;
        kind = 0;
        path = "m,l,21600r21600,l21600,xe";
        connectionSites = "Rectangle";
    }
}
