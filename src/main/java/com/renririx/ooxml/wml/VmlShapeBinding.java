/*
 * Binds the VML shapetype and shape found under an element: a shapetype is built and registered
 * with the context's getVmlShapes registry, and a VmlShape is made either from the shapetype and
 * shape together or from a shape whose type attribute names an already registered type. A
 * VmlPicture is built from the root whenever the root is non-null.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

public class VmlShapeBinding  {

	private VmlPicture shape;
	private com.renririx.ooxml.vml.VmlShape vmlShape = null;

	public VmlShapeBinding(XmlElement root, DocumentContext docContext)  {
		if (root != null) {
			XmlElement shapeTypeElement = null;
			XmlElement shapeElement = null;
			if (root.getChild("urn:schemas-microsoft-com:vml", "shapetype" ) != null) {
				shapeTypeElement = root.getChild("urn:schemas-microsoft-com:vml", "shapetype" );
				com.renririx.ooxml.vml.ShapeType theShape = new com.renririx.ooxml.vml.ShapeType(shapeTypeElement, docContext);
				if (theShape != null) {
					docContext.getVmlShapes().register(theShape);
				}
			}
			if (root.getChild("urn:schemas-microsoft-com:vml", "shape" ) != null) {
				shapeElement = root.getChild("urn:schemas-microsoft-com:vml", "shape" );
				// a shape without its own shapetype refers to one registered earlier
				if (shapeElement.hasAttribute(null , "type") && shapeTypeElement == null) {
					String id = shapeElement.getAttribute(null , "type" , false);
					com.renririx.ooxml.vml.ShapeType st = docContext.getVmlShapes().findType(id);
					com.renririx.ooxml.vml.PathShape ps = new com.renririx.ooxml.vml.PathShape(shapeElement, docContext);
					if (st != null && ps != null) {
						vmlShape = new com.renririx.ooxml.vml.VmlShape(st , ps, shapeElement, docContext);
					}
				}
			}
			if (shapeTypeElement != null && shapeElement != null) {
				vmlShape = new com.renririx.ooxml.vml.VmlShape(shapeTypeElement , shapeElement, docContext);
			}

			shape = new VmlPicture(root, docContext);
		}
	}

	public com.renririx.ooxml.vml.VmlShape getShape() {
		return vmlShape;
	}

}
