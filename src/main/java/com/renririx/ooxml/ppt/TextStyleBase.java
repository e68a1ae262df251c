/*
 * Holds shape, text and style ids, each starting at -1, and a drawing-data reference that starts
 * as null.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;

public class TextStyleBase {

	public static int UNSET = -1;
	public static int ONE = 1;
	public static int TWO = 2;
	  
	protected int shapeId;
	protected int textId;
	protected int styleId;
	protected PropertyListContainer drawingData;
	
	/** Constructor */
	public TextStyleBase() {
		this.shapeId = -1;
		this.textId = -1;
		this.styleId = -1;
		this.drawingData = null;
	}
}
