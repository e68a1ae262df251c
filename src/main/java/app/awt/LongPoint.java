package app.awt;

import java.awt.Point;

/* A point with long coordinates. */
public class LongPoint {

public long x;
public long y;

/* constructors */

/* Constructor */
public LongPoint() {

  x = 0;
  y = 0;

} // sub Constructor

/* Constructor */
public LongPoint(final long x, final long y) {

  this.x = x;
  this.y = y;

} // sub Constructor

/* Constructor */
public LongPoint(final Point p) {

  x = p.x;
  y = p.y;

} // sub Constructor

/* public methods */

/* Point */
public final Point toAwtPoint() {
  // Values outside the int range keep only their low 32 bits.
  return( new Point((int)x,
                    (int)y) );
}

/* String */
public String toString() {
  return( "jiPoint [x=" + x + ",y=" + y + "]" );
} // function toString

/* boolean */
public boolean equals(final Object o) {

  LongPoint akt;
  Point p;

  // Also equal to a java.awt.Point with the same coordinates, its ints widened to long.
  if(o instanceof LongPoint) {
	akt = (LongPoint)o;
	return((akt.x == x) &&
		   (akt.y == y));
  }
  else if(o instanceof Point) {
	p = (Point)o;
	return((p.x == x) &&
  		   (p.y == y));
  }
  else return(false);

} // function equals

}//class LongPoint
