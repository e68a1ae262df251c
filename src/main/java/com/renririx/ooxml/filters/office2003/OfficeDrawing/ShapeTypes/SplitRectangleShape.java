/*
 * Defines a filled rectangle with two unfilled vertical lines at x 2610 and 18990; the text box
 * sits between them.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

public class SplitRectangleShape extends ShapeType
{
    public SplitRectangleShape()
    {
        typeId = 112;
        filled = true;
        kind = 0;
        path = "m,l,21600r21600,l21600,xem2610,nfl2610,21600em18990,nfl18990,21600e";
        connectionSites = "Rectangle";
        textRect= "2610,0,18990,21600";
    }
}
