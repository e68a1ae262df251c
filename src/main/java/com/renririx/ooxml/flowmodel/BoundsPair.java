/*
 * Holds a start and an end rectangle set once by the constructor; there are no setters, but the
 * getters return the stored rectangles themselves, so changes made through them stick.
 */
package com.renririx.ooxml.flowmodel;

import java.awt.geom.Rectangle2D;

public class BoundsPair {
	private Rectangle2D.Float startBox = null;
	private Rectangle2D.Float endBox = null;

	public BoundsPair(Rectangle2D.Float startingBox,Rectangle2D.Float endingBox) {
		startBox = startingBox;
		endBox = endingBox;
	}
    public Rectangle2D.Float getStartBox(){
    	return startBox;
    }
    public Rectangle2D.Float getEndBox(){
    	return endBox;
    }
}
