package com.renririx.ooxml.dml;

import com.renririx.ooxml.flowmodel.FlowGroup;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.util.ArrayList;

/**
 * The Class TableRow.
 */
public class TableRow
		extends FlowGroup {

	public TableRow() {
	}

	/**
	 * Instantiates a new table row.
	 *
	 * @param level the level
	 * @param xmlTableRow the xml table row
	 * @param ctx the ctx
	 * @param table the table
	 * @param rowCount the row count
	 */
	public TableRow(int level, XmlElement xmlTableRow, PresentationContext ctx, Table table, int rowCount) {
		this.level = level;
		parseRow(xmlTableRow, ctx, table, rowCount);
	}

	/**
	 * Parses the row.
	 *
	 * @param xmlTableRow the xml table row
	 * @param ctx the ctx
	 * @param table the table
	 * @param rowCount the row count
	 * @return true, if successful
	 */
	private boolean parseRow(XmlElement xmlTableRow, PresentationContext ctx, Table table, int rowCount) {
		// A missing row element is logged and leaves the row with no cells and no row properties.
		if (xmlTableRow == null) {
			if (ctx != null) {
				ctx.getStream()
						.log(1, "dml.TableRow.java parse(XmlElement ,Context) : XmlElement Is null");
			}
			return false;
		}
		// Row properties are parsed before the cells so the row height is set even when the row
		// has no cells.
		root = new TableRowProperties(xmlTableRow, ctx);
		// Reads table row properties

		XmlElement[] xmlRowCells = xmlTableRow.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "tc");
		for (int i = 0; i < xmlRowCells.length; i++) {

			TableCell it = null;
			// Without a table style reference, cells get only the style map, with no style fill or
			// text style.
			if (table.getTableStyle() == null) {
				it = new TableCell(xmlRowCells[i], ctx, null, null, null, table.getStyleMap());
				// If there is no table style reference in slide set of cells,
				// and TblBands are defined, lines around cells are
				// required

				if (((TableProperties) table.getRoot()).isBandCol() || ((TableProperties) table.getRoot()).isBandRow()) {

					// Default borders are added only when the cell defines no borders of its own,
					// so explicit cell borders are never replaced.
					if (it.getCell().getEntries()
							.getEntries() == null) {
						it.getCell()
								.setEntries(new ArrayList());
						addDefaultBorders(it.getCell()
								.getEntries()
								.getEntries());
					}
				}
			} else {
				TableStylePart tablePart = table.getTableStyle()
						.cellStyle(level, i, rowCount, xmlRowCells.length - 1, (TableProperties) table.getRoot());
				it = new TableCell(xmlRowCells[i], ctx, tablePart.getCellFill(), null, tablePart.getTextStyle(),
						table.getStyleMap());
			}
			children.add(it);
		}

		return true;
	}

	/**
	 * Adds the default borders (if required because of TblBands and no table style
	 * reference).
	 *
	 * @param lineBorders the line borders
	 */
	private void addDefaultBorders(ArrayList lineBorders) {
		// Adds four black 1.0-width borders with line style 0. The side codes match parseBorders
		// (0 left, 1 right, 2 top, 3 bottom).
		if (lineBorders == null)
			lineBorders = new ArrayList();
		// top
		LineBorder lb = new LineBorder(null, null);
		lb.setFontId(2);
		lb.setFontName("000000");
		lb.setSpacing(1.0f);
		lb.setSize(0);
		lineBorders.add(lb);
		// bottom
		LineBorder lb2 = new LineBorder(null, null);
		lb2.setFontId(3);
		lb2.setFontName("000000");
		lb2.setSpacing(1.0f);
		lb2.setSize(0);
		lineBorders.add(lb2);
		// left
		LineBorder lb3 = new LineBorder(null, null);
		lb3.setFontId(0);
		lb3.setFontName("000000");
		lb3.setSpacing(1.0f);
		lb3.setSize(0);
		lineBorders.add(lb3);
		// right
		LineBorder lb4 = new LineBorder(null, null);
		lb4.setFontId(1);
		lb4.setFontName("000000");
		lb4.setSpacing(1.0f);
		lb4.setSize(0);
		lineBorders.add(lb4);

	}
}
