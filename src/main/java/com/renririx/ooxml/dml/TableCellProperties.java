/*
 * Holds the properties of one table cell read from a DrawingML tcPr element, partly stored in
 * inherited ParagraphStyle fields. The fill color is kept as a hex name, the four margins are
 * converted to points, and borders are kept as a PropertyList. Anchor, overflow, text-direction,
 * span and merge settings are kept in this class. merge copies another instance's non-default
 * values in. After parsing, Table reuses the inherited top and left fields for its span layout.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.flowmodel.ParagraphStyle;
import com.renririx.ooxml.flowmodel.PropertyList;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.util.ArrayList;
import java.util.HashMap;

public class TableCellProperties extends ParagraphStyle {

	private static final String DRAWINGML_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";

	protected boolean vMerge = false;
	protected boolean hMerge = false;
	/**
	 * A span of -1 means the attribute was absent; merge and Table.computeWidths both test against
	 * -1.
	 */
	protected int rowSpan = -1;
	protected int gridSpan = -1;
	/**
	 * Anchor codes are b 1, ctr 2, dist 3, just 4 and t 5. Code 5 is also the default, which merge
	 * treats as unset.
	 */
	private int anchor = 5;
	private boolean anchorCenter = false;
	/**
	 * horzOverflow is clip 1 or overflow 2. vertical is horz 1, or 2 for vert, eaVert and vert270.
	 * A value of 1 counts as unset in merge.
	 */
	private int horzOverflow = 1;
	private int vertical = 1;
	public TableCellProperties() {

	}

	public TableCellProperties(final XmlElement tcPr, final PresentationContext context,HashMap spColor) {

		parse(tcPr, context,spColor);

	}

	public boolean parse(final XmlElement tcPr,
			final PresentationContext context,HashMap spColor) {

		if (tcPr == null) {
			if (context != null)
				context
						.getStream()
						.log(
								1,
								"dml.TableCellProperties.java parse(XmlElement ,Context ) : XmlElement Is null");

			return false;
		}
		String anchorValue = "";

		// Only the fill read by ShapeProperties from the tcPr is used here.
		ShapeProperties shapeProperty = new ShapeProperties(context,1,null,spColor);
		
		shapeProperty.parseShapeProperties(tcPr);
		// A missing or disabled fill clears the name. Of the enabled fills, only type 1 (solid)
		// writes the name; other types leave it unchanged.
		if(shapeProperty.getFill()!= null && shapeProperty.getFill().isEnabled())
    	{   
    		if(shapeProperty.getFill().getTypeIndex() == 1)
    		{
    			//solid fill
    			super.name = ColorUtil.toHex(((SolidColorFill)shapeProperty.getFill()).getColor());
    		}
    		else if(shapeProperty.getFill().getTypeIndex() == 3 || shapeProperty.getFill().getTypeIndex() == 4)
    		{
    			// these fill types are not applied to the cell
    		}
    	}
		else{
			super.name = null;
		}
		
		if (tcPr.hasAttribute(null, "anchor"))
			anchorValue = tcPr.getAttribute(null, "anchor", false);

		// An absent or unrecognised anchor string leaves anchor at its current value.
		if (anchorValue.equals("b"))
			this.anchor = 1;
		else if (anchorValue.equals("ctr"))
			this.anchor = 2;
		else if (anchorValue.equals("dist"))
			this.anchor = 3;
		else if (anchorValue.equals("just"))
			this.anchor = 4;
		else if (anchorValue.equals("t"))
			this.anchor = 5;

		if (tcPr.hasAttribute(null, "anchorCtr"))
			this.anchorCenter = tcPr.getBooleanAttribute(null, "anchorCtr",
					false);
		if (tcPr.hasAttribute(null, "horzOverflow")) {

			anchorValue = tcPr.getAttribute(null, "horzOverflow", false);

			if (anchorValue.equals("clip"))
				this.horzOverflow = 1;
			else if (anchorValue.equals("overflow"))
				this.horzOverflow = 2;

		}

		if (tcPr.hasAttribute(null, "vert")) {

			anchorValue = tcPr.getAttribute(null, "vert", false);

			if (anchorValue.equals("horz"))
				this.vertical = 1;
			else if (anchorValue.equals("vert"))
				this.vertical = 2;
			else if (anchorValue.equals("eaVert"))
				this.vertical = 2;
			else if (anchorValue.equals("vert270"))
				this.vertical = 2;
		}

		// Margins are EMUs turned into points, defaulting to 45720 (3.6 pt) for top and bottom and
		// 91440 (7.2 pt) for left and right. They are stored in width (marT), height (marB), top
		// (marL) and left (marR).
		super.width = tcPr.getFloatAttribute(null, "marT", (float) 45720) / 12700.0f;
		this.height = tcPr.getFloatAttribute(null, "marB", (float) 45720) / 12700.0f;
		this.top = tcPr.getFloatAttribute(null, "marL", (float) 91440) / 12700.0f;
		this.left = tcPr.getFloatAttribute(null, "marR", (float) 91440) / 12700.0f;

		final ArrayList<LineBorder> borders = parseBorders(tcPr, context);
		
		// With no border children, any existing entries are kept.
		if(borders.size() > 0)
			super.entries = new PropertyList(borders);
		
		return true ;

	}

	/**
	 * Each present line child becomes a LineBorder tagged through setFontId with a side code:
	 * bottom 3, top 2, left 0, right 1, and the diagonals 7 and 8. List order follows the checks,
	 * not the codes.
	 */
	public ArrayList<LineBorder> parseBorders(final XmlElement tcPr,
			final PresentationContext context) {
		if (tcPr == null)
			if (context != null)
				context
						.getStream()
						.log(
								1,
								"dml.TableCellProperties.java parse(XmlElement ,Context ) : XmlElement Is null");

		LineBorder border = null;
		XmlElement borderElem = null;
		final ArrayList<LineBorder> borders = new ArrayList<LineBorder>();
		if ((borderElem = tcPr.getChild(DRAWINGML_NS,
				"lnB")) != null) {

			border = new LineBorder(borderElem, context);
			border.setFontId(3);
			borders.add(border);
		}

		if ((borderElem = tcPr.getChild(DRAWINGML_NS,
				"lnT")) != null) {

			border = new LineBorder(borderElem, context);
			border.setFontId(2);
			borders.add(border);
		}
		if ((borderElem = tcPr.getChild(DRAWINGML_NS,
				"lnL")) != null) {

			border = new LineBorder(borderElem, context);
			border.setFontId(0);
			borders.add(border);
		}

		if ((borderElem = tcPr.getChild(DRAWINGML_NS,
				"lnR")) != null) {

			border = new LineBorder(borderElem, context);
			border.setFontId(1);
			borders.add(border);
		}
		if ((borderElem = tcPr.getChild(DRAWINGML_NS,
				"lnBlToTr")) != null) {

			border = new LineBorder(borderElem,context);
			border.setFontId(7);
			borders.add(border);
		}

		if ((borderElem = tcPr.getChild(DRAWINGML_NS,
				"lnTlToBr")) != null) {

			border = new LineBorder(borderElem,context);
			border.setFontId(8);
			borders.add(border);
		}

		return borders;

	}

	/**
	 * Copies a value from destProperties only when it differs from that field's default and either
	 * override is true or this field still holds its default. With override false, existing values
	 * win. For example, with anchor 1 here and dest anchor 2, anchor stays 1, but anchor 5 here
	 * becomes 2. Boolean flags can only be switched on.
	 */
	public void merge(final TableCellProperties destProperties,
			final boolean override) {
		
		if(destProperties == null)
			return;
		
		// Inherited style fields are merged by the superclass first.
		super.mergeFrom(destProperties, override);
		
		if (destProperties.rowSpan != -1 && (override || rowSpan == -1))
			rowSpan = destProperties.rowSpan;

		if (destProperties.gridSpan != -1 && (override || gridSpan == -1))
			gridSpan = destProperties.gridSpan;

		if (destProperties.vMerge && (override || !vMerge))
			vMerge = destProperties.vMerge;

		if (destProperties.hMerge && (override || !hMerge))
			hMerge = destProperties.hMerge;

		if (destProperties.anchorCenter && (override || !anchorCenter))
			anchorCenter = destProperties.anchorCenter;

		if (destProperties.anchor != 5
				&& (override || this.anchor == 5))
			anchor = destProperties.anchor;

		if (destProperties.horzOverflow != 1
				&& (override || horzOverflow == 1))
			horzOverflow = destProperties.horzOverflow;

		if (destProperties.vertical != 1 && (override || vertical == 1))
			vertical = destProperties.vertical;

		// The margin fields use -1 as their unset value.
		if (destProperties.width != -1.0f && (override || super.width == -1.0f))
			super.width = destProperties.width;

		if (destProperties.height != -1.0f && (override || height == -1.0f))
			height = destProperties.height;

		if (destProperties.top != -1.0f && (override || top == -1.0f))
			top = destProperties.top;

		if (destProperties.left != -1.0f && (override || left == -1.0f))
			left = destProperties.left;

	}

	public void setVMerge(boolean vMerge) {
		this.vMerge = vMerge;
	}
	public void setHMerge(boolean hMerge) {
		this.hMerge = hMerge;
	}
	/**
	 * Each getter and setter below maps straight to an inherited field which, in this class, holds
	 * a margin.
	 */
	@Override
	public float getWidth() {
		return super.width;
	}

	@Override
	public void setWidth(float width) {
		super.width = width;
	}

	@Override
	public float getHeight() {
		return height;
	}

	@Override
	public void setHeight(float height) {
		this.height = height;
	}

	@Override
	public float getTop() {
		return top;
	}

	/**
	 * Table.computeWidths also calls setTop with the grid span and setLeft with a ParagraphStyle
	 * kind, replacing the margins stored in those fields.
	 */
	@Override
	public void setTop(float top) {
		this.top = top;
	}

	@Override
	public float getLeft() {
		return left;
	}

	@Override
	public void setLeft(float left) {
		this.left = left;
	}
	
	public void setRowSpan(int rowSpan){
		this.rowSpan = rowSpan ;
	}
	
	public void setGridSpan(int gridSpan) {
		this.gridSpan = gridSpan ;
	}
}
