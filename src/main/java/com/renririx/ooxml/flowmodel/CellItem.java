package com.renririx.ooxml.flowmodel;

/**
 * CellItem
 * 
 * Contains a collection of content items that are intended to comprise the payload
 * of a cell within a table
 * 
 *
 */
public class CellItem extends ItemList {
	

	// attributes 
	protected ParagraphStyle cell;
	
	
	
	/**
	 * getCell
	 * @return
	 */
	public ParagraphStyle getCell() {
		// null until setCell. TableLayout dereferences it for every cell, so it must be set first.
		return cell;
	}
	
	
	/**
	 * setCell
	 * @param cell
	 */
	public void setCell(ParagraphStyle cell) {
		this.cell = cell;
	}

}
