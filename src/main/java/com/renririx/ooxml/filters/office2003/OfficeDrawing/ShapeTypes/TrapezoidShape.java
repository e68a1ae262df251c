/*
 * Defines a filled shape over a full-width base whose top edge slopes from y 4292 at the left to 0
 * at the right.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

public class TrapezoidShape extends ShapeType
{
    public TrapezoidShape()
    {
        typeId = 118;
        filled = true;
        kind = 0;
        path = "m,4292l21600,r,21600l,21600xe";
        // The first site, 10800,2146, is the midpoint of the sloped top edge, halfway between y
        // 4292 and 0.
        connectionSites = "10800,2146;0,10800;10800,21600;21600,10800";
        textRect= "0,4291,21600,21600";
    }
}
