/*
 * Defines a filled hexagon with points at mid-height 10800; its top and bottom edges run from 4353
 * to 17214, and text sits in that band.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

public class HexagonShape extends ShapeType
{
    public HexagonShape()
    {
        typeId = 117;
        filled = true;
        kind = 0;
        path = "m4353,l17214,r4386,10800l17214,21600r-12861,l,10800xe";
        connectionSites = "Rectangle";
        textRect= "4353,0,17214,21600";
    }
}
