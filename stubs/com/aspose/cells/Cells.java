package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.util.Units;

/**
 * Stand-in (see Workbook): the cells of a sheet. Rows and columns count from 0; sizes are in
 * inches, 0 for a hidden row or column.
 */
public class Cells {
	final Worksheet sheet;

	Cells(Worksheet sheet) {
		this.sheet = sheet;
	}

	public Cell get(int row, int column) {
		return new Cell(this, row, column);
	}

	org.apache.poi.ss.usermodel.Cell poiCell(int row, int column) {
		org.apache.poi.ss.usermodel.Row r = sheet.poi.getRow(row);
		return r == null ? null : r.getCell(column);
	}

	/** The value a cell shows to the renderer: String, Double or Boolean; null when empty. */
	static Object valueOf(org.apache.poi.ss.usermodel.Cell cell) {
		if (cell == null)
			return null;
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			return new Double(cell.getNumericCellValue());
		case BOOLEAN:
			return Boolean.valueOf(cell.getBooleanCellValue());
		case ERROR:
			return "#ERR";
		default:
			return null;
		}
	}

	/** The last row holding a value, or -1. */
	public int getMaxDataRow() {
		int max = -1;
		for (org.apache.poi.ss.usermodel.Row row : sheet.poi) {
			if (row.getRowNum() > max && !new Row(row).isBlank())
				max = row.getRowNum();
		}
		return max;
	}

	/** The last column holding a value, or -1. */
	public int getMaxDataColumn() {
		int max = -1;
		for (org.apache.poi.ss.usermodel.Row row : sheet.poi) {
			for (org.apache.poi.ss.usermodel.Cell cell : row) {
				if (cell.getColumnIndex() > max && valueOf(cell) != null)
					max = cell.getColumnIndex();
			}
		}
		return max;
	}

	public boolean isBlankColumn(int column) {
		for (org.apache.poi.ss.usermodel.Row row : sheet.poi) {
			if (valueOf(row.getCell(column)) != null)
				return false;
		}
		return true;
	}

	public Row checkRow(int row) {
		org.apache.poi.ss.usermodel.Row r = sheet.poi.getRow(row);
		return r == null ? null : new Row(r);
	}

	/** Removes the column; the columns right of it move one to the left. */
	public void deleteColumn(int column, boolean updateReference) {
		Sheet poi = sheet.poi;
		int last = -1;
		for (org.apache.poi.ss.usermodel.Row row : poi) {
			org.apache.poi.ss.usermodel.Cell cell = row.getCell(column);
			if (cell != null)
				row.removeCell(cell);
			last = Math.max(last, row.getLastCellNum() - 1);
		}
		if (last > column)
			poi.shiftColumns(column + 1, last, -1);
	}

	/** Removes the row; the rows below it move up one. */
	public void deleteRow(int row) {
		Sheet poi = sheet.poi;
		org.apache.poi.ss.usermodel.Row r = poi.getRow(row);
		if (r != null)
			poi.removeRow(r);
		if (poi.getLastRowNum() > row)
			poi.shiftRows(row + 1, poi.getLastRowNum(), -1);
	}

	public double getColumnWidthInch(int column) {
		if (sheet.poi.isColumnHidden(column))
			return 0;
		return sheet.poi.getColumnWidthInPixels(column) / Units.PIXEL_DPI;
	}

	public double getRowHeightInch(int row) {
		org.apache.poi.ss.usermodel.Row r = sheet.poi.getRow(row);
		if (r == null)
			return sheet.poi.getDefaultRowHeightInPoints() / 72.0;
		if (r.getZeroHeight())
			return 0;
		return r.getHeightInPoints() / 72.0;
	}

	/** Sets the width; 0 hides the column. */
	public void setColumnWidthInch(int column, double inches) {
		sheet.poi.setColumnHidden(column, inches == 0);
		if (inches > 0)
			sheet.poi.setColumnWidth(column, (int) Math.round(inches * Units.PIXEL_DPI / Units.DEFAULT_CHARACTER_WIDTH * 256));
	}

	/** Sets the height; 0 hides the row. */
	public void setRowHeightInch(int row, double inches) {
		org.apache.poi.ss.usermodel.Row r = sheet.poi.getRow(row);
		if (r == null)
			r = sheet.poi.createRow(row);
		r.setZeroHeight(inches == 0);
		if (inches > 0)
			r.setHeightInPoints((float) (inches * 72));
	}
}
