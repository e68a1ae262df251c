/*
 * Builds a slide layout the same way a slide is built, but its parent is the slide master found
 * through the first slideMaster relationship and the shared master cache. A bare file name is
 * placed under ppt/slideLayouts/. The color-map override is applied before the shared SlidePart
 * parsing, which needs the parent and color map in place.
 */
package com.renririx.ooxml.pml;

import com.renririx.opc.OpcPackage2;
import com.renririx.opc.Relationship;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

/**
 * This class contains information related to SlideLayout part of a presentation.
 */
public class SlideLayout extends SlidePart {
	public SlideLayout(String path, PresentationContext context) {
		if (path == null || path.trim().equals("")) {
			if (context != null)
				context.getStream().log(
					1,
					"SlideLayout  contstructor(String,Context) : string path is null or empty");
			return;
		}

		if (context == null)
			return;

		// Layout type 2, against 1 for slides and 3 for masters.
		setLayoutType(2);
		String relsPath = "";
		String fname = "";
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
				"ppt/slideLayouts/_rels/" + path + ".rels";
			fname = path;
			path = 
				"ppt/slideLayouts/"+ path;
		}

		relations =
			new OpcPackage2(
				context.getOpcPackage(),
				relsPath);
		if (relations != null) {
			Relationship rel[] = relations.getRelationships();
			for (int i = 0; i < rel.length; i++) {
				if (rel[i].getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster")) {
					// Masters are cached by file name, so layouts that name the same master share
					// one SlideMaster object.
					parent = context.getMasterManager().getSlideMaster(rel[i].getTarget(),context);
					break;
				}
			}
		}

		XmlElement root = XmlElement.parse(context.getOpcPackage().getPartStream(path));
		// Unlike Slide, a missing layout part returns without logging, leaving the layout with no
		// shapes or background.
		if (root == null) 
			return;

		context.getStream().log(1, "Parseing Slide Layout :"+ fname+"    Started");
		
		XmlElement e = root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "clrMapOvr");
		if (e != null) {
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
		context.getStream().log(1, "Parseing Slide Layout :"+ fname+"    Ended");
	}
}
