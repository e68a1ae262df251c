package com.galranix.asposecells;

import com.aspose.cells.Cells;
import com.aspose.cells.Worksheet;

import java.util.Vector;

/**
 * A visible sheet of the workbook as paginated: its data range, its size in inches, its pages
 * and the rows and columns it hides, which it shows at the default size or hides again.
 */
public class SheetInfo {
	private Worksheet worksheet;
	private int sheetId;
	private int lastRow;
	private int lastColumn;
	private int firstPage = 0;
	private int pageCount = 0;
	private double width = 0;
	private double height = 0;
	private Vector hiddenColumns;
	private Vector hiddenRows;

	public SheetInfo(RenderSettings renderSettings, WorkbookPaginator paginator, Worksheet worksheet, int sheetId, int maxDataRow,
			int maxDataColumn) throws Exception {
		this.worksheet = worksheet;
		this.sheetId = sheetId;
		this.lastRow = maxDataRow;
		this.lastColumn = maxDataColumn;
		hiddenColumns = paginator.getHidden(worksheet, 0);
		hiddenRows = paginator.getHidden(worksheet, 1);
		if (renderSettings.isShowHiddenCells())
			showHiddenCells();
		calculateSize();
	}

	public Worksheet getWorksheet() {
		return worksheet;
	}

	public String getName() {
		return worksheet.getName();
	}

	public int getSheetId() {
		return sheetId;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastColumn() {
		return lastColumn;
	}

	public void setFirstPage(int page) {
		firstPage = page;
	}

	public int getFirstPage() {
		return firstPage;
	}

	public void countPage() {
		pageCount++;
	}

	public int getPageCount() {
		return pageCount;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/** Sums the widths and heights of the sheet's rows and columns. */
	public void calculateSize() {
		Cells cells = worksheet.getCells();
		width = 0;
		for (int c = 0; c <= lastColumn; c++)
			width += cells.getColumnWidthInch(c);
		height = 0;
		for (int r = 0; r <= lastRow; r++)
			height += cells.getRowHeightInch(r);
	}

	public void showHiddenCells() {
		Cells cells = worksheet.getCells();
		for (int i = 0; i < hiddenColumns.size(); i++)
			cells.setColumnWidthInch(((Integer) hiddenColumns.elementAt(i)).intValue(), WorkbookPaginator.DEFAULT_COLUMN_WIDTH);
		for (int i = 0; i < hiddenRows.size(); i++)
			cells.setRowHeightInch(((Integer) hiddenRows.elementAt(i)).intValue(), WorkbookPaginator.DEFAULT_ROW_HEIGHT);
	}

	public void hideHiddenCells() {
		Cells cells = worksheet.getCells();
		for (int i = 0; i < hiddenColumns.size(); i++)
			cells.setColumnWidthInch(((Integer) hiddenColumns.elementAt(i)).intValue(), 0);
		for (int i = 0; i < hiddenRows.size(); i++)
			cells.setRowHeightInch(((Integer) hiddenRows.elementAt(i)).intValue(), 0);
	}

	/**
	 * How far a point x inches from the left, laid out with the hidden columns hidden, moves right
	 * when they are shown: the shown width of every hidden column that starts left of it.
	 */
	public double adjustX(double x) {
		return shift(x, hiddenColumns, lastColumn, 0, WorkbookPaginator.DEFAULT_COLUMN_WIDTH);
	}

	/** As adjustX, for rows and a point y inches from the top. */
	public double adjustY(double y) {
		return shift(y, hiddenRows, lastRow, 1, WorkbookPaginator.DEFAULT_ROW_HEIGHT);
	}

	private double shift(double position, Vector hidden, int last, int axis, double shownSize) {
		Cells cells = worksheet.getCells();
		double edge = 0;
		double shift = 0;
		for (int i = 0; i <= last && edge < position; i++) {
			if (hidden.contains(new Integer(i)))
				shift += shownSize;
			else
				edge += axis == 0 ? cells.getColumnWidthInch(i) : cells.getRowHeightInch(i);
		}
		return shift;
	}
}
