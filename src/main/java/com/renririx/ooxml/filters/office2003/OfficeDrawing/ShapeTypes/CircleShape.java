/*
 * Defines a filled circle whose path also draws a horizontal and a vertical line through the
 * centre at 10800, both marked nofill.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

public class CircleShape extends ShapeType
{
    public CircleShape()
    {
        typeId = 124;
        filled = true;
        kind = 0;
        path = "m10800,qx,10800,10800,21600,21600,10800,10800,xem,10800nfl21600,10800em10800,nfl10800,21600e";
        // There are eight connection points: the four axis ends at 0, 10800 and 21600, plus the
        // four corners of the text box.
        connectionSites = "10800,0;3163,3163;0,10800;3163,18437;10800,21600;18437,18437;21600,10800;18437,3163";
        textRect = "3163,3163,18437,18437";
    }
}
