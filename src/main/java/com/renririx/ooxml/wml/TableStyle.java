package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

import java.util.HashMap;

/**
 * A table style: the properties for the whole table and those of its conditional parts
 * (w:tblStylePr: first and last row and column, banded rows and columns, corner cells).
 */
public class TableStyle {
	private static final String NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	/** The parts of a cell's bit field, in the order their properties take precedence. */
	private static final String[] PARTS = { "nwCell", "neCell", "swCell", "seCell", "firstRow", "lastRow", "firstCol", "lastCol",
			"band1Vert", "band2Vert", "band1Horz", "band2Horz" };

	private String name;
	private String basedOn;
	private PropertyBundle definition = new PropertyBundle();
	private ParagraphProperties paragraphProperties;
	private RunProperties runProperties;
	private final HashMap parts = new HashMap();

	/** A table style read from its w:style element. */
	public TableStyle(XmlElement style, DocumentContext context, String basedOn) {
		this.name = style.getAttribute(NS, "styleId", true);
		this.basedOn = basedOn;
		definition.parse(style, context);
		paragraphProperties = definition.getParagraphProperties();
		runProperties = definition.getRunProperties();
		XmlElement[] conditional = style.getChildren(NS, "tblStylePr");
		for (int i = 0; i < conditional.length; i++) {
			PropertyBundle part = new PropertyBundle();
			part.parse(conditional[i], context);
			parts.put(conditional[i].getAttribute(NS, "type", true), part);
		}
	}

	/** A table style built from the properties of a binary document. */
	public TableStyle(String name, TableProperties tableProperties, ParagraphProperties paragraphProperties, RunProperties runProperties,
			String basedOn) {
		this.name = name;
		this.basedOn = basedOn;
		definition.setTableProperties(tableProperties);
		this.paragraphProperties = paragraphProperties;
		this.runProperties = runProperties;
	}

	public String getName() {
		return name;
	}

	public String getBasedOn() {
		return basedOn;
	}

	/** The properties of the whole table. */
	public PropertyBundle getDefinition() {
		return definition;
	}

	/**
	 * The conditional parts that apply to a cell, one bit each in the order of PARTS, as the table's
	 * look (w:tblLook) switches them on.
	 */
	public int computeBitField(int row, int column, int lastRow, int lastColumn, TableProperties look) {
		boolean firstRow = look != null && look.isFirstRowLook() && row == 0;
		boolean lastRowPart = look != null && look.isLastRowLook() && row == lastRow;
		boolean firstCol = look != null && look.isFirstColumnLook() && column == 0;
		boolean lastCol = look != null && look.isLastColumnLook() && column == lastColumn;
		boolean[] on = new boolean[PARTS.length];
		on[0] = firstRow && firstCol;
		on[1] = firstRow && lastCol;
		on[2] = lastRowPart && firstCol;
		on[3] = lastRowPart && lastCol;
		on[4] = firstRow;
		on[5] = lastRowPart;
		on[6] = firstCol;
		on[7] = lastCol;
		// banding counts from the first row or column that is not a header
		if (look == null || look.isVerticalBandLook()) {
			int c = look != null && look.isFirstColumnLook() ? column - 1 : column;
			on[8] = !firstCol && !lastCol && c % 2 == 0;
			on[9] = !firstCol && !lastCol && c % 2 == 1;
		}
		if (look == null || look.isHorizontalBandLook()) {
			int r = look != null && look.isFirstRowLook() ? row - 1 : row;
			on[10] = !firstRow && !lastRowPart && r % 2 == 0;
			on[11] = !firstRow && !lastRowPart && r % 2 == 1;
		}
		int bits = 0;
		for (int i = 0; i < PARTS.length; i++)
			if (on[i])
				bits |= 1 << i;
		return bits;
	}

	/** The cell properties of the parts that apply, the strongest first. */
	public CellProperties collectTableProperties(int bits) {
		CellProperties result = new CellProperties();
		for (int i = 0; i < PARTS.length; i++) {
			PropertyBundle part = (PropertyBundle) parts.get(PARTS[i]);
			if ((bits & (1 << i)) != 0 && part != null && part.getCellProperties() != null)
				result.mergeFrom(part.getCellProperties(), false);
		}
		if (definition.getCellProperties() != null)
			result.mergeFrom(definition.getCellProperties(), false);
		return result;
	}

	public ParagraphProperties collectParagraphProperties(int bits) {
		ParagraphProperties result = new ParagraphProperties();
		for (int i = 0; i < PARTS.length; i++) {
			PropertyBundle part = (PropertyBundle) parts.get(PARTS[i]);
			if ((bits & (1 << i)) != 0 && part != null && part.getParagraphProperties() != null)
				result.inheritFrom(part.getParagraphProperties(), false);
		}
		if (paragraphProperties != null)
			result.inheritFrom(paragraphProperties, false);
		return result;
	}

	public RunProperties collectRunProperties(int bits) {
		RunProperties result = new RunProperties();
		for (int i = 0; i < PARTS.length; i++) {
			PropertyBundle part = (PropertyBundle) parts.get(PARTS[i]);
			if ((bits & (1 << i)) != 0 && part != null && part.getRunProperties() != null)
				result.mergeFrom(part.getRunProperties(), false);
		}
		if (runProperties != null)
			result.mergeFrom(runProperties, false);
		return result;
	}
}
