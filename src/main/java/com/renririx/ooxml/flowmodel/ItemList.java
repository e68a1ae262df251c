package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

/**
 * ItemList
 *
 * Contains a collection of content items that are intended to comprise the payload
 * of a layout box
 */
public class ItemList {
	
	// holds blockContent entries
	protected ArrayList items = new ArrayList();

	
	/**
	 * getItems
	 * 
	 * @return ArrayList
	 */
	public ArrayList getItems() {
		// Returns the live list, so callers' changes alter this list. It is untyped, and readers
		// cast entries to BlockContent.
		return items;
	}

	
	/**
	 * setItems
	 * @param items
	 */
	public void setItems(ArrayList items) {
		this.items = items;
	}

	
	/**
	 * addEntry
	 * 
	 * Append a new single paragraph item (type 1)
	 * 
	 * @param paragraph
	 */
	public void addEntry(Paragraph paragraph) {
		
		// Type 1 marks a paragraph; findFirstNode reads 1 as paragraph and 2 as table.
		BlockContent container = new BlockContent( 1, paragraph);
		
		this.items.add( container );
	}
	
}
