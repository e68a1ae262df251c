package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.dmlrenderer.DrawingObjectRenderer;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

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

	/**
	 * The renderers of the items laid out in a frame: drawing objects (end offset 2), placed
	 * relative to the frame's inner bounds.
	 */
	public static ArrayList createRenderers(ArrayList items, Rectangle2D.Float frameBounds) {
		ArrayList renderers = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			if (!(items.get(i) instanceof LayoutItem))
				continue;
			LayoutItem item = (LayoutItem) items.get(i);
			if (item.getEndOffset() != 2 || item.getBounds() == null)
				continue;
			Rectangle2D.Float bounds = new Rectangle2D.Float(frameBounds.x + item.getBounds().x, frameBounds.y + item.getBounds().y,
					item.getBounds().width, item.getBounds().height);
			renderers.add(new DrawingObjectRenderer(item.getContent(), 4, bounds));
		}
		return renderers;
	}
}
