package com.renririx.ooxml.flowmodel;

import java.awt.geom.Rectangle2D;

/**
 * PositionedItem 
 * 
 *	An item with its bounds and an index
 *	
 */
public class PositionedItem {
	
	
	/**
	 * The references are stored as given. The bounds rect is not copied, so a caller's later
	 * changes to it show through.
	 */
	private Object item = null;
	private Rectangle2D.Float bounds = null;
	

	private int index = 0;
	
	/**
	 * Constructor
	 */
	public PositionedItem(Object item, Rectangle2D.Float bounds, int index) {
		
		this.item = item;
		this.bounds = bounds;
		this.index = index;
	}
	
	
	/**
	 * getItem
	 * @return Object
	 */
	public Object getItem() {
		return this.item;
	}


	/**
	 * getBounds
	 * @return Rectangle2D.Float
	 */
	public Rectangle2D.Float getBounds() {
		return bounds;
	}


	/**
	 * getIndex
	 * @return int
	 */
	public int getIndex() {
		return index;
	}
	
}
