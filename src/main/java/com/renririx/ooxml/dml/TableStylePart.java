package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 

 * 
 * 
 * Encapsulates style parts for cells, representing a cell in the
 * table, a band, first column etc.
 * 
 * 
 */
public class TableStylePart {

	/** Text style. Could be null. */
	private RunProperties textStyle = null;

	/**
	 * Cell fill instructions. Could be null. Only border and background settings
	 * may be given, size is not included.
	 */
	private TableCellProperties cellFill = null;

	/**
	 * Instantiates a new table style part.
	 */
	public TableStylePart() {
	}

	/**
	 * Sets the text style.
	 *
	 * @param textStyle the new text style
	 */
	// Setter and getter functions
	public void setTextStyle(RunProperties textStyle) {
		this.textStyle = textStyle;
	}

	/**
	 * Sets the cell fill.
	 *
	 * @param cellFill the new cell fill
	 */
	public void setCellFill(TableCellProperties cellFill) {
		this.cellFill = cellFill;
	}

	/**
	 * Reads table style information from XML.
	 * 
	 * 
	 *
	 * @param xmlDoc the xml doc
	 * @param ctx the ctx
	 * @param styleList the style list
	 */
	public void parse(XmlElement xmlDoc, PresentationContext ctx, HashMap styleList) {
		if (xmlDoc == null) {

			return;
		}

		// Get and parse xml content

		XmlElement tableCellStyle = xmlDoc.getChild("http://schemas.openxmlformats.org/drawingml/2006/main",
				"tcStyle");
		XmlElement tableTextStyle = xmlDoc.getChild("http://schemas.openxmlformats.org/drawingml/2006/main",
				"tcTxStyle");
		// Both objects are created even when tcTxStyle and tcStyle are absent. A parsed part
		// therefore always counts as content when TableStyle merges it.
		if (textStyle == null) {
			textStyle = new RunProperties();
		}
		if (cellFill == null) {
			cellFill = new TableCellProperties();
		}

		ShapeProperties shapeProp = new ShapeProperties(ctx, -1, null, styleList);

		if (tableTextStyle != null) {

			// Absent b or i attributes write 0, an explicit "not bold/italic", rather than leaving
			// the value unset.
			textStyle.setBold(tableTextStyle.getBooleanAttribute(null, "b", false) ? 1 : 0);
			textStyle.setItalic(tableTextStyle.getBooleanAttribute(null, "i", false) ? 1 : 0);

			XmlElement font = tableTextStyle.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "font");
			if (font != null) {
				textStyle.parseProperties(font, ctx, null);
			}

			XmlElement fontRef = tableTextStyle.getChild("http://schemas.openxmlformats.org/drawingml/2006/main",
					"fontRef");
			if (fontRef != null) {
				String idx = fontRef.getAttribute(null, "idx", false);
				textStyle.setHint(idx);
				// The color is read from the tcTxStyle element itself, and only when a fontRef
				// child exists.
				textStyle.setBorderColor(shapeProp.parseColor(tableTextStyle));
			}
		}

		if (tableCellStyle == null)
			return;

		XmlElement fill = tableCellStyle.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fill");
		if (fill != null) {
			XmlElement solidFill = fill.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");

			if (solidFill != null) {
				cellFill.setName(ColorUtil.toHex(shapeProp.parseColor(solidFill)));
			}

		}

		XmlElement tcBorders = tableCellStyle.getChild("http://schemas.openxmlformats.org/drawingml/2006/main",
				"tcBdr");

		// With no tcBdr element this stores null as the border list, replacing any earlier list.
		cellFill.setEntries(parseBorders(tcBorders, ctx));

		// No parsing presently for pattern fill and image fill

	}

	/**
	 * Parses information about border definitions for column, table, first row,
	 * last row etc. from XML file.
	 * 
	 *
	 * @param xmlCellBorders the xml cell borders
	 * @param ctx the ctx
	 * @return the array list, or null if no border element is given
	 */
	public ArrayList parseBorders(XmlElement xmlCellBorders, PresentationContext ctx) {
		// Returns null when no border element is given. Otherwise it returns a list, possibly
		// empty, in the order bottom, top, left, right, insideV, insideH, tr2bl, tl2br.
		XmlElement xmlDoc = null;
		// Get and parse xml content

		if (xmlCellBorders == null) {
			if (ctx != null) {
				ctx.getStream()
						.log(1,
								"dml.TableStylePart.java parseBorders(XmlElement ,Context ) : XmlElement Is null");

			}
			return null;
		}

		// Get all border information from xml file

		xmlDoc = xmlCellBorders;
		ArrayList lineBorders = new ArrayList();
		LineBorder lineBorder;

		// bottom

		XmlElement bottom = xmlDoc.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "bottom");
		if (bottom != null) {
			lineBorder = new LineBorder(bottom, ctx);
			// Side codes used here: 0 left, 1 right, 2 top, 3 bottom, 5 insideH, 6 insideV, 7
			// tr2bl, 8 tl2br. TableRow.addDefaultBorders uses the same codes.
			lineBorder.setFontId(3);
			lineBorders.add(lineBorder);
		}
		// top

		XmlElement top = xmlDoc.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "top");
		if (top != null) {
			lineBorder = new LineBorder(top, ctx);
			lineBorder.setFontId(2);
			lineBorders.add(lineBorder);
		}
		// left

		XmlElement left = xmlDoc.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "left");
		if (left != null) {
			lineBorder = new LineBorder(left, ctx);
			lineBorder.setFontId(0);
			lineBorders.add(lineBorder);
		}
		// right

		XmlElement right = xmlDoc.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "right");
		if (right != null) {
			lineBorder = new LineBorder(right, ctx);
			lineBorder.setFontId(1);
			lineBorders.add(lineBorder);
		}

		// insideV

		XmlElement insideV = xmlDoc.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "insideV");
		if (insideV != null) {
			lineBorder = new LineBorder(insideV, ctx);
			lineBorder.setFontId(6);
			lineBorders.add(lineBorder);
		}

		// insideH

		XmlElement insideH = xmlDoc.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "insideH");
		if (insideH != null) {
			lineBorder = new LineBorder(insideH, ctx);
			lineBorder.setFontId(5);
			lineBorders.add(lineBorder);
		}

		// tr2bl

		XmlElement tr2bl = xmlDoc.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tr2bl");
		if (tr2bl != null) {
			lineBorder = new LineBorder(tr2bl, ctx);
			lineBorder.setFontId(7);
			lineBorders.add(lineBorder);
		}

		// tl2br

		XmlElement tl2br = xmlDoc.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tl2br");
		if (tl2br != null) {
			lineBorder = new LineBorder(tl2br, ctx);
			lineBorder.setFontId(8);
			lineBorders.add(lineBorder);
		}

		return lineBorders;
	}

	/**
	 * Gets the text style.
	 *
	 * @return the text style
	 */
	public RunProperties getTextStyle() {
		return textStyle;
	}

	/**
	 * Gets the cell fill.
	 *
	 * @return the cell fill
	 */
	public TableCellProperties getCellFill() {
		return cellFill;
	}
}
