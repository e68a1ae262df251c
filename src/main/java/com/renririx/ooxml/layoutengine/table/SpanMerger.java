package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.layoutengine.LayoutBox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * 
 * merges row boxes, possibly overlapping
 * 
 */
public class SpanMerger {

	/**
	 * Sorted by BoxSpan.compareTo, so spans with equal min X are all kept, in insertion order.
	 */
	private TreeSet groups = new TreeSet();

	/*
	 * walks the spans in order and joins each span whose bottom does not
	 * pass the bottom of the current group into that group
	 */
	public ArrayList mergeOverlapping() {

		ArrayList merged = new ArrayList();
		
		BoxSpan lastSpan = null;
		Iterator iterator = this.groups.iterator();

		while (iterator.hasNext()) {
			BoxSpan span = (BoxSpan) iterator.next();
			if (lastSpan == null) {
				lastSpan = new BoxSpan();
				lastSpan.boxes.addAll(span.boxes);
			} else {
				// A span joins the current group when its max does not exceed the group's max.
				// With a group max of 200, a span at 180 joins, while one at 220 starts a new
				// group. With no spans the result is empty.
				if (span.getMaxY() <= lastSpan.getMaxY()) {
					lastSpan.boxes.addAll(span.boxes);
				} else {
					merged.add(lastSpan);
					lastSpan = new BoxSpan();
					lastSpan.boxes.addAll(span.boxes);
				}

			}
		}
		if (lastSpan != null)
			merged.add(lastSpan);
		
		return merged;
	}

	/**
	 * Each box becomes its own single-box span before merging.
	 */
	public void addBoxes(ArrayList children) {

		for (int i = 0; i < children.size(); i++) {
			LayoutBox box = (LayoutBox) children.get(i);
			float boxy = (float) box.getMinX() + box.getHeight();
			BoxSpan span = new BoxSpan();
			span.boxes.add(box);

			this.groups.add(span);
		}
	}

}
