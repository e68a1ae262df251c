/*
 * Evaluates a DrawingML geometry against a bounding rectangle. Adjust values and guide formulas
 * are computed into a map from name to Double, the text rectangle is resolved from that map, and
 * each path element becomes a ShapePath that receives this object. Operands go through
 * resolveValue, which accepts numeric literals, names already in the map and built-in names
 * derived from the bounds. Guides are evaluated in document order, so a formula that names a
 * later, non-built-in guide gets 0. An earlier definition of a name is never replaced.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Geometry of a shape: guides, text rectangle and paths from <a:pathLst>.
 */

public class ShapeGeometry {

    /**
     * Raw map from guide name to Double; parseGuides fills it, and resolveValue reads it and adds
     * built-in names on first use.
     */
    private HashMap guides = new HashMap();
    // define the boundary of this path
    private Rectangle2D.Float bounds;
    // Rectangle2D for text
    private Rectangle2D.Float textRect = null;

    /**
     * Stays null when the geometry has no pathLst or no path children.
     */
    private ArrayList paths;

    public ShapeGeometry( XmlElement e, Rectangle2D.Float bounds, XmlElement avLst ) {

        this.bounds = bounds;
        // The caller's adjust list is parsed before the geometry's own avLst, and the first
        // definition of a name wins, so supplied adjustments override the defaults in the geometry
        // element.
        if ( avLst != null )
            parseGuides( avLst );

        parse( e );
    }

    public boolean parse( XmlElement e ) {

        if ( e == null)
            return false;

        // The order matters: adjust values first, then guide formulas that may use them, then the
        // text rectangle and paths that use both.
        XmlElement avList = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "avLst");
        if ( avList != null )
            parseGuides( avList );

        XmlElement gdList = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "gdLst");
        if ( gdList != null )
            parseGuides( gdList );

        XmlElement rect = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "rect" );
        if ( rect != null )
            parseTextRect( rect );

        XmlElement pathLst = e.getChild( "http://schemas.openxmlformats.org/drawingml/2006/main", "pathLst");
        // Returning false here still leaves the guides and the text rectangle set.
        if ( pathLst == null )
            return false;

        XmlElement[] path = pathLst.getChildren( "http://schemas.openxmlformats.org/drawingml/2006/main", "path" );
        if ( path == null )
            return false;

        paths = new ArrayList();
        for ( int i = 0; i < path.length; i ++ )
            paths.add( new ShapePath( path[i], this ) );

        return true;
    }

    private void parseGuides( XmlElement e ) {

        XmlElement[] values = e.getChildren( "http://schemas.openxmlformats.org/drawingml/2006/main", "gd" );
        if ( values == null )
            return;

        for ( int i = 0; i < values.length; i ++ ) {
            String var = values[i].getAttribute( null, "name", false ); // Guide Name
            String fmla = values[i].getAttribute( null, "fmla", false ); //fmla"="+- adj 0 3471"
            // Guides with an empty name or formula are skipped.
            if ( var.length() == 0 || fmla.length() == 0 )
                continue;

            // the first definition of a guide wins
            if ( guides.containsKey( var ) ) {
            }
            else
                guides.put( var, evaluateFormula( fmla ) );
        }
    }

    /**
     * Splits the formula on single spaces into an operator and up to three operands, resolving
     * each operand; absent operands count as 0.0. For "+- adj 0 3471" with adj 50000 the result is
     * 50000 + 0 - 3471 = 46529. An unknown operator or any exception yields null.
     */
    private Double evaluateFormula( String fmla ) {

        Double result = null;
        String[] parts = null;
        double parts2 = 0.0;
        double parts3 = 0.0;
        double parts4 = 0.0;

        try {
           parts = fmla.split(" ",0 );
           if ( parts == null || parts.length < 2)
               return null;

           parts2 = resolveValue( parts[1], false );
            if ( parts.length > 2 )
                parts3 = resolveValue( parts[2], false );

            if ( parts.length > 3 )
                parts4 = resolveValue( parts[3], false );

            if ( parts[0].equals( "val" ) )
                result = new Double( parts2 );
            else if ( parts[0].equals( "+-" ) ) {
                result = new Double( parts2 + parts3 - parts4 );
            }
            else if ( parts[0].equals( "*/" ) ) {
                result = new Double( parts2 * parts3 / parts4 );
            }
            else if ( parts[0].equals( "+/" ) ) {

                result = new Double( (parts2 + parts3) / parts4);
            }
            else if ( parts[0].equals( "?:" ) ) {
                // Picks the second operand when the first is positive, else the third; zero counts
                // as not positive.
                result = new Double( ( ( parts2 > 0 ) ? parts3 : parts4 ) );
            }
            else if ( parts[0].equals( "abs" ) ) {
                result = new Double( Math.abs(parts2) );
            }
            else if ( parts[0].equals( "at2" ) ) {
                // Angle of the point with x the first operand and y the second, in 60000ths of a
                // degree: "at2 1 1" gives 45 * 60000 = 2700000.
                result = new Double( Math.toDegrees(Math.atan2(parts3, parts2)) * 60000 );
            }
            else if ( parts[0].equals( "cat2" ) ) {
                // A second operand of 0 with a non-zero third points along y: 0 here, and plus or minus the first for sat2.
                result = new Double( parts2 * Math.cos( Math.atan2( parts4, parts3 ) ) );
            }
            else if ( parts[0].equals( "cos" ) ) {
                // The angle operand is in 60000ths of a degree, so "cos 10 5400000" gives 10 *
                // cos(90 degrees), about 0.
                result = new Double( parts2 * Math.cos( Math.toRadians( parts3 / 60000 ) ) );
            }
            else if ( parts[0].equals( "max" ) ) {
                result = new Double( Math.max( parts2, parts3 ) );
            }
            else if ( parts[0].equals( "min" ) ) {
                result = new Double( Math.min( parts2, parts3 ) );
            }
            else if ( parts[0].equals( "mod" ) ) {
                // Root of the sum of squares of all three operands: "mod 3 4 0" gives 5.
                result = new Double( Math.sqrt( Math.pow( parts2, 2 ) + Math.pow( parts3, 2 ) + Math.pow( parts4, 2 ) ) );
            }
            else if ( parts[0].equals( "pin" ) ) {
                  // Clamps the second operand between the first as lower bound and the third as
                  // upper bound: "pin 0 70000 50000" gives 50000.
                  result = ( parts3 < parts2 ) ? new Double( parts2 )
                      : ( parts3 > parts4 ) ? new Double( parts4 )
                          : new Double( parts3 );
            }
            else if ( parts[0].equals( "sat2" ) ) {
                  result = new Double( parts2 * Math.sin( Math.atan2( parts4, parts3 ) ) );
            }
            else if ( parts[0].equals( "sin" ) ) {
                result = new Double( parts2 * Math.sin( Math.toRadians( parts3 / 60000) ) );
            }
            else if ( parts[0].equals( "sqrt" ) ) {
                result = new Double( Math.sqrt( parts2 ) );
            }
            else if ( parts[0].equals( "tan" ) ) {
                result = new Double( parts2 * Math.tan( Math.toRadians( parts3 / 60000) ) );
            }
        }
        catch ( Exception e ){
            result = null;
        }

        return result;
    }

    /**
     * Returns the value of a numeric literal, of a known guide,
     * or of a built-in guide name (which is then cached).
     * The second argument is not used.
     */
    public double resolveValue( String token, boolean adjustValue ) {

        // A null or empty token resolves to 0.0.
        if ( token == null || token.length() == 0 )
            return 0.0;

        // A token counts as a literal when its first character, and its second if present, is a
        // digit, '.' or '-', so "-5" and "0" parse as numbers while "3cd4" fails on 'c' and is
        // looked up as a name. Built-in angle names use the same 60000ths of a degree as the trig
        // operators, for example cd4 = 5400000 / 60000 = 90 degrees.
        double result;
        // numeric literal
        if ( ( isNumericChar( token.charAt( 0 ) ) )
                && ( token.length() == 1 || ( isNumericChar( token.charAt( 1 ) ) ) ) )
            return Double.parseDouble( token );
        // its a token, return its matched value
        else if ( guides.containsKey( token ) )
            return ( ( Double )guides.get( token ) ).doubleValue();
        // lookup for the special case and cache it in the HashMap
        if ( token.equals( "3cd4" ) )
            result = 1.62E7;
        else if ( token.equals( "3cd8" ) )
            result = 8.1E6;
        else if ( token.equals( "5cd8" ) )
            result = 1.35E7;
        else if ( token.equals( "7cd8" ) )
            result = 1.89E7;
        else if ( token.equals( "cd2" ) )
            result = 1.08E7;
        else if ( token.equals( "cd4" ) )
            result = 5.4E6;
        else if ( token.equals( "cd8" ) )
            result = 2.7E6;
        else if ( token.equals( "l" ) )
            result =  0 ;
        else if ( token.equals( "t" ) )
            result =  0 ;
        else if ( token.equals( "b" ) )
            result =  bounds.height ;
        else if ( token.equals( "r" ) )
            result =  bounds.width ;
        else if ( token.equals( "w" ) )
           result = bounds.width;
        else if ( token.equals( "h" ) )
           result = bounds.height;
        else if ( token.equals( "hc" ) )
           result = bounds.width / 2.0f;
        else if ( token.equals( "vc" ) )
           result = bounds.height / 2.0f;
        else if ( token.equals( "hd2" ) )
           result = bounds.height / 2.0f;
        else if ( token.equals( "hd4" ) )
           result = bounds.height / 4.0f;
        else if ( token.equals( "hd5" ) )
           result = bounds.height / 5.0f;
        else if ( token.equals( "hd6" ) )
           result = bounds.height / 6.0f;
        else if ( token.equals( "hd8" ) )
           result = bounds.height / 8.0f;
        else if ( token.equals( "wd2" ) )
           result = bounds.width / 2.0f;
        else if ( token.equals( "wd4" ) )
           result = bounds.width / 4.0f;
        else if ( token.equals( "wd5" ) )
           result = bounds.width / 5.0f;
        else if ( token.equals( "wd6" ) )
           result = bounds.width / 6.0f;
        else if ( token.equals( "wd8" ) )
           result = bounds.width / 8.0f;
        else if ( token.equals( "wd10" ) )
           result = bounds.width / 10.0f;
        //ls = max(w,h), ss = min( w, h )
        else if ( token.equals( "ls" ) )
           result = ( bounds.width > bounds.height) ?  bounds.width : bounds.height;
        else if ( token.equals( "ss" ) )
           result = ( bounds.width < bounds.height) ?  bounds.width : bounds.height;
        else if ( token.equals( "ssd2" ) )
           result = ( bounds.width < bounds.height) ?  bounds.width / 2.0f : bounds.height / 2.0f;
        else if ( token.equals( "ssd4" ) )
           result = ( bounds.width < bounds.height) ?  bounds.width / 4.0f : bounds.height / 4.0f;
        else if ( token.equals( "ssd6" ) )
           result = ( bounds.width < bounds.height) ?  bounds.width / 6.0f : bounds.height / 6.0f;
        else if ( token.equals( "ssd8" ) )
           result = ( bounds.width < bounds.height) ?  bounds.width / 8.0f : bounds.height / 8.0f;
        else if ( token.equals( "ssd16" ) )
           result = ( bounds.width < bounds.height) ?  bounds.width / 16.0f : bounds.height / 16.0f;
        else if ( token.equals( "ssd32" ) )
           result = ( bounds.width < bounds.height) ?  bounds.width / 32.0f : bounds.height / 32.0f;
        else
           return 0.0;

        // cache the known token values.
        guides.put( token, new Double( result ) );
        // A built-in name is stored on first use so later lookups hit the map; bounds is fixed at
        // construction, so cached size values stay consistent. Unknown names return 0.0 without
        // being cached.
        return result;
    }

    //  <a:rect l="l" t="t" r="r" b="b"/>
    private void parseTextRect( XmlElement e ) {

        // Each side may be a literal, a guide or a built-in name; the usual l, t, r and b span the
        // whole bounds.
        float l = (float) resolveValue(e.getAttribute(null, "l", false), true);
        float t = (float) resolveValue(e.getAttribute(null, "t", false), true);
        float r = (float) resolveValue(e.getAttribute(null, "r", false), true);
        float b = (float) resolveValue(e.getAttribute(null, "b", false), true);
        // Width and height are absolute differences, so swapped edges still give a positive size;
        // all values are divided by 12700, so r=1270000 with l=0 gives width 100.
        textRect = new Rectangle2D.Float( l/12700, t/12700, Math.abs(r-l) / 12700, Math.abs(b-t) / 12700);
    }

    // whether the character can be part of a number
    private static boolean isNumericChar( char ch ) {

        // Spaces and commas are rejected first; after that '0', '.', '-' and the digits 1 to 9
        // qualify, and any other character fails Integer.parseInt and returns false.
        if ( ch == ' ' || ch ==',' )
            return false;

        try {
            if ( ch == '0' || ch == '.' || ch == '-' ||
                    Integer.parseInt( String.valueOf( ch ) ) > 0 )
                return true;
        }
        catch ( NumberFormatException e ) {
            return false;
        }

        return false;
    }

    public Rectangle2D.Float getBounds() { return bounds; }

    public Rectangle2D.Float getTextRect() { return textRect; }

    public ArrayList getPaths() { return paths; }

}
