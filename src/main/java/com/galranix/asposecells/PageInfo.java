package com.galranix.asposecells;

import com.aspose.cells.Cells;

/**
 * One page of a sheet: the block of rows and columns, from a first row and column, that fits on
 * a printed page (at least one of each), and where it lies on the sheet. Sizes in inches.
 */
public class PageInfo {
	private SheetInfo sheet;
	private int firstRow;
	private int firstColumn;
	private int lastRow;
	private int lastColumn;
	private double x;
	private double y;
	private double width;
	private double height;

	public PageInfo(RenderSettings renderSettings, WorkbookPaginator paginator, SheetInfo sheet, int pageId, int firstColumn,
			int firstRow, double x, double y) {
		this.sheet = sheet;
		this.firstColumn = firstColumn;
		this.firstRow = firstRow;
		this.x = x;
		this.y = y;
		Cells cells = sheet.getWorksheet().getCells();
		lastColumn = firstColumn;
		width = cells.getColumnWidthInch(firstColumn);
		while (lastColumn < sheet.getLastColumn() && width + cells.getColumnWidthInch(lastColumn + 1) <= WorkbookPaginator.PAGE_WIDTH)
			width += cells.getColumnWidthInch(++lastColumn);
		lastRow = firstRow;
		height = cells.getRowHeightInch(firstRow);
		while (lastRow < sheet.getLastRow() && height + cells.getRowHeightInch(lastRow + 1) <= WorkbookPaginator.PAGE_HEIGHT)
			height += cells.getRowHeightInch(++lastRow);
	}

	public SheetInfo getSheet() {
		return sheet;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getFirstColumn() {
		return firstColumn;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastColumn() {
		return lastColumn;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getRightEdge() {
		return x + width;
	}

	public double getBottomEdge() {
		return y + height;
	}
}
