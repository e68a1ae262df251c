/*
 * Defines a filled four-sided shape whose full-width top edge narrows to a bottom edge running
 * from 4360 to 17240.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

public class SkewedTriangleShape extends ShapeType
{
    public SkewedTriangleShape()
    {
        typeId = 119;
        filled = true;
        kind = 0;
        path = "m,l21600,,17240,21600r-12880,xe";
        connectionSites = "10800,0;2180,10800;10800,21600;19420,10800";
        textRect= "4321,0,17204,21600";
    }
}
