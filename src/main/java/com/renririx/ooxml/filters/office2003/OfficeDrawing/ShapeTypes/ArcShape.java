/*
 * Defines a filled shape made of an arc of the full 0 to 21600 ellipse, closed by a line along the
 * bottom and a short rise at x 20990.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

public class ArcShape extends ShapeType
{
    public ArcShape()
    {
        typeId = 131;
        filled = true;
        kind = 0;
        path = "ar,,21600,21600,18685,18165,10677,21597l20990,21597r,-3432xe";
        connectionSites = "Rectangle";
        textRect = "3163,3163,18437,18437";
    }
}
