package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

/**
 * ParagraphStyle
 * 
 * Contains the defined attribute details of a cell
 *
 */
public class ParagraphStyle {
		
	// values list
	public static int UNSET = -1;
	/**
	 * These are not final, so reassigning one changes what TableLayout compares against.
	 */
	public static int KIND_SINGLE = 1;
	public static int KIND_MULTI = 2;

	
	
	protected String name = null;
	/**
	 * TableLayout reads kind as the column span, treating -1 as 1.
	 */
	protected int kind = -1;
	/**
	 * findSplit reads group as KIND_SINGLE or KIND_MULTI. UNSET makes computeWidths store the
	 * cell's own row as align.
	 */
	protected int group = -1;
	protected PropertyList entries = new PropertyList();
	
	protected float width = -1.0f;
	protected float height = -1.0f;
	protected float top = -1.0f;
	protected float left = -1.0f;
	
	/**
	 * computeWidths writes these: span is the start column, gap the left x, margin the width, and
	 * align the last row of the vertical run.
	 */
	protected int span = -1;
	protected float gap = -1;
	protected float margin = -1;
	protected int align = -1;
	
	
	
	
	/**
	 * getName
	 * 
	 * @return String
	 */
	public String getName() {
		return this.name;
	}

	
	/**
	 * getKind
	 * 
	 * @return int
	 */
	public int getKind() {
		return this.kind;
	}


	/**
	 * getGroup
	 * 
	 * @return int
	 */
	public int getGroup() {
		return group;
	}


	/**
	 * getSpan
	 * 
	 * @return int
	 */
	public int getSpan() {
		return span;
	}


	/**
	 * getAlign
	 * 
	 * @return int
	 */
	public int getAlign() {
		return align;
	}


	/**
	 * getGap
	 * 
	 * @return float
	 */
	public float getGap() {
		return gap;
	}


	/**
	 * getMargin
	 * @return float
	 */
	public float getMargin() {
		return margin;
	}


	/**
	 * getEntries
	 * 
	 * @return PropertyList
	 */
	public PropertyList getEntries() {
		return this.entries;
	}
	

	/**
	 * setKind
	 * 
	 * @param kind
	 */
	public void setKind(int kind) {
		
		this.kind = kind;
	}


	/**
	 * setName
	 * 
	 * @param name
	 */
	public void setName(String name) {
		
		this.name = name;
	}
	

	/**
	 * setGroup
	 * 
	 * @param group
	 */
	public void setGroup(int group) {
		
		this.group = group;
	}


	/**
	 * setSpan
	 * 
	 * @param val
	 */
	public void setSpan(int val) {
		
		this.span = val;
	}
	

	/**
	 * setGap
	 * 
	 * @param val
	 */
	public void setGap(float val) {
		
		this.gap = val;
	}
	

	/**
	 * setMargin
	 * 
	 * @param val
	 */
	public void setMargin(float val) {
		
		this.margin = val;
	}


	/**
	 * setAlign
	 * 
	 * @param val
	 */
	public void setAlign(int val) {
		
		this.align = val;
	}


	/**
	 * getWidth
	 * @return float
	 */
	public float getWidth() {
		return this.width;
	}


	/**
	 * getHeight
	 * @return float
	 */
	public float getHeight() {
		return this.height;
	}


	/**
	 * getTop
	 * @return top
	 */
	public float getTop() {
		return this.top;
	}


	/**
	 * getLeft
	 * @return left
	 */
	public float getLeft() {
		return this.left;
	}


	/**
	 * setWidth
	 * @param val
	 */
	public void setWidth(float val) {
		this.width = val;
	}

	/**
	 * setHeight
	 * @param val
	 */
	public void setHeight(float val) {
		this.height = val;
	}

	/**
	 * setTop
	 * @param val
	 */
	public void setTop(float val) {
		this.top = val;
	}


	/**
	 * setLeft
	 * @param val
	 */
	public void setLeft(float val) {
		this.left = val;
	}


	/**
	 * setEntries
	 * 
	 * @param val
	 */
	public void setEntries(ArrayList val) {
		// The list is wrapped, not copied, so later changes to it show up in entries.
		this.entries = new PropertyList( val );
	}
	

	/**
	 * merge
	 * 
	 * Copies the name, kind and group of another style if set, and merges its entries.
	 * 
	 * @param node ParagraphStyle
	 * @param std boolean - if values already set here are replaced
	 */
	public void mergeFrom(ParagraphStyle node, boolean std) {
		
		if(node == null) {
			return;
		}
		
		// Name, kind and group are copied only when set in the source and either std is true or
		// the field is unset here. Sizes and layout fields are never merged.
		if(node.name != null) {
			if((std == true) || (this.name == null)) {
				this.name = node.name;
			}
		}
		
		if(node.kind != -1) {
			if((std == true) || (this.kind == -1)) {
				this.kind = node.kind;
			}
		}
		
		// Entries are merged even when std is false. Existing ids then stay unchanged, while new
		// ids below 5 are still added.
		if(node.group != -1) {
			if((std == true) || (this.group == -1)) {
				this.group = node.group;
			}
		}
		// merge the entries
		this.entries.mergeAll(node.getEntries(), std);
		
		
	}
	

	
	
}
