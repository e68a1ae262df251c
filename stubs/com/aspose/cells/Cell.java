package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellReference;

/**
 * Stand-in (see Workbook): the cell at a row and column, whether or not the sheet holds it yet.
 */
public class Cell {
	private final Cells cells;
	private final int row;
	private final int column;

	Cell(Cells cells, int row, int column) {
		this.cells = cells;
		this.row = row;
		this.column = column;
	}

	/** The A1-style name, e.g. "C7". */
	public String getName() {
		return new CellReference(row, column, false, false).formatAsString();
	}

	/** The value: a String, Double or Boolean; null for an empty cell. */
	public Object getValue() {
		return Cells.valueOf(cells.poiCell(row, column));
	}

	public void putValue(String value) {
		org.apache.poi.ss.usermodel.Row r = cells.sheet.poi.getRow(row);
		if (r == null)
			r = cells.sheet.poi.createRow(row);
		org.apache.poi.ss.usermodel.Cell c = r.getCell(column);
		if (c == null)
			c = r.createCell(column, CellType.STRING);
		c.setCellValue(value);
	}
}
