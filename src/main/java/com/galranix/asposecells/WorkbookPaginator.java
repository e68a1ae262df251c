package com.galranix.asposecells;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the pagination of a workbook: its visible sheets (SheetInfo) and their pages (PageInfo),
 * both numbered from 1 in workbook order, and the rows and columns each sheet hides. Sizes are in
 * inches.
 */
public class WorkbookPaginator {
	/** The value put into the cells that pad a sheet out. */
	public static final String PADDING_VALUE = "";
	/** Width of a default column: 64 pixels at 96 dpi. */
	public static final double DEFAULT_COLUMN_WIDTH = 64 / 96.0;
	/** Height of a default row: 15 points. */
	public static final double DEFAULT_ROW_HEIGHT = 15 / 72.0;
	/** The most a page holds: letter paper less 0.75 inch margins. */
	static final double PAGE_WIDTH = 7.0;
	static final double PAGE_HEIGHT = 9.5;

	private RenderSettings renderSettings;
	private Workbook workbook = null;
	private Vector sheets = new Vector();
	private Vector pages = new Vector();
	private int lastSheetId = 0;
	private int lastPageId = 0;
	private ErrorCounter errorCounter = new ErrorCounter();
	/* Worksheet -> int[][] { hidden columns, hidden rows } */
	private Hashtable hiddenCells = new Hashtable();
	private boolean hiddenCellsPresent = false;

	public WorkbookPaginator(RenderSettings renderSettings) {
		this.renderSettings = renderSettings;
	}

	public void setWorkbook(Workbook workbook) {
		this.workbook = workbook;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	/**
	 * Records, before anything is shown or padded, the rows and columns each sheet hides within
	 * its data.
	 */
	public void prepare() {
		reset();
		hiddenCells.clear();
		hiddenCellsPresent = false;
		for (int w = 0; w < workbook.getWorksheets().getCount(); w++) {
			Worksheet sheet = workbook.getWorksheets().get_2(w);
			Cells cells = sheet.getCells();
			Vector columns = new Vector();
			Vector rows = new Vector();
			for (int c = 0; c <= cells.getMaxDataColumn(); c++) {
				if (cells.getColumnWidthInch(c) == 0)
					columns.addElement(new Integer(c));
			}
			for (int r = 0; r <= cells.getMaxDataRow(); r++) {
				if (cells.getRowHeightInch(r) == 0)
					rows.addElement(new Integer(r));
			}
			hiddenCells.put(sheet, new Vector[] { columns, rows });
			if (sheet.isVisible() && (columns.size() > 0 || rows.size() > 0)) {
				hiddenCellsPresent = true;
				renderSettings.getLogger().logMessage(1, "Sheet " + sheet.getName() + " hides " + columns.size() + " columns and "
						+ rows.size() + " rows");
			}
		}
	}

	/** The columns (axis 0) or rows (axis 1) the sheet hides. */
	Vector getHidden(Worksheet sheet, int axis) {
		Vector[] hidden = (Vector[]) hiddenCells.get(sheet);
		return hidden == null ? new Vector() : hidden[axis];
	}

	public boolean isHiddenCellsPresent() {
		return hiddenCellsPresent;
	}

	/** Forgets the sheets and pages, before the workbook is paginated again. */
	public void reset() {
		sheets.removeAllElements();
		pages.removeAllElements();
		lastSheetId = 0;
		lastPageId = 0;
	}

	public void release() {
		reset();
		hiddenCells.clear();
		workbook = null;
	}

	public void addSheet(SheetInfo sheet) {
		sheets.addElement(sheet);
	}

	public void setLastSheetId(int id) {
		lastSheetId = id;
	}

	public int getSheetCount() {
		return lastSheetId;
	}

	/** The sheet of that id (from 1), or null. */
	public SheetInfo getSheet(int id) {
		if (id < 1 || id > sheets.size())
			return null;
		return (SheetInfo) sheets.elementAt(id - 1);
	}

	public void addPage(PageInfo page) {
		pages.addElement(page);
	}

	public void setLastPageId(int id) {
		lastPageId = id;
	}

	public int getPageCount() {
		return lastPageId;
	}

	/** The page of that id (from 1), or null. */
	public PageInfo getPage(int id) {
		if (id < 1 || id > pages.size())
			return null;
		return (PageInfo) pages.elementAt(id - 1);
	}

	/** The id of the sheet the page lies on, or -1. */
	public int getSheetForPage(int pageId) {
		PageInfo page = getPage(pageId);
		return page == null ? -1 : page.getSheet().getSheetId();
	}

	/** The page of the sheet that holds the point (inches from the sheet's top left), or -1. */
	public int getPageForCoordinate(int sheetId, double x, double y) {
		for (int i = 0; i < pages.size(); i++) {
			PageInfo page = (PageInfo) pages.elementAt(i);
			if (page.getSheet().getSheetId() == sheetId && x >= page.getX() && x < page.getRightEdge() && y >= page.getY()
					&& y < page.getBottomEdge())
				return i + 1;
		}
		return -1;
	}

	public ErrorCounter getErrorCounter() {
		return errorCounter;
	}

	/** Makes the column part of the sheet's data at the given width, with value in its first cell if empty. */
	public void addColumn(Cells cells, String value, int column, double width) {
		Cell cell = cells.get(0, column);
		if (cell.getValue() == null)
			cell.putValue(value);
		cells.setColumnWidthInch(column, width);
	}

	/** Makes the row part of the sheet's data at the given height, with value in its first cell if empty. */
	public void addRow(Cells cells, String value, int row, double height) {
		Cell cell = cells.get(row, 0);
		if (cell.getValue() == null)
			cell.putValue(value);
		cells.setRowHeightInch(row, height);
	}
}
