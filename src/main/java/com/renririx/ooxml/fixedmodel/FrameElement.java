/*
 * Holds a text frame's child elements and draws them when the frame is drawn, passing its own
 * graphics, context and page on to each child.
 */
package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.ConversionContext;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A text frame: the elements laid out inside it, drawn with the frame.
 */
public class FrameElement extends FixedElement {
	private ArrayList children;
	private PageContent page;

	/**
	 * The list is stored by reference, so later changes to it change what the frame draws.
	 */
	public FrameElement(Rectangle2D.Float bounds, ArrayList children, PageContent page) {
		super(bounds);
		this.children = children;
		this.page = page;
	}

	public ArrayList getChildren() {
		return children;
	}

	public void setChildren(ArrayList children) {
		this.children = children;
	}

	/**
	 * Children draw in list order, so later ones paint over earlier ones; a null list draws
	 * nothing.
	 */
	public void draw(Graphics2D graphics, ConversionContext context, PageContent page) {
		if (children == null)
			return;
		for (int i = 0; i < children.size(); i++)
			((FixedElement) children.get(i)).draw(graphics, context, page);
	}
}
