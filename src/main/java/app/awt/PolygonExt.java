/*
 * Extends java.awt.Polygon with constructors from arrays, from another polygon or from a
 * rectangle. Helpers append points given as LongPoint, Point, another PolygonExt or a
 * LongRectangle. Long coordinates are narrowed to int on the way in. Points are read back as new
 * LongPoint objects or through the raw backing arrays, and pointsText renders the vertices for
 * toString.
 */
package app.awt;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

import app.util.TextUtil;

/* An extended Polygon. The polygon can be specified
   as a sequence of points (x,y). */
public class PolygonExt extends Polygon {

/* Constructor */
public PolygonExt() {
  super( );
}

/* Constructor */
public PolygonExt(final int[] x,
                  final int[] y,
                  final int n) {
  super(x, y, n);
}

/* Constructor */
public PolygonExt(final Polygon p) {
  super(p.xpoints,
        p.ypoints,
        p.npoints);
}

/* Constructor */
public PolygonExt(final Rectangle r) {
  super();
  // Corners go in top-left, top-right, bottom-right, bottom-left, which is clockwise on screen
  // because y grows downward.
  super.addPoint( r.x, r.y );
  super.addPoint( r.x + r.width, r.y );
  super.addPoint( r.x + r.width, r.y + r.height );
  super.addPoint( r.x, r.y + r.height );
}

/* public methods */

/* PolygonExt */
public final PolygonExt copy() {
  // Only the first npoints entries are vertices; the backing arrays may be longer.
  return( new PolygonExt(this.xpoints,
                         this.ypoints,
                         this.npoints) );
}

/* void */
public final void addPoint(final LongPoint p) {
  super.addPoint((int)p.x, (int)p.y);
}

/* void */
public final void addPoint(final Point p) {
  super.addPoint(p.x,
                 p.y);
}

/* void */
public final void addPolygon(final PolygonExt p) {
  int i, n;
  LongPoint akt;

  // The count is read once before the loop. If p is this same polygon, the appends grow npoints,
  // but the loop still stops at the original count, so the vertices are duplicated once.
  n = p.count();
  for(i=0; i<n; i++) {
    akt = p.getPoint(i);
    super.addPoint((int)akt.x, (int)akt.y);
  }
}

/* void */
public final void addRectangle( final LongRectangle r )
{
  // Uses the same corner order as the Rectangle constructor. The sums are formed in long before
  // the cast.
  super.addPoint( ( int )r.x, ( int )r.y );
  super.addPoint( ( int )( r.x + r.width ), ( int )r.y );
  super.addPoint( ( int )( r.x + r.width ), ( int )( r.y + r.height ) );
  super.addPoint( ( int )r.x, ( int )( r.y + r.height ) );
}

/* int */
public final int count() {
  return( this.npoints );
}

/* int[] */
public final int[] xs() {
  // Returns the backing array itself, which may be longer than count(), so callers should read
  // only the first count() entries.
  return( this.xpoints );
}

/* int[] */
public final int[] ys() {
  return( this.ypoints );
}

/* LongPoint */
public final LongPoint getPoint(final int index) {

    // Each call builds a new LongPoint from the int arrays.
    return( new LongPoint(this.xpoints[index],
                          this.ypoints[index]) );

}//sub getPoint

/* LongPoint[] */
public final LongPoint[] getPoints() {
    LongPoint[] p;
    int i;

    p = new LongPoint[this.npoints];

    for(i=0; i<this.npoints; i++)
        p[i] = new LongPoint(this.xpoints[i],
                             this.ypoints[i]);

    return(p);

}//function getPoints

/* String */
public String toString() {

    String output;

output = "Polygon";

// Any exception is swallowed, so the text keeps whatever had been appended before it.
try {
  output += "(";
  output += this.pointsText();
  output += ")";
}
catch(final Exception e) {
}

return( output );

} // function toString

/* String */
public String pointsText() {
  String output;

output = "";

try {

  // Produces text such as "(1,2), (3,4)" before sanitizing. An empty polygon gives an empty
  // string.
  for( int i=0; i<this.npoints; i++ ) {
  	if(i>0) output += ", ";
  	output += "(" + this.xpoints[i] + "," + this.ypoints[i] + ")";
  }

}
catch(Exception e) {
}

return( TextUtil.sanitize( output ) );
}

}//class PolygonExt
