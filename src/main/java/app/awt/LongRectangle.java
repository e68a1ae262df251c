/*
 * Holds a rectangle as four public long fields and converts it to and from java.awt Rectangle and
 * Dimension by casting to int. The contains methods treat both edges as inclusive, and
 * containsRect builds on them by testing corners. The intersect overloads narrow both operands to
 * java.awt.Rectangle, call its intersection and wrap the int result back into a LongRectangle. The
 * union method works directly in long arithmetic. Equality compares all four fields and accepts
 * only another LongRectangle.
 */
package app.awt;

import java.awt.Dimension;
import java.awt.Rectangle;

/* A rectangle with long coordinates. */
public class LongRectangle {

public long x;
public long y;
public long width;
public long height;

/* constructors */

/* Constructor */
public LongRectangle() {

  this.x      = 0;
  this.y      = 0;
  this.width  = 0;
  this.height = 0;

} // sub Constructor

/* Constructor */
public LongRectangle(final long x,
                     final long y,
                     final long width,
                     final long height) {

  this.x      = x;
  this.y      = y;
  this.width  = width;
  this.height = height;

} // sub Constructor

/* Constructor */
public LongRectangle(final LongRectangle r) {

  // A null source leaves all four fields at their default of zero instead of throwing.
  if( r != null ) {
      this.x      = r.x;
      this.y      = r.y;
      this.width  = r.width;
      this.height = r.height;
  }

} // sub Constructor

/* Constructor */
public LongRectangle(final Rectangle r) {

  if( r != null ) {
      // Widening from the int fields of java.awt.Rectangle keeps every value exactly.
      this.x      = r.x;
      this.y      = r.y;
      this.width  = r.width;
      this.height = r.height;
  }

} // sub Constructor

/* public methods */

/* Rectangle */
public final Rectangle toRectangle() {

  // Each field is narrowed with an int cast, so a value outside the int range keeps only its low
  // 32 bits.
  return (new Rectangle((int)x,
                        (int)y,
                        (int)width,
                        (int)height));

}//sub toRectangle

/* Dimension */
public final Dimension toDimension() {

  return (new Dimension((int)width,
                        (int)height));

}//sub toDimension

/* boolean */
public final boolean contains(final int x1, final int y1) {

  // Both edges count as inside: with x = 10 and width = 5, any x1 from 10 through 15 passes.
  return(((x1>=x) &&
          (x1<=x+width)) &&
         ((y1>=y) &&
          (y1<=y+height)));

} // function contains

/* boolean */
public final boolean contains(final long x1, final long y1) {

  return(((x1>=x) &&
          (x1<=x+width)) &&
         ((y1>=y) &&
          (y1<=y+height)));

} // function contains

/* boolean */
public final boolean containsRect(final LongRectangle r) {

    // Tests the four corners of r. Because edges are inclusive, r may share edges with this
    // rectangle; r = (10,10,5,5) inside (10,10,5,5) returns true.
    return contains( r.x, r.y )
    	&& contains( r.x + r.width, r.y )
        && contains( r.x + r.width, r.y + r.height )
        && contains( r.x, r.y + r.height );

} // function containsRect

/* LongRectangle */
public final LongRectangle intersect(final LongRectangle r) {

  // Builds a temporary copy of this rectangle so that the narrowing to java.awt.Rectangle does not
  // touch this object. Whatever Rectangle.intersection returns, including an empty result when
  // there is no overlap, is wrapped as it is.
  return (new LongRectangle(new LongRectangle(this.x,
                                              this.y,
                                              this.width,
                                              this.height).
              toRectangle().
              intersection( r.toRectangle( ) ))

          );

} // function intersect

/* LongRectangle */
public final LongRectangle intersect(final Rectangle r) {

return (new LongRectangle(this.toRectangle( ).intersection( r )));

} // function intersect

/* LongRectangle */
public final LongRectangle intersect(final long x, final long y, final long w, final long h) {

// All four arguments are cast to int before the call is delegated.
return intersect(new Rectangle((int)x, (int)y, (int)w, (int)h));

} // function intersect

/* LongRectangle */
public final LongRectangle union(final LongRectangle r) {
    long x1,y1,w1,h1;

// w1 and h1 first hold the far right and bottom edges, not sizes; subtracting the near edges below
// turns them into a width and a height. Example: (0,0,10,10) with (5,5,10,10) gives edges 15 and
// 15 and an origin of 0,0, so the union is (0,0,15,15).
w1 = Math.max(this.x + this.width,r.x + r.width);
h1 = Math.max(this.y + this.height,r.y + r.height);
x1 = Math.min(this.x,r.x);
y1 = Math.min(this.y,r.y);

return( new LongRectangle(x1, y1,
                          w1 - x1,
                          h1 - y1) );

} // function union

/* String */
public String toString() {
  return("jiRectangle [x=" +
         this.x +
         ",y=" + this.y +
         ",width=" + this.width +
         ",height=" + this.height + "]");
} // function toString

/* LongRectangle */
public LongRectangle copy() {

    // Delegates to the copy constructor, giving a new object with the same four values.
    return( new LongRectangle( this ) );

}//sub copy

/* boolean */
public boolean equals(final Object o) {

if( o != null ) {

  // A java.awt.Rectangle with the same values is not equal here, unlike LongPoint.equals, which
  // also accepts a java.awt.Point.
  if(o instanceof LongRectangle) {
    final LongRectangle r = ( LongRectangle )o;
    return( ( r.x == x )
            && ( r.y == y )
            && ( r.width == width )
            && ( r.height == height ));
  }
  else return(false);

}//if

return false;

} // function equals

}//class LongRectangle
