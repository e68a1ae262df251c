package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.ConversionContext;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * An element placed on a page at fixed bounds, drawn in page units. The z-order says which layer
 * of the page it belongs to.
 */
public abstract class FixedElement implements Cloneable {
	protected Rectangle2D.Float bounds = null;
	protected int zOrder = 0;

	public FixedElement() {
	}

	public FixedElement(Rectangle2D.Float bounds) {
		this.bounds = bounds;
	}

	public abstract void draw(Graphics2D graphics, ConversionContext context, PageContent page);

	public Rectangle2D.Float getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle2D.Float bounds) {
		this.bounds = bounds;
	}

	public int getZOrder() {
		return zOrder;
	}

	public void setZOrder(int zOrder) {
		this.zOrder = zOrder;
	}

	/** A copy with its own bounds rectangle. */
	public Object clone() {
		try {
			FixedElement copy = (FixedElement) super.clone();
			if (bounds != null)
				copy.bounds = new Rectangle2D.Float(bounds.x, bounds.y, bounds.width, bounds.height);
			return copy;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
