/*
 * Defines a filled shape with a flat top and straight sides down to y 17255, ending in a point at
 * 10800,21600; text stays above the point.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

public class PentagonShape extends ShapeType
{
    public PentagonShape()
    {
        typeId = 177;
        filled = true;
        kind = 0;
        path = "m,l21600,r,17255l10800,21600,,17255xe";
        connectionSites = "Rectangle";
        textRect= "0,0,21600,17255";
    }
}
