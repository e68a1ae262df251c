/*
 * Reads one custom-geometry path: its fill mode, stroke flag, coordinate width and height, and its
 * drawing commands. Each child becomes a DashPreset holding the command name and its numbers.
 * Point coordinates are resolved through the owning geometry, rescaled from the path's own size to
 * the geometry bounds and converted from EMU to points. Arc radii become points and arc angles
 * become degrees. Unrecognised children, and curves with the wrong point count or a failed point,
 * are dropped.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

import java.util.ArrayList;

/**
 * This class represent a path element.  It contains path width and height, fill rules and list of drawing commands
 */
public class ShapePath {
    /**
     * Size of the path's coordinate space; when it is 0, coordinates are converted without
     * rescaling.
     */
    float width = 0;
    float height = 0;

    private boolean stroke = true;
    /**
     * Kept as the raw attribute text, "norm" unless the path sets fill.
     */
    private String fill = "norm";
    private ArrayList commands = null;

    public ShapePath( XmlElement element, ShapeGeometry geometry) {
        parse( element, geometry );
    }

    /**
     * A null element or geometry returns false and leaves commands null.
     */
    private boolean parse(XmlElement element, ShapeGeometry geometry) {

        if ( element == null || geometry == null ) {
            return false;
        }

        if ( element.hasAttribute(null,"fill" )) {
            fill = element.getAttribute(null,"fill", false );
        }

        if ( element.hasAttribute(null,"stroke" )) {
            stroke = element.getBooleanAttribute(null,"stroke",true);
        }
        
        if ( element.hasAttribute(null,"w" )) {
            width = element.getFloatAttribute(null,"w", 0.0F );
        }

        if ( element.hasAttribute(null,"h" )) {
            height = element.getFloatAttribute(null,"h", 0.0F );
        }

        XmlElement[] elements = element.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main",null);

        // commands stays null when there is no children array, and becomes an empty list when
        // every child is dropped.
        if ( elements != null ) {
            commands =  new ArrayList();
        }

        for ( int i = 0; elements != null && i < elements.length; i++) {

            DashPreset item = parseCommand( elements[i], geometry);

            if ( item != null) {
                commands.add(item);
            }
        }

        
        return true;
    }

    /**
     * Local names match case-insensitively; close carries no numbers.
     */
    private DashPreset parseCommand( XmlElement element, ShapeGeometry geometry ) {

        if (  element.getLocalName().compareToIgnoreCase("moveTo")  == 0 ) {
            return parseMoveTo( element, geometry );
        }
        else if (  element.getLocalName().compareToIgnoreCase("lnTo")  == 0 ) {
            return parseLineTo( element, geometry );
        }
        else if (  element.getLocalName().compareToIgnoreCase("cubicBezTo")  == 0 ) {
            return parseCubicBezier( element, geometry );
        }
        else  if ( element.getLocalName().compareToIgnoreCase("quadBezTo")  == 0 ) {
            return parseQuadBezier( element, geometry );
        }
        else  if ( element.getLocalName().compareToIgnoreCase("arcTo")  == 0 ) {
            return parseArcTo( element, geometry );
        }
        else  if (  element.getLocalName().compareToIgnoreCase("close")  == 0 ) {
            return new DashPreset("close", null);
        }

        return null;
        
    }

	private DashPreset parseMoveTo(XmlElement element, ShapeGeometry geometry) {

        // Only the first pt child is used; when there is none, the command is dropped.
        XmlElement pt = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "pt");

        if ( pt == null ) {
            return null;
        }

        float[] points = parsePoint( pt, geometry);


        return new DashPreset("moveTo", points );
    }
    
    
    private DashPreset parseLineTo(XmlElement element, ShapeGeometry geometry) {
        XmlElement pt = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "pt");

        if ( pt == null ) {
            return null;
        }

        float[] points = parsePoint( pt, geometry);


        return new DashPreset("lnTo", points );
    }
    
    private DashPreset parseCubicBezier( XmlElement element, ShapeGeometry geometry ) {
        XmlElement[] pts = element.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "pt");


        // Exactly three points are required, control, control and end; any other count, or a point
        // that fails, drops the command.
        if ( pts == null || pts.length != 3 ) {
            return null;
        }

        float[] c1 = parsePoint( pts[0], geometry);
        float[] c2 = parsePoint( pts[1], geometry);
        float[] p = parsePoint( pts[2], geometry);

        if ( c1 == null || c2 == null || p == null ) {
            return null;
        }

        float [] points = new float[6];

       points[0] = c1[0];// Control Point vector
       points[1] = c1[1];
       points[2] = c2[0];// Control Point vector
       points[3] = c2[1];
       points[4] = p[0];// End point
       points[5] = p[1];

        return new DashPreset( "cubicBezTo", points );
    }

    
    private DashPreset parseQuadBezier( XmlElement element, ShapeGeometry geometry ) {
        XmlElement[] pts = element.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "pt");

        // Exactly two points are required, one control and one end.
        if ( pts == null || pts.length != 2 ) {
            return null;
        }

        float[] c1 = parsePoint( pts[0], geometry);
        float[] p = parsePoint( pts[1], geometry);

        if ( c1 == null || p == null ) {
            return null;
        }

        float [] points = new float[4];

       points[0] = c1[0];// Control Point vector
       points[1] = c1[1];
       points[2] = p[0];// End point
       points[3] = p[1];

        return new DashPreset( "quadBezTo", points );
        
    }

    private DashPreset parseArcTo( XmlElement element, ShapeGeometry geometry ) {

        // Radii are divided by 12700 EMU per point and angles by 60000 per degree, so a stAng of
        // 5400000 becomes 90.
        float hR  =  (float)geometry.resolveValue(element.getAttribute(null,"hR", false ), false) / 12700f;
        float wR  =  (float)geometry.resolveValue(element.getAttribute(null,"wR", false ), false) / 12700f;
        float stAng  =  (float)geometry.resolveValue(element.getAttribute(null,"stAng", false ), false) / (float)60000 ;

        float swAng  =  (float)geometry.resolveValue(element.getAttribute(null,"swAng", false ), false)/ (float)60000 ;

        // Order in the array: width radius, height radius, start angle, sweep angle.
        float [] points = new float[4];
        
        points[0] = wR;
        points[1] = hR;
        points[2] = stAng;
        points[3] = swAng;

        return new DashPreset( "arcTo", points );


    }

    /**
     * Any exception while resolving or scaling returns null instead of a point.
     */
    private float[] parsePoint( XmlElement element, ShapeGeometry geometry) {

        float[] points = new float[2];

        try {

            //Since Coordinates are specified in EMU, we need to convert coordinates to points
            
            float x = (float)geometry.resolveValue(element.getAttribute(null,"x", false ), width > 0  ? false : false);
            float y = (float)geometry.resolveValue(element.getAttribute(null,"y", false ),   height > 0 ? false : false);

            
            // Rescales from the path's coordinate space to the geometry bounds before the EMU
            // conversion: with w 21600 and a bounds width of 914400, x 10800 becomes 457200, and
            // then 457200 × 72 / 914400 = 36 points.
            if ( width > 0 && width != geometry.getBounds().width) {
                x = x *  (geometry.getBounds().width / width);
            }

            // 914400 EMU make one inch of 72 points; this conversion runs whether or not the value
            // was rescaled.
            x = x * (72f/914400);

            
            // y is rescaled the same way against the bounds height.
            if ( height > 0 && height  != geometry.getBounds().height ) {
                y = y * ( geometry.getBounds().height / height);
            }

            y = y * (72f/914400);
            
            points[0] = x;
            points[1] = y;

            return points;

        } catch ( Exception err ) {
            return null;
        }

        
    }



    /**
     * Null when the element had no children array or parsing returned early.
     */
    public ArrayList getCommands() {
        return commands;
    }


    public boolean isStroke() {
        return stroke;
    }


    public String getFill() {
        return fill;
    }


   
}
