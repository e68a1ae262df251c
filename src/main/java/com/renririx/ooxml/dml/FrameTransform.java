/*
 * Holds a frame's offset, size, rotation and flip flags, all filled by parse from an xfrm element.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

/**
 * Presentation Frame Transform Info
 */
public class FrameTransform {
	private float offsetLeft;
    private float offsetTop;
    private float width;
    private float height;

    private int rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;

	public boolean parse(XmlElement xfrm){
		// A scratch ShapeProperties built with null and -1 arguments is used only for its
		// transform parsing; its values are copied out and the instance is dropped.
		ShapeProperties properties = new ShapeProperties(null, -1, null, null);
        properties.parseTransform(xfrm);
        width = properties.getWidth();
        height = properties.getHeight();
        offsetLeft = properties.getX();
        offsetTop = properties.getY();
        flipHorizontal = properties.isFlipH();
        flipVertical = properties.isFlipV();
        rotation = properties.getRotation();
        // Returns true whatever the transform held.
        return true;
	}
	
	
	//getter, setter
	public float getOffsetLeft() {
		return offsetLeft;
	}
	public float getOffsetTop() {
		return offsetTop;
	}
	public float getWidth() {
		return width;
	}
	public float getHeight() {
		return height;
	}
}
