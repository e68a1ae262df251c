/*
 * Builds a slide master: it reads the master's color map and its title, body and other text
 * styles, fills any missing style from the presentation's default text styles, then runs the
 * shared SlidePart parsing. It has no parent, so getStyle here ends the parent chain that slides
 * and layouts walk up, returning a clone of the stored style.
 */
package com.renririx.ooxml.pml;

import com.renririx.ooxml.dml.StyleManager;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;

/**
 * This class contains information related to Slide Master part of a presentation.
 */
public class SlideMaster extends SlidePart {

	/**
	 * Filled from txStyles when present, otherwise from the presentation's default text styles.
	 */
	private StyleManager titleStyle;
	private StyleManager bodyStyle;
	private StyleManager otherStyle;

	public SlideMaster(String path, PresentationContext context) {
		if (path == null || path.trim().equals("")) {
			if (context != null)
				context.getStream().log(
					1,
					"SlideMaster  contstructor(String,Context) : string path is null or empty");
			return;
		}

		if (context == null)
			return;

		// A master looks up no parent relationship, so its shapes and background come only from
		// its own part.
		setLayoutType(3);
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
				"ppt/slideMasters/_rels/" + path + ".rels";
			fname = path;
			path =
				"ppt/slideMasters/"+ path;
		}
		relations =
			new OpcPackage2(
				context.getOpcPackage(),
				relsPath);

		XmlElement root;
		if ((root =XmlElement.parse(context.getOpcPackage().getPartStream(path)))== null) return;

		context.getStream().log(1, "Parseing Slide Master :"+ fname+"    Started");
		XmlElement e =
			root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "clrMap");
		// This is parsed before the style managers, which are given this color map.
		if (e != null)
			parseColorMap(e);

		e =	root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "txStyles");
		if (e != null) {
			XmlElement el = e.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "titleStyle");
			// Title and body styles start from no base; only the other style is built on the
			// presentation's default text styles.
			if (el != null)
				titleStyle = new StyleManager(null,el, context,colorMap);
			el = e.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "bodyStyle");
			if (el != null)
				bodyStyle = new StyleManager(null,el, context,colorMap);
			el = e.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "otherStyle");
			if (el != null)
				otherStyle = new StyleManager(context.getTextStyles(),el, context,colorMap);
		}
		// txStyles may be left out (LibreOffice does); the presentation's text styles then apply
		if (titleStyle == null)
			titleStyle = new StyleManager(context.getTextStyles(), null, context, colorMap);
		if (bodyStyle == null)
			bodyStyle = new StyleManager(context.getTextStyles(), null, context, colorMap);
		if (otherStyle == null)
			otherStyle = new StyleManager(context.getTextStyles(), null, context, colorMap);
		
		super.parseCommonSlideData(root, context);
		context.getStream().log(1, "Parseing Slide Master :"+  fname+"    Ended");
	}
	

	/**
	 * Returns a clone of the title (1), body (2) or other (3) style.
	 * 
	 * @param type int
	 * @return StyleManager
	 */
	@Override
	public StyleManager getStyle(int type) {
		// Every call clones, so callers never get the stored instance; any other type value gives
		// null.
		switch (type) {
			case 1 :
				return (StyleManager) titleStyle.clone();
			case 2 :
				return (StyleManager) bodyStyle.clone();
			case 3 :
				return (StyleManager) otherStyle.clone();
			default :
				return null;
		}
	}
}
