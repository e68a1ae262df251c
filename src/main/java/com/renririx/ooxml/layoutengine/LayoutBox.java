/*
 * Holds one laid-out box: position and size, child FixedElements, and lists of floats, segments
 * and borders, plus level, column index, color and a payload. Most members only store values;
 * getTotalWidth, hasNestedItems and collectNestedItems scan the children, which must all be
 * FixedElement instances or the cast throws. Getters hand out the live lists, so callers that add
 * to them change this box.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.TextRun2;

import java.awt.Color;
import java.util.ArrayList;

/**
 * 
 * a laid-out box holding its child elements, floats, segments and borders
 */
public class LayoutBox {
	
	/**
	 * Package-visible list of FixedElement children, read in order by the scanning methods below.
	 */
	ArrayList children = new ArrayList();
	protected float minX = 0;
	protected float minY = 0;
	
	protected float width = 0;
	protected float height = 0;
	
	protected ArrayList floats = new ArrayList();
	
	public ArrayList getChildren() {
		return children;
	}

	/**
	 * Returns the float field widened to double, so callers storing it as float cast back.
	 */
	public double getMinX() {
		return minX;
	}
	public void setMinX(float minX) {
		this.minX = minX;
	}
	public float getMinY() {
		return minY;
	}
	public void setMinY(float minY) {
		this.minY = minY;
	}	
	
	public float getWidth() {
		return width;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
		
	
	/**
	 * Sums the bounds widths of all children; 0 when there are none.
	 */
	public float getTotalWidth() {
		float total = 0;
		for (int i = 0; i < children.size(); i++) {
			FixedElement elem = (FixedElement) children.get(i);
			total += elem.getBounds().width;
		}
		return total;
	}
		
	

	/**
	 * True when at least one TextRun2 child has a non-empty marks list.
	 */
	public boolean hasNestedItems() {
		boolean nested = false;
		for (int i = 0; i < children.size(); i++) {
			FixedElement elem = (FixedElement) children.get(i);
			if (elem instanceof TextRun2) {
				if (((TextRun2) elem).getMarks().size() > 0) {
					nested = true;
				}
			}
		}
		return nested;
	}
	
	/**
	 * Concatenates the marks of every TextRun2 child in child order; other children are skipped.
	 */
	public ArrayList collectNestedItems() {
		ArrayList result = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			FixedElement elem = (FixedElement) children.get(i);
			if (elem instanceof TextRun2) {
				if (((TextRun2) elem).getMarks().size() > 0) {
					result.addAll(((TextRun2) elem).getMarks());
				}
			}
		}
		return result;
	}
	
	
	public ArrayList getFloats() {
		return floats;
	}
	public void addFloat(LayoutItem item) {
		floats.add(item);
	}
	
	private int level;
	
	private int columnIndex;
	
	public void setLevel(int level) {
		this.level = level;
	}
	public int getLevel() {
		return level;
	}
	private ArrayList segments = new ArrayList();
	
	public ArrayList getSegments() {
		return segments;
	}

	/**
	 * Replaces the list reference instead of copying, so box and caller share the list afterwards.
	 */
	public void setSegments(ArrayList segments) {
		this.segments = segments;
	}

	private ArrayList borders = new ArrayList();

	public ArrayList getBorders() {
		return borders;
	}

	public void setBorders(ArrayList borders) {
		this.borders = borders;
	}
	
	protected Object payload;
	
	public void setPayload(Object payload) {
		this.payload = payload;
	}
	public int getColumnIndex() {
		return columnIndex;
	}
	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
	private Color color;
	
	public Color getColor() {
		
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
}
