/*
 * Stores the placement settings of a frame (index, anchor points, horizontal and vertical relation
 * and position, wrap, fit and anchor modes, depth, spacing, padding and four margins) with fixed
 * defaults, and exposes them through getters and setters. parseProperty does nothing here, so any
 * values read from XML come from an overriding subclass. The margins and the label, source and
 * target strings have no setters in this class, so they keep their defaults unless code in a
 * subclass or the same package writes the protected fields.
 */
package com.renririx.ooxml.flowmodel;

import com.renririx.xml.XmlElement;

import java.util.ArrayList;

/**
 * Holds the position, wrap and margin properties used to define a frame.
 */
public class FlowProperties {

	/**
	 * Starts at -1 and changes only through setIndex.
	 */
	protected int index = -1;
	protected String label = null;
	protected String source = null;
	protected String target = null;
	protected PropertyList points = new PropertyList();
	/**
	 * Both relations default to 2 and both positions to 0; fit mode defaults to 3 and anchor mode
	 * to 2.
	 */
	protected int horizontalRelation = 2;
	protected int horizontalPosition = 0;
	protected int verticalRelation = 2;
	protected int verticalPosition = 0;
	protected int wrapMode = 0;
	protected boolean enabled = false;
	protected int fitMode = 3;
	protected int anchorMode = 2;
	protected int depth = 0;
	protected int spacing = 0;
	protected int padding = 0;
	protected float leftMargin = 0.0f;
	protected float topMargin = 0.0f;
	protected float rightMargin = 0.0f;
	protected float bottomMargin = 0.0f;

	public FlowProperties() {
	}

	/** Reads one child of the table's property element; each format reads its own. */
	public void parseProperty(XmlElement propElement) {
	}

	public void setAnchorMode(int anchorMode) {
		this.anchorMode = anchorMode;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getHorizontalPosition() {
		return horizontalPosition;
	}

	public PropertyList getPoints() {
		return points;
	}

	/**
	 * Wraps the given list in a new PropertyList, replacing the old points object rather than
	 * filling it.
	 */
	public void setPoints(ArrayList pts) {
		this.points = new PropertyList(pts);
	}

	public void setVerticalPosition(int verticalPosition) {
		this.verticalPosition = verticalPosition;
	}

	public int getVerticalPosition() {
		return verticalPosition;
	}

	public void setVerticalRelation(int verticalRelation) {
		this.verticalRelation = verticalRelation;
	}

	public void setHorizontalRelation(int horizontalRelation) {
		this.horizontalRelation = horizontalRelation;
	}

	public void setHorizontalPosition(int horizontalPosition) {
		this.horizontalPosition = horizontalPosition;
	}

	/**
	 * Only wrap mode 1 counts as wrapped; the default 0 and every other value return false.
	 */
	public boolean isWrapped() {
		if (this.wrapMode == 1) {
			return true;
		}
		return false;
	}

	public void setWrapMode(int wrapMode) {
		this.wrapMode = wrapMode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getFitMode() {
		return fitMode;
	}

	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public int getAnchorMode() {
		return anchorMode;
	}

	public int getSpacing() {
		return spacing;
	}

	public int getWrapMode() {
		return wrapMode;
	}

	public float getLeftMargin() {
		return leftMargin;
	}

	public float getTopMargin() {
		return topMargin;
	}

	public float getRightMargin() {
		return rightMargin;
	}

	public float getBottomMargin() {
		return bottomMargin;
	}

}
