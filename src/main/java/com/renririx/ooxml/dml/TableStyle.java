package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.util.HashMap;

/**
 * 
 * 
 * 
 * Class TableStyle represents a whole table style and provides parsing
 * information from XML
 * 
 * 
 * 
 */

public class TableStyle {

	// Flags for cell styles

	/** The Constant FLAG_WHOLE_TABLE. */
	public static int FLAG_WHOLE_TABLE = 1;

	/** The Constant FLAG_BAND1_ROW. */
	public static int FLAG_BAND1_ROW = 2;

	/** The Constant FLAG_BAND2_ROW. */
	public static int FLAG_BAND2_ROW = 4;

	/** The Constant FLAG_BAND1_COL. */
	public static int FLAG_BAND1_COL = 8;

	/** The Constant FLAG_BAND2_COL. */
	public static int FLAG_BAND2_COL = 16;

	/** The Constant FLAG_FIRST_COL. */
	public static int FLAG_FIRST_COL = 32;

	/** The Constant FLAG_FIRST_ROW. */
	public static int FLAG_FIRST_ROW = 64;

	/** The Constant FLAG_LAST_COL. */
	public static int FLAG_LAST_COL = 128;

	/** The Constant FLAG_LAST_ROW. */
	public static int FLAG_LAST_ROW = 256;

	/** The Constant FLAG_SE_CELL. */
	public static int FLAG_SE_CELL = 512;

	/** The Constant FLAG_NE_CELL. */
	public static int FLAG_NE_CELL = 1024;

	/** The Constant FLAG_SW_CELL. */
	public static int FLAG_SW_CELL = 2048;

	/** The Constant FLAG_NW_CELL. */
	public static int FLAG_NW_CELL = 4096;

	/** The Constant FLAG_SPARE. */
	public static int FLAG_SPARE = 8192;

	/** The style name. */
	private String styleName;

	/** The style id. */
	private String styleId;

	/** The whole table. */
	private TableStylePart wholeTable;

	/** The band 1 H. */
	private TableStylePart band1H;

	/** The band 2 H. */
	private TableStylePart band2H;

	/** The band 1 V. */
	private TableStylePart band1V;

	/** The band 2 V. */
	private TableStylePart band2V;

	/** The first row. */
	private TableStylePart firstRow;

	/** The first col. */
	private TableStylePart firstCol;

	/** The last row. */
	private TableStylePart lastRow;

	/** The last col. */
	private TableStylePart lastCol;

	/** The se cell. */
	private TableStylePart seCell;

	/** The sw cell. */
	private TableStylePart swCell;

	/** The ne cell. */
	private TableStylePart neCell;

	/** The nw cell. */
	private TableStylePart nwCell;

	/** The background. */
	private TableStylePart background;

	/**
	 * Instantiates a new table style.
	 *
	 * @param xmlDoc the xml doc
	 * @param ctx the ctx
	 * @param styleList the style list
	 */
	public TableStyle(XmlElement xmlDoc, PresentationContext ctx, HashMap styleList) {
		// A null element leaves every part null, so both merge methods return null for every cell.
		if (xmlDoc == null)
			return;

		parse(xmlDoc, ctx, styleList);

	}

	/**
	 * Reads style from xml file.
	 *
	 * @param xmlTableStyle the xml table style
	 * @param ctx the ctx
	 * @param styleList the style list
	 */
	public void parse(XmlElement xmlTableStyle, PresentationContext ctx, HashMap styleList) {

		if (xmlTableStyle == null) {
			// No table style available

			return;
		}
		// Other children of the table style element are not parsed here.
		styleName = xmlTableStyle.getAttribute(null, "styleName", false);
		styleId = xmlTableStyle.getAttribute(null, "styleId", false);

		// Each child whose local name is not in the list below is parsed and then dropped. A later
		// child with a listed name replaces an earlier one.
		XmlElement[] xmlTableParts = xmlTableStyle.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", null);
		XmlElement xmlTableBackground = xmlTableStyle.getChild("http://schemas.openxmlformats.org/drawingml/2006/main",
				"tblBg");
		if (xmlTableBackground != null) {
			// The background is parsed before the parts, but it is stored apart and merged first,
			// under every part.
			this.parseBackground(xmlTableBackground, ctx, styleList);
		}

		for (int i = 0; i < xmlTableParts.length; i++) {

			TableStylePart tsp = new TableStylePart();
			tsp.parse(xmlTableParts[i], ctx, styleList);
			String type = xmlTableParts[i].getLocalName();

			// Assign style to correct object

			if (type.equals("wholeTbl"))
				wholeTable = tsp;
			else if (type.equals("band1H"))
				band1H = tsp;
			else if (type.equals("band2H"))
				band2H = tsp;
			else if (type.equals("band1V"))
				band1V = tsp;
			else if (type.equals("band2V"))
				band2V = tsp;
			else if (type.equals("firstRow"))
				firstRow = tsp;
			else if (type.equals("firstCol"))
				firstCol = tsp;
			else if (type.equals("lastRow"))
				lastRow = tsp;
			else if (type.equals("lastCol"))
				lastCol = tsp;
			else if (type.equals("seCell"))
				seCell = tsp;
			else if (type.equals("swCell"))
				swCell = tsp;
			else if (type.equals("neCell"))
				neCell = tsp;
			else if (type.equals("nwCell"))
				nwCell = tsp;

		}

	}

	/**
	 * Parses the background for the whole table.
	 *
	 * @param xmlBackground the xml background
	 * @param ctx the ctx
	 * @param styleList the style list
	 */
	private void parseBackground(XmlElement xmlBackground, PresentationContext ctx, HashMap styleList) {
		if (xmlBackground == null)
			// No table style available

			return;

		ShapeProperties shapeProp = new ShapeProperties(ctx, -1, null, styleList);
		background = new TableStylePart();

		// parse shape properties, which are the same as for shapes
		background.setCellFill(new TableCellProperties());

		// fillRef is read first so that a solidFill inside fill, read next, replaces its color
		// when both are present.
		XmlElement xml_fillRef = xmlBackground.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fillRef");
		if (xml_fillRef != null) {
			background.getCellFill()
					.setName(ColorUtil.toHex(shapeProp.parseColor(xml_fillRef)));

		}

		XmlElement xml_fill = xmlBackground.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fill");
		if (xml_fill != null) {
			XmlElement xml_solidFill = xml_fill.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
			if (xml_solidFill != null) {
				background.getCellFill()
						.setName(ColorUtil.toHex(shapeProp.parseColor(xml_solidFill)));

			}
		}
	}

	/**
	 * Cell style.
	 *
	 * @param row the row
	 * @param col the col
	 * @param lastRowIndex the index of the last row
	 * @param lastColIndex the index of the last column
	 * @param tableProperties the table properties
	 * @return the table style part
	 */
	// Returns cell properties (background + text style)

	public TableStylePart cellStyle(int row, int col, int lastRowIndex, int lastColIndex, TableProperties tableProperties) {
		// lastRowIndex and lastColIndex are the last indices, not counts. For a 3x4 table they are 2 and
		// 3.
		int ORFlags = 0;

		ORFlags = cellFlags(row, col, lastRowIndex, lastColIndex, tableProperties);

		// Merge styles from different parts together.

		TableStylePart tsp = new TableStylePart();
		tsp.setCellFill(mergeCellFill(ORFlags, row, col, lastRowIndex, lastColIndex));
		tsp.setTextStyle(mergeTextStyle(ORFlags));
		return tsp;

	}

	/**
	 * Cell flags.
	 *
	 * @param row the row
	 * @param col the col
	 * @param lastRowIndex the index of the last row
	 * @param lastColIndex the index of the last column
	 * @param tableProperties the table properties
	 * @return the int
	 */
	public int cellFlags(int row, int col, int lastRowIndex, int lastColIndex, TableProperties tableProperties) {
		// At most one corner flag is set, because the corner tests are chained with else. The
		// merge methods therefore apply at most one corner part.
		int ORFlags = 0;

		// Basic information which part of the table is referenced

		if (row == 0 && col == 0 && tableProperties.isFirstRow() && tableProperties.isFirstCol())
			ORFlags |= FLAG_NW_CELL;
		else if (row == 0 && col == lastColIndex && tableProperties.isFirstRow() && tableProperties.isLastCol())
			ORFlags |= FLAG_SW_CELL;
		else if (row == lastRowIndex && col == 0 && tableProperties.isLastRow() && tableProperties.isFirstCol())
			ORFlags |= FLAG_NE_CELL;
		else if (row == lastRowIndex && col == lastColIndex && tableProperties.isLastRow() && tableProperties.isLastCol())
			ORFlags |= FLAG_SE_CELL;

		// FLAG_FIRST_COL and FLAG_LAST_COL mark the first and last row here, and the merge methods
		// read them as the firstRow and lastRow parts. Both places must change together. In a
		// one-row table, row 0 takes the first-row flag and never the last-row flag.
		if (row == 0 && tableProperties.isFirstRow())
			ORFlags |= FLAG_FIRST_COL;
		else if (row == lastRowIndex && tableProperties.isLastRow())
			ORFlags |= FLAG_LAST_COL;

		// FLAG_FIRST_ROW and FLAG_LAST_ROW mark the first and last column here, and the merge
		// methods map them to the firstCol and lastCol parts.
		if (col == 0 && tableProperties.isFirstCol())
			ORFlags |= FLAG_FIRST_ROW;
		else if (col == lastColIndex && tableProperties.isLastCol())
			ORFlags |= FLAG_LAST_ROW;

		// Check if banding is activated

		if (tableProperties.isBandCol()) {

			// set band information for columns

			int adjustedCol = col;
			// When the first column has no special style, the count shifts by one so column 0
			// still falls in band 1. With firstCol set, columns 0,1,2 give band2, band1, band2.
			// Without it they give band1, band2, band1.
			if (!tableProperties.isFirstCol())
				adjustedCol++;
			if (adjustedCol % 2 == 0)
				ORFlags |= FLAG_BAND2_COL;
			else
				ORFlags |= FLAG_BAND1_COL;
		}
		if (tableProperties.isBandRow()) {
			// set band information for rows

			int adjustedRow = row;
			// Same shift for rows. Without firstRow, row 0 is adjusted to 1 and falls in band 1.
			if (!tableProperties.isFirstRow())
				adjustedRow++;
			if (adjustedRow % 2 == 0)
				ORFlags |= FLAG_BAND2_ROW;
			else
				ORFlags |= FLAG_BAND1_ROW;
		}

		// The whole-table flag is set on every cell, so wholeTbl is always considered.
		ORFlags |= FLAG_WHOLE_TABLE;
		return ORFlags;
	}

	/**
	 * Merge text style.
	 *
	 * @param ORFlags the cell flags
	 * @return the run properties
	 */
	private RunProperties mergeTextStyle(int ORFlags) {
		// Merge text styles

		RunProperties textStyle;
		// Parts are merged in a fixed order: background, whole table, column band, row band, first
		// or last row, first or last column, then corner. Each step merges into the same target.
		RunProperties target = new RunProperties();
		boolean hasContent = false;

		// background

		if (background != null && (textStyle = background.getTextStyle()) != null) {
			target.mergeFrom(textStyle, true);
			hasContent = true;
		}

		// whole table

		if (wholeTable != null && (textStyle = wholeTable.getTextStyle()) != null) {
			target.mergeFrom(textStyle, true);
			hasContent = true;
		}
		if ((ORFlags & FLAG_BAND1_COL) != 0) {
			// band1 vertical

			if (band1V != null && (textStyle = band1V.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_BAND2_COL) != 0) {
			// band2 vertical

			if (band2V != null && (textStyle = band2V.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		}

		if ((ORFlags & FLAG_BAND1_ROW) != 0) {
			// band1 horizontal

			if (band1H != null && (textStyle = band1H.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_BAND2_ROW) != 0) {
			// band2 horizontal

			if (band2H != null && (textStyle = band2H.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		}

		if ((ORFlags & FLAG_FIRST_COL) != 0) {
			// first row

			if (firstRow != null && (textStyle = firstRow.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_LAST_COL) != 0) {
			// last row

			if (lastRow != null && (textStyle = lastRow.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		}

		if ((ORFlags & FLAG_FIRST_ROW) != 0) {
			// first col

			if (firstCol != null && (textStyle = firstCol.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_LAST_ROW) != 0) {
			// last col

			if (lastCol != null && (textStyle = lastCol.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		}

		if ((ORFlags & FLAG_NW_CELL) != 0) {
			// NW cell

			if (nwCell != null && (textStyle = nwCell.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_SW_CELL) != 0) {
			// NE cell

			if (neCell != null && (textStyle = neCell.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_SE_CELL) != 0) {
			// SE cell

			if (seCell != null && (textStyle = seCell.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_NE_CELL) != 0) {
			// SW cell

			if (swCell != null && (textStyle = swCell.getTextStyle()) != null) {
				target.mergeFrom(textStyle, true);
				hasContent = true;
			}
		}

		// Returns null when no part supplied a text style, so callers must accept a null text
		// style.
		if (!hasContent)
			target = null;
		return target;
	}

	/**
	 * Merges cell properties.
	 *
	 * @param ORFlags the cell flags
	 * @param row the row
	 * @param col the col
	 * @param lastRowIndex the index of the last row
	 * @param lastColIndex the index of the last column
	 * @return the table cell properties
	 */
	private TableCellProperties mergeCellFill(int ORFlags, int row, int col, int lastRowIndex, int lastColIndex) {
		TableCellProperties tableCellProperties;
		// Follows the same order and flag-to-part mapping as mergeTextStyle. The corner branches
		// come in a different order, but only one corner flag is ever set.
		TableCellProperties target = new TableCellProperties();
		boolean hasContent = false;

		// background

		if (background != null && (tableCellProperties = background.getCellFill()) != null) {
			target.merge(tableCellProperties, true);
			hasContent = true;
		}

		// whole table

		if (wholeTable != null && (tableCellProperties = wholeTable.getCellFill()) != null) {
			target.merge(tableCellProperties, true);
			hasContent = true;
		}
		if ((ORFlags & FLAG_BAND1_COL) != 0) {
			// band1 vertical

			if (band1V != null && (tableCellProperties = band1V.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_BAND2_COL) != 0) {
			// band2 vertical

			if (band2V != null && (tableCellProperties = band2V.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		}

		if ((ORFlags & FLAG_BAND1_ROW) != 0) {
			// band1 horizontal

			if (band1H != null && (tableCellProperties = band1H.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_BAND2_ROW) != 0) {
			// band2 horizontal

			if (band2H != null && (tableCellProperties = band2H.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		}

		if ((ORFlags & FLAG_FIRST_COL) != 0) {
			// first row

			if (firstRow != null && (tableCellProperties = firstRow.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_LAST_COL) != 0) {
			// last row

			if (lastRow != null && (tableCellProperties = lastRow.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		}

		if ((ORFlags & FLAG_FIRST_ROW) != 0) {
			// first col

			if (firstCol != null && (tableCellProperties = firstCol.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_LAST_ROW) != 0) {
			// last col

			if (lastCol != null && (tableCellProperties = lastCol.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		}

		if ((ORFlags & FLAG_NW_CELL) != 0) {
			// NW cell

			if (nwCell != null && (tableCellProperties = nwCell.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_SW_CELL) != 0) {
			// NE cell

			if (neCell != null && (tableCellProperties = neCell.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_NE_CELL) != 0) {
			// SW cell

			if (swCell != null && (tableCellProperties = swCell.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		} else if ((ORFlags & FLAG_SE_CELL) != 0) {
			// SE cell

			if (seCell != null && (tableCellProperties = seCell.getCellFill()) != null) {
				target.merge(tableCellProperties, true);
				hasContent = true;
			}
		}
		// Returns null when no part supplied cell properties.
		if (!hasContent)
			target = null;
		return target;

	}

	/**
	 * Gets the style id.
	 *
	 * @return the style id
	 */
	public String getStyleId() {
		return styleId;
	}
}
