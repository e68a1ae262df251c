/*
 * Builds a per-slide map from placeholder text type numbers to OutlineLevels. Each entry combines
 * that type's TextStyleRecord with a parent set of levels. Types 0, 1 and 2 inherit from the
 * presentation-wide levels, type 6 from type 0's entry, and types 5, 7 and 8 from type 1's entry.
 * A type falls back to the presentation-wide levels when its parent entry is absent. Because of
 * this chain, entries 0 and 1 must be stored before the dependent types are built.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.SlideContainer;
import com.renririx.ooxml.filters.office2003.ppt.TextStyleRecord;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaceholderStyleMap {
	/**
	 * Keys are Integer type numbers and values are OutlineLevels. A type with no matching record
	 * has no key, so getStyle returns null for it.
	 */
	protected HashMap styles = new HashMap();

	public PlaceholderStyleMap(SlideContainer slideContainer, PresentationContext context) {
		// Makes a map of text styles for the slide
		// types
		OutlineLevels generalComponent = context.getOutlineLevels();
		TextStyleRecord textStylePtr = findByType(slideContainer, 0);

		if (textStylePtr != null) {
			OutlineLevels levels = new OutlineLevels(textStylePtr, generalComponent, context);
			styles.put(new Integer(0), levels);
		}
		textStylePtr = findByType(slideContainer, 1);
		if (textStylePtr != null) {
			OutlineLevels levels = new OutlineLevels(textStylePtr, generalComponent, context);
			styles.put(new Integer(1), levels);
		}
		textStylePtr = findByType(slideContainer, 2);
		if (textStylePtr != null) {
			OutlineLevels levels = new OutlineLevels(textStylePtr, generalComponent, context);
			styles.put(new Integer(2), levels);
		}
		// Type 6 is built on the type 0 levels just stored, if any.
		generalComponent = getStyle(0);
		if (generalComponent == null) {
			generalComponent = context.getOutlineLevels();
		}

		textStylePtr = findByType(slideContainer, 6);
		if (textStylePtr != null) {
			OutlineLevels levels = new OutlineLevels(textStylePtr, generalComponent, context);
			styles.put(new Integer(6), levels);
		}
		// Types 5, 7 and 8 all share the type 1 levels as their parent.
		generalComponent = getStyle(1);
		if (generalComponent == null) {
			generalComponent = context.getOutlineLevels();
		}
		textStylePtr = findByType(slideContainer, 5);
		if (textStylePtr != null) {
			OutlineLevels levels = new OutlineLevels(textStylePtr, generalComponent, context);
			styles.put(new Integer(5), levels);
		}
		textStylePtr = findByType(slideContainer, 7);
		if (textStylePtr != null) {
			OutlineLevels levels = new OutlineLevels(textStylePtr, generalComponent, context);
			styles.put(new Integer(7), levels);
		}
		textStylePtr = findByType(slideContainer, 8);
		if (textStylePtr != null) {
			OutlineLevels levels = new OutlineLevels(textStylePtr, generalComponent, context);
			styles.put(new Integer(8), levels);
		}
	}

	/**
	 * Scans the slide's TextStyleRecord children in order and returns the first whose textType
	 * matches. It returns null when there is no match or the child list is null.
	 */
	private TextStyleRecord findByType(SlideContainer container, int type) {
		java.util.ArrayList list = container.findChildrenOfClass(TextStyleRecord.class);
		if (list == null) {
			return null;
		}
		for (int counter = 0; counter < list.size(); counter++) {
			TextStyleRecord textRecord = (TextStyleRecord) list.get(counter);
			if (textRecord.textType == type) {
				return textRecord;
			}
		}
		return null;
	}

	public OutlineLevels getStyle(int placeholderType) {
		return (OutlineLevels) styles.get(new Integer(placeholderType));
	}
}
