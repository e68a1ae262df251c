/*
 * Reads a picture element from a slide into a shape. The inherited parser builds the shape from
 * the non-visual and shape-property children. A blip fill, taken from the element itself or from
 * its first fallback, then becomes the shape's fill.
 */
package com.renririx.ooxml.dml;

import com.renririx.opc.OpcPackage2;
import com.renririx.ooxml.pml.SlidePart;
import com.renririx.xml.XmlElement;

public class PicturePart extends ShapeBuilder  {

	public PicturePart(XmlElement spnode, SlidePart parent, OpcPackage2 part, boolean inGroup) {
		// part must be set before parsing, because parse hands it to BlipFill.
		super.part=part;
		this.parse(spnode, parent);
		// Runs after parse, so the group flag given here is the value that stays.
		this.locked = inGroup;
	}
	
	public boolean parse(XmlElement node, SlidePart template) {
		if(null == node || null == template) {
			context.getStream().log(1, "Picture.java parse(XmlElement, SlideTemplate ):  XmlElement Is Null");
			return false;
		}
		XmlElement nvspnode = node.getChild(null, "nvPicPr");
		XmlElement spnode = node.getChild(null, "spPr");
		if( null == nvspnode || null == spnode )
			return false;
		// When the shared parser produces no shape, the picture still counts as parsed, just
		// without any fill.
		super.parse(spnode, nvspnode, node.getChild( null, "style" ), 3, template);
		if( null == this.shape )
			return true;

		XmlElement blipFillNode = node.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "blipFill");
		if(blipFillNode == null) {
			 // Without a direct blipFill, only the first Fallback child is searched; having no
			 // Fallback, or no blipFill inside it, fails the parse.
			 XmlElement[] nodes = node.getChildren(null, "Fallback");
			 if(nodes.length == 0) {
				 return false;
			 }
			//take the blip fill of the first fallback
			 blipFillNode = nodes[0].getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "blipFill");
			 if(null == blipFillNode) return false;
		}
		BlipFill blipFill = new BlipFill(blipFillNode, part, context.getOpcPackage());
		this.shape.setFill(blipFill);
		return true;
	}	
}
