package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.layoutengine.LayoutBox;

import java.util.ArrayList;

/**
 * Groups LayoutBoxes and reports their combined horizontal range; spans are ordered by their
 * leftmost box.
 */
public class BoxSpan implements Comparable {
	
	protected ArrayList boxes = new ArrayList();
	
	public float getMinX() {
		// 65535 is the starting minimum, so an empty span reports 65535.
		float smallest = 65535;
		
		for (int i = 0; i < boxes.size(); i++) {
			LayoutBox box = (LayoutBox) boxes.get(i);
			if (box.getMinX() < smallest)
				smallest = (float) box.getMinX();
		}
		
		return smallest;
	}
	
	public float getMaxX() {
		// Starts from 0, so an empty span, or one whose boxes all end left of 0, reports 0.
		float largest = 0;
		
		for (int i = 0; i < boxes.size(); i++) {
			LayoutBox box = (LayoutBox) boxes.get(i);
			if (largest < box.getMinX() + box.getWidth())
				largest = (float) (box.getMinX() + box.getWidth());
		}
		
		return largest;
	}
	
	public float getMaxY() {
		float largest = 0;
		
		for (int i = 0; i < boxes.size(); i++) {
			LayoutBox box = (LayoutBox) boxes.get(i);
			if (largest < box.getMinX() + box.getHeight())
				largest = (float) (box.getMinX() + box.getHeight());
		}
		
		return largest;
	}

	/**
	 * Orders by getMinX; ties return 1 and never 0 for distinct spans, so a TreeSet keeps every
	 * span, including those with equal left edges.
	 */
	public int compareTo(Object obj) {

		if (this == obj) {
			return 0;
		}
		else {
			float minX = getMinX();
			float minY = ((BoxSpan) obj).getMinX();
			
			if (minX < minY) {
				return -1;
			}
			else if (minY < minX) {
				return 1;
			}
			else {
				return 1;
			}
		}
	}

	public ArrayList getBoxes() {
		return boxes;
	}

}
