/*
 * Defines a filled triangle with a full-width top edge and its apex at 10800,21600; text sits in
 * the upper half, up to y 10800.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

public class TriangleShape extends ShapeType
{
    public TriangleShape()
    {
        typeId = 128;
        filled = true;
        kind = 0;
        path = "m,l21600,,10800,21600xe";
        connectionSites = "10800,0;5400,10800;10800,21600;16200,10800";
        textRect= "5400,0,16200,10800";
    }
}
