package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

/**
 * PropertyList
 * 
 * List of TextStyle entries
 *
 */
public class PropertyList {
	
	/**
	 * null until set or until the first merge. findEntry and getFloatValue return the not-found
	 * result while it is null.
	 */
	protected ArrayList entries = null;
	
	
	/**
	 * Constructor
	 */
	public PropertyList () {
		
	}
	
	
	/**
	 * Constructor
	 */
	public PropertyList (ArrayList entries) {
		this.entries = entries;
	}


	/**
	 * getEntries
	 * 
	 * @return ArrayList
	 */
	public ArrayList getEntries() {
		
		return this.entries;
	}
	

	/**
	 * mergeAll
	 * 
	 * Merges in a node with entries that are singularly merged into the target
	 * 
	 * @param node
	 */
	public void mergeAll(PropertyList node, boolean setOverwrite) {
		
		// A null or empty source is a no-op and leaves entries null if they were.
		if ( node == null || node.getEntries () == null || node.getEntries ().size () == 0) {
			return;
		}
		
		if ( this.entries == null) {
			this.entries = new ArrayList();
		}
		
		// send each entry up for merge or add
		for ( int i = 0; i < node.getEntries ().size (); i++) {
			
			// Source entries are added by reference, so later changes to them reach this list.
			this.mergeEntry( (TextStyle)node.getEntries ().get (i), setOverwrite );
		}
		
		
	}
	

	/**
	 * mergeEntry
	 * 
	 * Merges one item into an existing entry with the same id, or adds it if not already listed
	 * 
	 * @param base - TextStyle
	 * @param std boolean
	 */
	private void mergeEntry(TextStyle base, boolean std) {
		
		if ( base == null) {
			return;
		}
		
		if ( this.entries == null) {
			this.entries = new ArrayList();
		}
		
		for ( int i = 0; i < this.entries.size(); i++) {
			
			TextStyle item = (TextStyle)this.entries.get(i);
			
			// both have the same id: merge
			if ( item.getFontId() == base.getFontId() ) {
				
				// Only the first entry with a matching id is used. Without std it stays unchanged
				// and the source entry is dropped.
				if ( std == true) {
					item.merge ( base, true );
				}
				
				return;
			}
			
		}
		
		// only ids below 5 are added
		if ( base.getFontId() < 5) {
			// Ids of 5 and above are never added; they only merge into an entry already listed.
			this.entries.add(base);
		}
		
		
	}
	
	
	/**
	 * findEntry
	 * 
	 * Find and return an item based on identifier
	 * 
	 * @return TextStyle
	 */
	public TextStyle findEntry(int val) {
		
		TextStyle item = null;
		
		if ( this.entries != null && this.entries.size () > 0 ) {
			
			for ( int i = 0; i < this.entries.size(); i++) {
				
				item = (TextStyle)this.entries.get(i);
				
				if ( item.getFontId() == val) {
					return item;
				}
			}
		}
		
		
		return null;
	}


	/**
	 * getFloatValue
	 * 
	 * Obtain the value for a style register
	 * 
	 * @param fontId
	 * @return float
	 */
	public float getFloatValue(int fontId) {
		
		float value = -1;
		
		// obtain the entry matching the id and fetch its spacing value
		TextStyle object = this.findEntry(fontId);
		
		if ( object != null) {
			
			// -1 means no entry with that id. For size 4 the result is doubled plus one, so
			// spacing 2 gives 5.
			value = object.getSpacing();
			
			if ( object.getSize() == 4) {
				// doubled plus one: 0 to 1, 1 to 3, 2 to 5...
				value = (2 * value) + 1;
			}
		}
		
		return value;
	}

}
