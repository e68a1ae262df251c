/*
 * Wraps one drawing: the constructor takes a child of the given element in the
 * wordprocessingDrawing namespace, parses it into a DrawingInfo, and records its kind from the
 * child's name.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.wml.DocumentContext;
import com.renririx.xml.XmlElement;

public class DrawingElement {
	
	private DrawingInfo drawing;
	
	/**
	 * 1 by default, 2 when that child is named anchor; with no such child the drawing stays null
	 * and type stays 1.
	 */
	private int type=1;

	public DrawingElement() {
		
	}

	
	
	public DrawingElement(XmlElement el, DocumentContext ctx) {
		XmlElement draw = el.getChild("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", null);
		if(draw != null){
			if(draw.getLocalName().equals("anchor")) {
				type=2;
			}
			drawing = new DrawingInfo(draw,ctx);
			
		}
		
	}



	public DrawingInfo getDrawing() {
		return drawing;
	}



	public void setDrawing(DrawingInfo drawing) {
		this.drawing = drawing;
	}



	public void setType(int type) {

		this.type = type;
	}



	public int getType() {

		return type;
	}

}
