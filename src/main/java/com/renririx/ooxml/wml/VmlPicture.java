package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

/**
 * The picture of an embedded object (w:object): the relationship id of its image (v:imagedata).
 */
public class VmlPicture {
	private String imageId = null;

	public VmlPicture(XmlElement root, DocumentContext context) {
		XmlElement[] images = root.getDescendants("urn:schemas-microsoft-com:vml", "imagedata");
		if (images.length > 0)
			imageId = images[0].getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id", true);
	}

	public String getImageId() {
		return imageId;
	}
}
