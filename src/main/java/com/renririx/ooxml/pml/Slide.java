/*
 * Builds one slide: it derives the part and relationship paths, takes the first slide layout as
 * parent through the shared layout cache, and reads the show flag and color-map override. It then
 * hands the root to the shared SlidePart parsing. The parent and color map are set before that
 * call because it copies the parent's shapes and background, and the Background reads this part's
 * color map.
 */
package com.renririx.ooxml.pml;

import com.renririx.opc.OpcPackage2;
import com.renririx.opc.Relationship;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

/**
 * This class contains information related to a single slide.
 */
public class Slide extends SlidePart {
	private boolean hidden=false;
		
	public Slide(String path, PresentationContext context) {
		// With an empty path or no context, the slide keeps empty shape lists and is not hidden.
		if (path == null || path.trim().equals("")) {
			if (context != null)
				context.getStream().log(
					1,
					"Slide  contstructor(String,Context) : string path is null or empty");
			return;
		}

		if (context == null)
			return;

		setLayoutType(1);
		String relsPath = "";
		String fname = "";
		// For example, ppt/slides/slide3.xml gives ppt/slides/_rels/slide3.xml.rels and
		// slide3.xml; a bare name is placed under ppt/slides/.
		int index = path.lastIndexOf("/");
		if (index > -1) {
			relsPath = 
				path.substring(0, index + 1)
					+ "_rels/"
					+ path.substring(index + 1)
					+ ".rels";
			fname = path.substring(index + 1);
		} else {
			relsPath =
				"ppt/slides/_rels/" + path + ".rels";
			fname = path;
			path = 
				"ppt/slides/" + path;
		}

		relations =
			new OpcPackage2(
				context.getOpcPackage(),
				relsPath);
		if (relations != null) {
			Relationship[] rships = relations.getRelationships();
			for (int i = 0; i < rships.length; i++) {
				// Only the first slideLayout relationship becomes the parent.
				if (rships[i].getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout")) {
					parent =
						context
							.getLayoutManager()
							.getSlideLayout(
								rships[i].getTarget(),
								context);
					break;
				}
			}
		}

		XmlElement root = XmlElement.parse(context.getOpcPackage().getPartStream(path));
		if (root == null) {
			context.getStream().log(4, fname+":   Missing slide data");
			return;
		}

		context.getStream().log(1, "Parseing Slide        :"+ fname+"    Started");
		// The slide is hidden only when show is present and false.
		if (root.hasAttribute(null, "show") && !root.getBooleanAttribute(null, "show" ,true))
			hidden=true;

		XmlElement e =
			root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "clrMapOvr");
		if (e != null) {
			// masterClrMapping copies the layout's map into a new HashMap; without clrMapOvr,
			// colorMap stays null.
			if(e.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "masterClrMapping")!=null) {
				if (parent != null && parent.getColorMap() != null)
					colorMap = new HashMap(parent.getColorMap());
			} else {
				XmlElement ven = e.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "overrideClrMapping");
				if (ven != null)
					parseColorMap(ven);
			}
		}
		
		super.parseCommonSlideData(root, context);
		context.getStream().log(1, "Parseing Slide        :"+ fname+"    Ended");
	}

	/**
	 * Returns true if the slide's show attribute is false.
	 * 
	 * @return boolean
	 */
	public boolean isHidden() {
		return hidden;
	}

}
