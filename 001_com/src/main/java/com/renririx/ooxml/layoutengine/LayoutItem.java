package com.renririx.ooxml.layoutengine;

import java.awt.geom.Rectangle2D;

/**
 * Layout model containing an object and its laid out position
 * 
 * 
 */
public class LayoutItem {

	/**
	 * original object referenced to this box
	 */
	private Object content;
	/**
	 * the position of the box
	 */
	private Rectangle2D.Float bounds;
	/**
	 * the start offset of this box
	 */
	private int startOffset;
	/**
	 * the end offset of this box
	 */
	private int endOffset;
	/**
	 * frame properties about how to position this box
	 */
	private FrameLayout layout;

	/**
	 * indicates whether this box has been laid out
	 */
	private boolean laidOut = false;

	/**
	 * Offsets are fixed here; bounds and layout stay null and laidOut stays false until their
	 * setters run.
	 */
	public LayoutItem(Object source, int start, int end) {
		this.content = source;
		this.startOffset = start;
		this.endOffset = end;
	}

	/**
	 * Keeps the given rectangle itself, so later changes by the caller move this item.
	 */
	public void setBounds(Rectangle2D.Float b) {
		this.bounds = b;
	}

	public FrameLayout getLayout() {
		return layout;
	}

	public void setLayout(FrameLayout layout) {
		this.layout = layout;
	}

	public Object getContent() {
		return content;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public Rectangle2D.Float getBounds() {
		return bounds;
	}

	public boolean isLaidOut() {
		return laidOut;
	}

	public void setLaidOut(boolean laidOut) {
		this.laidOut = laidOut;
	}

}
