/*
 * Reads a DrawingML theme or theme override part from an OPC package and fills the inherited color
 * map, font fields and style lists. The constructor resolves and parses the part, picks the
 * element that holds the schemes, and builds the sibling relationships path so image fills can
 * resolve their references. It then reads clrScheme, fontScheme and fmtScheme in turn. createFill
 * turns one fill element into a fill object for both fill style lists. A null path, stream, parse
 * result or themeElements ends construction early, so only what the superclass provides remains.
 */
package com.renririx.ooxml.pml;

import com.renririx.ooxml.dml.BlipFill;
import com.renririx.ooxml.dml.FillBase;
import com.renririx.ooxml.dml.GradientFill;
import com.renririx.ooxml.dml.SolidColorFill;
import com.renririx.ooxml.dml.ThemeFontScheme;
import com.renririx.ooxml.dml.LineStyle;
import com.renririx.opc.OpcPackage;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;

import java.io.InputStream;

public class Theme extends ThemeFontScheme {
public Theme( OpcPackage pkg, String path) {
	if ( null == path)
		return;
	InputStream is = pkg.getPartStream(path);
	if ( is == null)
		return;
	XmlElement theme = XmlElement.parse(is);
	if ( theme == null)
		return;
	XmlElement themeElements;
	// A themeOverride root holds the schemes directly, while a full theme wraps them in a
	// themeElements child.
	if ( theme.getLocalName().equalsIgnoreCase("themeOverride") )
		 themeElements = theme;
	else {
		themeElements = theme.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "themeElements");
		if ( themeElements == null)
			return;
	}
	OpcPackage2 themePart = null;
	int slashPosition = path.lastIndexOf("/");
	if ( slashPosition > -1) {
		// For example "ppt/theme/theme1.xml" gives "ppt/theme/_rels/theme1.xml.rels"; a path
		// without a slash leaves themePart null, and that null is passed on to BlipFill.
		String relation = path.substring(0, slashPosition + 1) + "_rels/" + path.substring(slashPosition + 1) + ".rels";
		themePart = new OpcPackage2(pkg, relation);
	}	
	XmlElement colors = themeElements.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "clrScheme");
	XmlElement fonts = themeElements.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fontScheme");
	XmlElement effects = themeElements.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fmtScheme");
	if ( colors != null ) {
		// Each returned child is one named color slot, and its own first DrawingML child holds the
		// actual color value.
		XmlElement[] scriptColors = colors.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", null);
		for ( int i = 0; i < scriptColors.length; ++i ) {
			String themeColor = scriptColors[i].getLocalName();
			// Black is kept unless the value element is srgbClr, or sysClr carrying a lastClr
			// attribute.
			String scriptColor = "000000";
			XmlElement color = scriptColors[i].getChild("http://schemas.openxmlformats.org/drawingml/2006/main", null);
			if ( color.getLocalName().equals("srgbClr") )
				scriptColor = color.getAttribute(null, "val",true);
			else if ( color.getLocalName().equals("sysClr") && color.hasAttribute(null, "lastClr"))
				scriptColor = color.getAttribute(null, "lastClr",true);
			// Colors are keyed by the slot's element name, for example dk1 or accent1, with the
			// hex string as value.
			this.scriptFonts.put(themeColor, scriptColor);
		}
	}
	// Runs even without a color scheme and replaces any earlier entry under the tx1 key.
	this.scriptFonts.put("tx1", "000000");
	if ( fonts != null ) {
		XmlElement majorFont = fonts.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "majorFont");
		// HAnsi and Bidi start as the Latin typeface; Bidi is then replaced by the first font
		// entry whose script is Arab, compared case-insensitively, and the break keeps that first
		// match.
		this.majorLatinFont = majorFont.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "latin").getAttribute(null, "typeface",true);
		this.majorHAnsiFont = majorLatinFont;
		this.majorBidiFont = majorLatinFont;
		XmlElement[] scriptFonts = majorFont.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "font");
		for ( int i = 0; i < scriptFonts.length; ++i ) {
			String language = scriptFonts[i].getAttribute(null, "script", true);
			if ( language != null && language.equalsIgnoreCase("Arab")) {
				majorBidiFont = scriptFonts[i].getAttribute(null, "typeface",true);
				break;
			}
		}
		// The minor font is read the same way as the major font above.
		XmlElement minorFont = fonts.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "minorFont");
		this.minorLatinFont = minorFont.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "latin").getAttribute(null, "typeface",true);
		this.minorHAnsiFont = minorLatinFont;
		this.minorBidiFont = minorLatinFont;
		scriptFonts = minorFont.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "font");
		for ( int i = 0; i < scriptFonts.length; ++i ) {
			String language = scriptFonts[i].getAttribute(null, "script", true);
			if ( language != null && language.equalsIgnoreCase("Arab")) {
				minorBidiFont = scriptFonts[i].getAttribute(null, "typeface",true);
				break;
			}
		}
	}
	if ( effects != null ) {
		XmlElement lines = effects.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lnStyleLst");
		if ( lines != null ) {
			 // One LineStyle per ln element, added in document order.
			 XmlElement lineStyle[] = lines.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "ln");
			for (int i = 0; i < lineStyle.length; ++i)
				this.lineStyles.add(new LineStyle(lineStyle[i]));
		}
		// The variable is reused for the fill style list, whose children may be of any fill kind.
		lines = effects.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fillStyleLst");
		if ( lines != null ) {
			 XmlElement lineStyle[] = lines.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", null);
			for (int i = 0; i < lineStyle.length; ++i)
				this.fillStyles.add(this.createFill(lineStyle[i],themePart,pkg));
		}
		// Background fills are appended to effectStyles, after the fill style list has been read.
		lines = effects.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "bgFillStyleLst");
		if ( lines != null ) {
			 XmlElement lineStyle[] = lines.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", null);
			for (int i = 0; i < lineStyle.length; ++i)
				this.effectStyles.add(this.createFill(lineStyle[i],themePart,pkg));
		}
	}
}
/**
 * Chooses the fill type by local name, compared case-insensitively: noFill gives a disabled
 * FillBase, solid and gradient fills get this theme, and image fills get the relationship part and
 * package. Null input or any other name, such as pattFill, returns null, and the callers add that
 * null to their list.
 */
private FillBase createFill(XmlElement fill, OpcPackage2 themePart, OpcPackage pkg) {
	if ( fill == null )
		return null;
	FillBase either = null;
	if ( fill.getLocalName().equalsIgnoreCase("noFill")) {
		either = new FillBase(0);
		either.setEnabled(false);
	} else if ( fill.getLocalName().equalsIgnoreCase("solidFill") )
		either = new SolidColorFill(fill,this,null);
	else if ( fill.getLocalName().equalsIgnoreCase("blipFill"))
		either = new BlipFill(fill, themePart, pkg);
	else if ( fill.getLocalName().equalsIgnoreCase("gradFill"))
		either = new GradientFill(fill, this, null);
	return either;
}	
}
