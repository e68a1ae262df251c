package com.galranix.asposecells.api;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.CellsHelper;
import com.aspose.cells.ChartShape;
import com.aspose.cells.ImageOrPrintOptions;
import com.aspose.cells.License;
import com.aspose.cells.PageSetup;
import com.aspose.cells.Row;
import com.aspose.cells.Shape;
import com.aspose.cells.ShapeCollection;
import com.aspose.cells.SheetRender;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.galranix.asposecells.a;
import com.galranix.asposecells.b;
import com.galranix.asposecells.c;
import com.galranix.asposecells.d;
import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.StatusListener;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Aspose Cells Renderer class to convert MS Excel documents to PNG.
 */
public class ExcelRenderer extends OfficeRenderer {
	c		config			= new c();
	a	workbookData	= new a(config);
	private License			license			= null;
	private SheetRender		sheetRender		= null;
	private int				lastPage		= 0;
	private int				lastResolution	= 0;
	private boolean			lastShowGridlines;
	private boolean			lastSheetViewMode;
	private boolean			lastShowHiddenCells;
	private volatile boolean	paginated		= false;
	private boolean			lastThumbnail;

	/*
	 * This is the facade's public open function.
	 */
	public int openExcelDoc(InputStream in) {
		// Every exit path below calls config.c().b() after this call, whether it returns 512, 256,
		// 64 or the pagination result.
		config.c().a();
		// Ensure there is a file to work with
		if (in == null) {
			// The null-stream exit marks the renderer with super.d, so blockForPage and
			// waitForPagination stop waiting instead of looping.
			super.d = true;
			config.c().b();
			return 512;
		}
		config.a(c_3);
		config.c().a(super.f);
		// Load the Aspose license
		if (!loadLicense()) {
			super.d = true;
			config.c().a(1, 0);
			config.c().b();
			return 256;
		}
		Workbook wb = null;
		try {
			// Load the workbook from the InputStream
			wb = new Workbook(in);
			workbookData.a(wb);
			workbookData.b();
			// Formulas are calculated before pagination, so the blank-row and blank-column checks
			// see calculated values.
			wb.calculateFormula(true);
			int rtn = this.paginateWorkbook(wb);
			config.c().b();
			return rtn;
		} catch (Exception e) {
			logException(e);
			// paginated is set on failure as well, otherwise isForcedPageMode and
			// getPageForCoordinate would poll forever in waitForPagination.
			paginated = true;
			super.d = true;
			config.c().b();
			log(4, String.valueOf(64));
			return 64;
		}
	}

	/**
	 * With no hidden cells present, only the flag changes and the existing pages are kept.
	 * Otherwise every sheet is reworked and the whole workbook is paginated again.
	 */
	public int showHiddenCells() {
		setShowHiddenCells(true);
		if (isHiddenCellsPresent()) {
			for (int sheetIdx = 0; sheetIdx < workbookData.e(); sheetIdx++) {
				// Sheets are numbered from 1, matching sheetIdx in paginateWorkbook, hence the +1.
				d si = workbookData.a(sheetIdx + 1);
				si.s();
				si.t();
			}
			// initAndPaginate clears the page data through workbookData.g() first, so page numbers
			// are rebuilt from 1.
			this.initAndPaginate(workbookData.a());
		} // End if hidden cells are present
		return 0;
	}

	public int hideHiddenCells() {
		setShowHiddenCells(false);
		if (isHiddenCellsPresent()) {
			for (int sheetIdx = 0; sheetIdx < workbookData.e(); sheetIdx++) {
				d si = workbookData.a(sheetIdx + 1);
				si.r();
				si.t();
			}
			this.initAndPaginate(workbookData.a());
		} // End if hidden cells are present
		return 0;
	}

	/**
	 * Get the number of total pages in this document. Public so the calling thread can access it.
	 * 
	 * @return the number of application pages that will be in the document.
	 */
	public int getPageCount() {
		// Until a_3 is set, the counts report 0 and the size getters report -1.
		if (a_3 == null) {
			return 0;
		}
		return workbookData.d();
	}

	/**
	 * Get the number of sheets in this document. Public so the calling thread can access it.
	 * 
	 * @return the number of sheets.
	 */
	public int getSheetCount() {
		if (a_3 == null) {
			return 0;
		}
		return workbookData.e();
	}

	/**
	 * Has the thread paginated the whole document? Public so the calling thread can access it.
	 * 
	 * @return true if the document has been paginated.
	 */
	public boolean lastPageFound() {
		return super.g;
	}

	/**
	 * Get the width of a requested page, or -1 if the page doesn't exist, public so the calling thread can access the width of the
	 * pages.
	 * 
	 * @param page
	 *            page for which the width must be returned.
	 * @return the page's width, or -1 on error.
	 */
	public float getPageWidth(int page) {
		if (a_3 == null) {
			return -1;
		}

		if (workbookData.d() == 0) {
			return -1;
		}

		if (page > workbookData.d()) {
			return -1;
		}
		b pi = workbookData.b(page);
		if (pi == null) {
			return -1;
		}
		// Example: if pi.a() returns 8.5, the width is 612.0. The double passes through its string
		// form to become a float.
		return Float.parseFloat(Double.toString(pi.a() * 72.0));
	}

	public double getSheetWidth(int sheet) {
		if (a_3 == null) {
			return -1;
		}
		if (workbookData.e() == 0) {
			return -1;
		}
		if (sheet > workbookData.e()) {
			return -1;
		}
		d si = workbookData.a(sheet);
		if (si == null) {
			return -1;
		}
		// Example: if si.d() returns 11.0, the width is 792.0.
		return si.d() * 72.0;
	}

	/**
	 * Get the height of a requested page, or -1 if the page doesn't exist, public so the calling thread can access the HEIGHT of the
	 * pages.
	 * 
	 * @param page
	 *            page for which the Height must be returned.
	 * @return the page's Height, or -1 on Error.
	 */
	public float getPageHeight(int page) {
		if (a_3 == null) {
			return -1;
		}

		if (workbookData.d() == 0) {
			return -1;
		}

		if (page > workbookData.d()) {
			return -1;
		}
		b pi = workbookData.b(page);
		if (pi == null) {
			return -1;
		}
		return Float.parseFloat(Double.toString(pi.b() * 72.0));
	}

	public double getSheetHeight(int sheet) {
		if (a_3 == null) {
			return -1;
		}
		if (workbookData.e() == 0) {
			return -1;
		}
		if (sheet > workbookData.e()) {
			return -1;
		}
		d si = workbookData.a(sheet);
		if (si == null) {
			return -1;
		}
		return si.e() * 72.0;
	}

	/**
	 * Render the page that was requested, to a page-sized bitmap. NOTE that this method is not synchronised.
	 * 
	 * @param the
	 *            buffered image tosend the rendered pixels to.
	 * @param Rectangle
	 *            depicting the rectangle to clip the output at (not currently used).
	 * @return the render fault count.
	 */
	public int renderExcel(Graphics2D g2, int pageIdx, Rectangle clip, int resolution, boolean thumbnail) {
		// Sanity check!
		if (workbookData == null) {
			return 256;
		}
		if (workbookData.d() == 0) {
			return 256;
		}
		if (pageIdx > workbookData.d()) {
			return 256;
		}
		if (workbookData.b(pageIdx) == null) {
			return 256;
		}
		config.c().c(pageIdx);

		// isForcedPageMode blocks until checkForcedPageMode has run. A forced workbook is then
		// always drawn page by page, even if sheet view was requested.
		if (isForcedPageMode()) {
			setSheetViewMode(false);
		}

		renderPage(g2, pageIdx, resolution, thumbnail);
		workbookData.c().d();
		config.c().d(pageIdx);
		if (workbookData.c().c() > 0) {
			config.c().b(pageIdx, workbookData.c().c());
		}
		// The return value is the fault count after this page. Zero means no faults.
		return workbookData.c().c();
	}

	/*
	 * Prepare for the actual mechanical rendering part of the page, either rendering to image file or to Graphics2D.
	 */
	private int prepareRender(int pageIdx, int resolution, boolean thumbnail) {
		int si = 0;
		// In sheet view pageIdx is used directly as the sheet number. In page view the sheet is
		// looked up from the page, and -1 aborts with a fault.
		if (isSheetViewMode()) {
			si = pageIdx; // pageIdx is actually the sheet index in this case.
		} else {
			si = workbookData.e(pageIdx);
			if (si == -1) {
				log(4, "*** Couldn't identify worksheet ***");
				workbookData.c().a();
				return workbookData.c().c();
			}
		}
		Worksheet sheet = workbookData.a(si).n();
		Cells cells = sheet.getCells();
		// These options come from config and are reused across calls. The resolution and print
		// area set below stay in force until one of the cached values differs.
		ImageOrPrintOptions pao = config.a();
		if (thumbnail) {
			// Gridlines are set on every call, outside the cache check, so a thumbnail never shows
			// them.
			sheet.getPageSetup().setPrintGridlines(false);
		} else {
			sheet.getPageSetup().setPrintGridlines(isShowGridlines());
		}
		// Only bother if this is a required page - a new page different from the last page,
		// or the resolution has changed, or gridlines has changed or sheetViewMode has changed or hiddencells changed!
		if ((lastPage != pageIdx) || (lastResolution != resolution) || (isShowGridlines() != lastShowGridlines)
				|| (isSheetViewMode() != lastSheetViewMode) || (isShowHiddenCells() != lastShowHiddenCells)
				|| (thumbnail != lastThumbnail)) {
			log(1, "Rendering in " + (isSheetViewMode() ? "sheet" : "page") + " view mode");
			log(1, "Thumbnail    " + thumbnail);
			log(1, "Gridlines    " + (isShowGridlines() ? "on" : "off"));
			log(1, "Hidden cells " + (isShowHiddenCells() ? "on" : "off"));
			log(1, "Resolution   " + resolution);
			// Initialise variables
			String fc = null;
			String lc = null;
			if (isSheetViewMode()) {
				log(1, "Rendering sheet         : " + si);
				d sheetInfo = workbookData.a(si);
				// The factors render trial ranges and change the sheet's print area as they go, so
				// they must run before setPrintArea below. Example: resolution 150 and factor 1.02
				// give ceil(153.0) = 153.
				pao.setVerticalResolution((int) Math.ceil(resolution * sheetHeightFactor(sheet, sheetInfo)));
				pao.setHorizontalResolution((int) Math.ceil(resolution * sheetWidthFactor(sheet, sheetInfo)));
				// Sheet view covers the cell at row 0, column 0 through the last data cell.
				// Cells.get takes row, then column.
				fc = cells.get((0), (0)).getName();
				lc = cells.get((cells.getMaxDataRow()), (cells.getMaxDataColumn())).getName();
			} // End sheet view ranges and resolution
			else {
				log(1, "Rendering page          : " + pageIdx);
				b pi = workbookData.b(pageIdx);
				pao.setVerticalResolution((int) Math.ceil(resolution * pageHeightFactor(sheet, pi)));
				pao.setHorizontalResolution((int) Math.ceil(resolution * pageWidthFactor(sheet, pi)));
				// Page view uses pi.e()/pi.c() as the first row and column, and pi.f()/pi.d() as
				// the last, in Cells.get order.
				fc = cells.get((pi.e()), (pi.c())).getName();
				lc = cells.get((pi.f()), (pi.d())).getName();
			} // End page view ranges
			sheet.getPageSetup().setPrintArea(fc + ":" + lc);
			// The whole print area is forced onto one image page. If the library still reports
			// more, the log below records it, because only page 0 is drawn.
			pao.setOnePagePerSheet(true);
			log(1, "Range to render         : " + sheet.getPageSetup().getPrintArea());
			log(1, "Horizontal resolution   : " + pao.getHorizontalResolution());
			log(1, "Vertical resolution     : " + pao.getVerticalResolution());
		} // End if need to set range and resolution
		try {
			sheetRender = new SheetRender(sheet, config.a());
		} catch (Exception e) {
			logException(e);
			workbookData.c().a();
			sheetRender = null;
			return workbookData.c().c();
		}
		if (sheetRender.getPageCount() > 1) {
			log(4, "More than one page to render - data will be lost! Pages: " + sheetRender.getPageCount());
			log(4, "Sheet ID  : " + si + ", Sheet name: " + sheet.getName());
		}
		return workbookData.c().c();
	}

	/*
	 * Render the page
	 */
	private int renderPage(Graphics2D g2, int pageIdx, int resolution, boolean thumbnail) {
		this.prepareRender(pageIdx, resolution, thumbnail);
		try // Only bother to try and render it if there's something to render
		{
			// Only page 0 is drawn, so any further pages from the renderer are dropped.
			if (sheetRender != null)
				sheetRender.toImage((0), g2);
		} catch (Exception ex) {
			log(4, ex.getMessage());
			workbookData.c().a();
		}
		// End the method
		lastPage = pageIdx; // Always update the last page to be rendered.
		lastResolution = resolution;
		lastShowGridlines = isShowGridlines();
		lastSheetViewMode = isSheetViewMode();
		lastShowHiddenCells = isShowHiddenCells();
		lastThumbnail = thumbnail;
		return workbookData.c().c();
	}

	/**
	 * Render one of the application pages to a file. The image is written when the renderer reports at least one page.
	 * 
	 * Note that in order for logging to be active if the caller so desires, a Logger Observer needs to have been added.
	 * 
	 * @param outputFileName
	 *            including the pathname of where to place it
	 * @param pageIdx
	 *            to be rendered
	 * @param resolution
	 *            at which to render it
	 * @return 0 for OK, or a code that reflects the error.
	 */
	public int render2PNG(String outputFileName, int pageIdx, int resolution, boolean thumbnail) {
		this.prepareRender(pageIdx, resolution, thumbnail);
		// Backslashes become slashes, and ".png" is appended to the File's string form. Example:
		// "out\\p1" is written as "out/p1.png".
		outputFileName = outputFileName.replace('\\', '/');
		lastPage = pageIdx;
		lastResolution = resolution;
		lastShowGridlines = isShowGridlines();
		lastSheetViewMode = isSheetViewMode();
		lastShowHiddenCells = isShowHiddenCells();
		lastThumbnail = thumbnail;
		File outFile = new File(outputFileName);
		try {
			if (sheetRender != null && sheetRender.getPageCount() > 0) {
				sheetRender.toImage((0), outFile + ".png");
			}
		} catch (Exception e) {
			log(4, "*** Render to file failed ***");
			log(4, e.getMessage());
			return 128;
		}
		return workbookData.c().c();
	}

	/**
	 * Walks the visible sheets, pads or trims their used range, and splits each into pages. pageNo
	 * runs across the whole workbook, starting at 1. sheetIdx counts only the sheets that get a
	 * sheet record, also from 1.
	 */
	private int paginateWorkbook(Workbook workbook) {
		try {
			WorksheetCollection sheets = workbook.getWorksheets();
			Cells cells = null;
			int pageNo = 1;
			int sheetIdx = 1;
			// This decides forced page mode before any page is created. isForcedPageMode relies on
			// it through the paginated flag.
			checkForcedPageMode(sheets);
			for (int idx = 0; idx < sheets.getCount(); idx++) {
				Worksheet s = sheets.get_2(idx);
				if (!s.isVisible()) {
					log(1, "Sheet " + idx + " - " + s.getName() + " is hidden - ignoring");
					continue;
				}
				cells = s.getCells();
				// As a FIRST job, check if the cells cover any shapes - if not, add more to the sheet.
				// Check shapes
				int maxDataCol = cells.getMaxDataColumn();
				int maxDataRow = cells.getMaxDataRow();
				int lcCol = 0;
				int lcRow = 0;
				boolean columnsAdded = false;
				boolean rowsAdded = false;
				// lcCol and lcRow keep the furthest lower-right corner of any shape, so trimming
				// below never cuts into a shape.
				int ci = 0;
				int ri = 0;
				if (s.getShapes().getCount() > 0) {
					ShapeCollection shapes = s.getShapes();
					log(1, shapes.getCount() + " shapes found on sheet " + s.getName());
					for (int sdx = 0; sdx < shapes.getCount(); sdx++) {
						Shape shape = shapes.get_2(sdx);
						ci = shape.getLowerRightColumn();
						if (lcCol < ci) {
							lcCol = ci;
						}
						if (ci > maxDataCol) {
							columnsAdded = true;
							int cci = 0;
							// Columns are added until the data extent passes the shape's corner.
							// Example: maxDataCol 3 and shape column 5 add columns 4, 5 and 6, so
							// cci is 3 and maxDataCol ends at 6.
							while (maxDataCol <= ci) {
								maxDataCol++;
								cci++;
								workbookData.a(cells, a.o, maxDataCol, a.l);
							}
							config.b().a(1, "Last data column: " + maxDataCol + ", " + cci + " columns added to sheet");
						}
						ri = shape.getLowerRightRow();
						if (lcRow < ri) {
							lcRow = ri;
						}
						if (ri > maxDataRow) {
							rowsAdded = true;
							int cri = 0;
							// Rows are padded the same way. Example: maxDataRow 10 and shape row
							// 12 add 3 rows, ending at 13.
							while (maxDataRow <= ri) {
								maxDataRow++;
								cri++;
								workbookData.b(cells, a.o, maxDataRow, a.m);
							}
							config.b().a(1, "Last data row: " + maxDataRow + ", " + cri + " rows added to sheet");
						}
						log(1, "Shape " + sdx + " - " + shape.getName() + ", max column: " + ci + ", max row: " + ri);
					}
				}
				// Sheets without any data are sized from their shapes, charts or pivot tables.
				if ((maxDataRow == -1) && (maxDataCol == -1)) {
					// Shapes
					// First, check for shapes
					if (s.getShapes().getCount() > 0) {
						ShapeCollection shapes = s.getShapes();
						log(1, "No data on sheet but " + shapes.getCount() + " shapes found - sheet: " + s.getName());
						for (int sdx = 0; sdx < shapes.getCount(); sdx++) {
							Shape shape = shapes.get_2(sdx);
							// Each shape overwrites the extent and is moved to the top-left
							// corner, so the last shape in the collection decides the size. The
							// quotient is truncated toward zero.
							int cc = (int) (shape.getWidthInch() / a.l);
							int cr = (int) (shape.getHeightInch() / a.m);
							this.extendCells(cells, cc, cr);
							shape.setX(0);
							shape.setY(0);
							maxDataRow = cr - 1;
							maxDataCol = cc - 1;
							rowsAdded = true;
							columnsAdded = true;
						}
					}
					// If there are charts, add rows and columns from row 0 and column 0 to fit the first chart.
					if (s.getCharts().getCount() > 0) {
						log(1, "No data on sheet but " + s.getCharts().getCount() + " charts found - sheet: "
								+ s.getName());
						ChartShape chart = s.getCharts().get_2(0).getChartObject();
						int cc = (int) (chart.getWidthInch() / a.l);
						int cr = (int) (chart.getHeightInch() / a.m);
						this.extendCells(cells, cc, cr);
						maxDataRow = cr - 1;
						maxDataCol = cc - 1;
						rowsAdded = true;
						columnsAdded = true;
					}
				}
				// If the first sheet still has no data, give it a minimal 2x2 range.
				if ((idx == 0) && (cells.getMaxDataRow() == -1) && (cells.getMaxDataColumn() == -1)) {
					this.extendCells(cells, 2, 2);
					columnsAdded = true;
					rowsAdded = true;
					maxDataCol = 1;
					maxDataRow = 1;
				}
				// Now check in case of blank rows or columns that need to be deleted for a more tidy solution
				int colsremoved = 0;
				int rowsremoved = 0;
				// A sheet that is still -1/-1 here gets no sheet record and no pages, and sheetIdx
				// does not advance for it.
				if ((maxDataRow > -1) || (maxDataCol > -1)) { // Only if this really is a sheet with something on it!
					if (columnsAdded == false) { // Only remove blank columns if none were added
						log(1, "Last data column: " + maxDataCol);
						// Trailing blank columns are removed, but the loop never goes below cdx 3,
						// so the first columns always stay. It stops at the first non-blank column
						// or at a shape's last column.
						for (int cdx = maxDataCol; cdx > 2; cdx--) {
							if ((cdx == lcCol) || (!cells.isBlankColumn((cdx - 1)))) {
								break;
							}
							maxDataCol--;
							cells.deleteColumn((cdx - 1), false);
							colsremoved++;
						} // End for each column
					}
					log(1, "Last data column: " + maxDataCol + ", " + colsremoved + " columns removed");
					if (rowsAdded == false) { // Only remove blank rows if none were added
						// Note that checkRow may return null
						log(1, "Last data row: " + maxDataRow);
						for (int rdx = maxDataRow; rdx > 2; rdx--) {
							// checkRow returns null for a row that was never created, and such a
							// row ends the trimming.
							Row row = cells.checkRow((rdx - 1));
							if ((rdx == lcRow) || (row == null) || (!row.isBlank())) {
								break;
							}
							maxDataRow--;
							rowsremoved++;
							cells.deleteRow((rdx - 1));
						} // End for each row
					}
					log(1, "Last data row: " + maxDataRow + ", " + rowsremoved + " rows removed");
					// Now loop through the sheet paginating it.
					b pi = null;
					double xOffset = 0;
					double yOffset = 0;
					int rowIdx = 0;
					int colIdx = 0;
					d sheetInfo = this.createSheetInfo(s, sheetIdx, maxDataRow, maxDataCol);
					sheetInfo.a(pageNo);
					log(1, "Last row   : " + sheetInfo.i() + " after new sheet");
					log(1, "Last column: " + sheetInfo.h() + " after new sheet");
					// Pages are laid out left to right, then top to bottom. When a page passes the
					// last data column, the next page starts at column 0 below that page's last
					// row.
					while (true) {
						if (colIdx > maxDataCol) {
							break;
						}
						if (rowIdx > maxDataRow) {
							break;
						}
						pi = this.createPageInfo(s, sheetInfo, pageNo, colIdx, rowIdx, xOffset, yOffset);
						log(1, "Page " + pageNo + " - range: " + pi.c() + ":" + pi.e() + " to " + pi.d() + ":"
								+ pi.f() + ", width: " + pi.a() + ", height: " + pi.b());
						// Page view reports each page as it is made. Sheet view reports once per
						// sheet, below.
						if (!isSheetViewMode()) {
							config.c().b(pageNo);
						}
						pageNo++;
						xOffset = pi.j();
						yOffset = pi.k();
						colIdx = pi.d() + 1;
						rowIdx = pi.e();
						yOffset = pi.i();
						if ((colIdx > maxDataCol) && (rowIdx <= maxDataRow)) {
							colIdx = 0;
							xOffset = 0;
							rowIdx = pi.f() + 1;
							yOffset = pi.k();
						}
					} // End while pagination required.
					// The sheet is set up - ensure that the bottom right cell has a value
					int row = sheetInfo.i();
					int col = sheetInfo.h();
					Cell cell = cells.get((row), (col));
					if (cell.getValue() == null) {
						cell.putValue(config.i() ? Integer.toString(cells.getMaxDataRow()) + ":"
								+ Integer.toString(cells.getMaxDataColumn()) : "");
					}
					sheetInfo.o();
					log(1, "Sheet " + sheetIdx + " - " + s.getName() + " range: 0:0  to " + col + ":" + row
							+ ", width: " + sheetInfo.d() + ", height: " + sheetInfo.e());
					if (isSheetViewMode()) {
						config.c().b(sheetIdx);
					}
					sheetIdx++;
				} // End if this sheet has something on it!
			} // End for each sheet
			// The flag is set while holding super.e, so a blockForPage caller that tests it inside
			// the same lock cannot miss the notifyAll. The error path below does the same, so
			// waiters never hang.
			synchronized (super.e) {
				super.g = true;
				super.e.notifyAll();
			}
		} catch (Exception e) {
			log(4, e.toString());
			logException(e);
			synchronized (super.e) {
				super.g = true;
				super.e.notifyAll();
			}
			return 8;
		}
		return workbookData.c().c();
	}

	/**
	 * Widths and heights add up per sheet and reset for each sheet. One visible sheet over
	 * config.j() wide or config.k() tall forces page mode for the whole workbook. Example:
	 * 1.0-inch columns against a limit of 20 trip on the 21st column. paginated is set on every
	 * exit.
	 */
	private void checkForcedPageMode(WorksheetCollection workbook) {
		for (int idx = 0; idx < workbook.getCount(); idx++) {
			double w = 0;
			double h = 0;
			Worksheet s = workbook.get_2(idx);
			if (!s.isVisible()) {
				log(1, "Sheet " + idx + " - " + s.getName() + " is hidden - ignoring");
				continue;
			}
			Cells cells = s.getCells();
			int maxDataColumn = cells.getMaxDataColumn();
			int maxDataRow = cells.getMaxDataRow();
			for (int cdx = 0; cdx <= maxDataColumn; cdx++) {
				w += cells.getColumnWidthInch(cdx);
				if (w > config.j()) {
					setForcedPageMode(true); // Don't need to look any further
					paginated = true;
					return;
				}
			}
			for (int rdx = 0; rdx <= maxDataRow; rdx++) {
				h += cells.getRowHeightInch(rdx);
				if (h > config.k()) {
					setForcedPageMode(true); // Don't need to look any further
					paginated = true;
					return;
				}
			}
		}
		paginated = true;
		return;
	}

	private int initAndPaginate(Workbook wb) {
		workbookData.g();
		paginateWorkbook(wb);
		return 0;
	}

	/**
	 * Both loops start at index 0, so the first cc columns and first cr rows are set, not ones
	 * past the data.
	 */
	private void extendCells(Cells cells, int cc, int cr) {
		for (int dc = 0; dc < cc; dc++) {
			workbookData.a(cells, a.o, dc, a.l);
		}
		for (int dr = 0; dr < cr; dr++) {
			workbookData.b(cells, a.o, dr, a.m);
		}
	}

	/**
	 * The page is registered with workbookData before it is returned, so lookups by page number
	 * work as soon as pageNo moves on.
	 */
	private b createPageInfo(Worksheet s, d sheetInfo, int pageNo, int colIdx, int rowIdx, double xOffset,
			double yOffset) {
		config.c().a(pageNo);
		b pi = new b(config, workbookData, sheetInfo, pageNo, colIdx, rowIdx, xOffset, yOffset);
		workbookData.a(pi);
		workbookData.c(pageNo);
		sheetInfo.p();
		return pi;
	}

	/*
	 * Create a sheet_info object with the given parameters.
	 * 
	 * @param s is the worksheet
	 */
	private d createSheetInfo(Worksheet s, int sheetNo, int maxDataRow, int maxDataColumn) throws Exception {
		d sheetInfo = new d(config, workbookData, s, sheetNo, maxDataRow, maxDataColumn);
		workbookData.a(sheetInfo);
		workbookData.d(sheetNo);
		return sheetInfo;
	}

	/**
	 * Function is called by a thread that wants to paint a page, using the OfficeRender.renderOfficeDoc method. The caller must call
	 * this function beforehand to ensure the page is complete and thus enable the painter to be sure of having the complete page's
	 * knowledge for rendering.
	 * 
	 * @param reqPage
	 *            - the page requested.
	 * @return blockResult - 1 = invalid page, 2 = page not available, 3 = OK.
	 */
	public int blockForPage(int reqPage) {
		// Inhibit behaviour if this was called with an invalid page!
		if (reqPage < 1) {
			return 1; // A real error
		}
		// First of all check that the thread hasn't finished!
		while (!super.d) {
			// OK so the thread is still running, try to get the right page
			if (reqPage <= workbookData.d()) {
				if (super.g) {
					return 3; // No point in waiting if the thread has finished, THIS IS OK.
				}
				if (workbookData.b(reqPage) == null) {
					return 2;
				}
				return 3; // The renderExcel method will draw it.
			}
			// Here the page hasn't yet been created so a block is needed
			synchronized (super.e) {
				// Re-test in case the last condition has since been met
				if (super.g) {
					// The thread finished while we were checking. If the target page
					// doesn't exist, it should never exist as there are no more
					if (reqPage <= workbookData.d()) {
						return 3;
					} else {
						// The page doesn't exist and never will as the parser has finished
						return 2;
					}
				}
				// Here the thread must be active so it is safe to wait for next page.
				try {
					// Within this class, paginateWorkbook notifies only after its last sheet or on
					// failure. A waiter here therefore wakes when pagination ends. The loop also
					// ends once super.d is set.
					super.e.wait(); // Wait to be notified of first/new page
				} catch (InterruptedException ex) {
					// Something went wrong with the wait
					return 2;
				}
			} // End of synchronized block
		} // End of while required page NOT found
		return 2;
	}

	/**
	 * Allow a caller thread to register itself for notifications
	 */
	public void addStatusListener(StatusListener listener) {
		if (listener == null) {
			log(4, "OfficeRenderer addStatusListener() : StatusListener is Null");
			return;
		}
		config.c().a(listener);
	}

	/**
	 * Allow a caller thread to register itself to have log messages sent back to it.
	 */
	public void addLoggerListener(LoggerListener listener) {
		if (listener == null) {
			log(1, "OfficeRenderer addLoggerListener() : StatusListener is Null");
			return;
		}
		config.b().a(listener);
	}

	public int getPageForCoordinate(int sheetIdx, long xPos, long yPos, int resolution) {
		// Pixel positions become resolution units by division. Example: xPos 300 at resolution 150
		// gives 2.0. A resolution of 0 yields infinity or NaN rather than an exception.
		waitForPagination();
		double x = xPos / (double) resolution;
		double y = yPos / (double) resolution;
		return workbookData.a(sheetIdx, x, y);
	}

	public String getSheetLayoutForPage(int pageIdx, int resolution) {
		String xml = null;
		int sheetIdx = getSheetForPage(pageIdx);
		int adj = 0;
		// Sheet 0 or -1 means the page's sheet was not found. The last sheet is used instead, and adj
		// reports 1.
		if (sheetIdx <= 0) {
			adj = 1;
			sheetIdx = getSheetCount();
		}
		d sheetInfo = workbookData.a(sheetIdx);
		b pageInfo = workbookData.b(pageIdx);
		// Determine the page values X,Y,W,H in CSV format
		// X=offset of page from LHS of complete sheet in pixels
		long x = Math.round(pageInfo.h() * resolution);
		// Y=offset of page from top of complete sheet in pixels
		long y = Math.round(pageInfo.i() * resolution);
		// W=sheet (not page) width in pixels
		int w = (int) Math.round((sheetInfo.d() * resolution));
		// H=sheet (not page) height in pixels
		int h = (int) Math.round((sheetInfo.e() * resolution));
		// Example output: "2,0,480,960,1440,0", meaning sheet, page x, page y, sheet width, sheet
		// height, adj.
		xml = sheetIdx + "," + x + "," + y + "," + w + "," + h + "," + adj;
		return xml;
	}


	/**
	 * Calculate a factor to use to square up a page that is inexact width when stitched
	 */
	private double pageWidthFactor(Worksheet s, b pi) {
		double resFactor = 1;
		int dpi = 96;
		int c = (pi.e());
		double correctWidth = (pi.a() * dpi);
		// Now render the page to a buffered image and see if it's the same size
		ImageOrPrintOptions pao = new ImageOrPrintOptions();
		pao.setOnePagePerSheet(true);
		pao.setHorizontalResolution(dpi);
		pao.setVerticalResolution(dpi);
		// Loop until the real first cell is found, then render that specific cell.
		SheetRender sheetRender = null;
		String firstCell;
		String lastCell;
		Cells cells = s.getCells();
		PageSetup pageSetup = s.getPageSetup();
		BufferedImage bi = null;
		int rowHeight = 20;
		// Rows are tried from pi.e() onward until one renders with a non-zero size. After pi.f()
		// the loop stops and the factor stays 1.
		while (bi == null) {
			firstCell = cells.get(c, (pi.c())).getName();
			lastCell = cells.get(c, (pi.d())).getName();
			// If we have looked in the whole page and the sheet does not contain data, stop
			if (c > pi.f())
				break;
			// Render the page's first row using the entire width of the page to see how wide it turns out
			pageSetup.setPrintArea(firstCell + ":" + lastCell);
			sheetRender = null;
			try {
				sheetRender = new SheetRender(s, pao);
				if (sheetRender.getPageCount() > 0) {
					float[] f = sheetRender.getPageSize(0);
					if ((f[0] > 0) && (f[1] > 0)) {
						// The page size is in points. Example: 360 pt is 360 / 72 × 96 = 480
						// pixels.
						int dstWidth = (int) Math.ceil(((float) f[0] / (float) 72) * dpi);
						// Only the width is measured, so the image height is a fixed 20 pixels.
						bi = new BufferedImage(dstWidth, rowHeight, BufferedImage.TYPE_INT_RGB);
						sheetRender.toImage(0, bi.createGraphics());
					}
				}
			}
			catch (Exception e) {
				logException(e);
			}
			c++;
		}
		// If the requested page was found, calculate the factor otherwise leave it at 1
		if (bi != null) {
			resFactor = (double) correctWidth / (double) bi.getWidth();
			log(1, "Page width              : ");
			log(1, "First row               : " + pageSetup.getPrintArea());
			log(1, "Correct width           : " + correctWidth);
			log(1, "Rendered width          : " + bi.getWidth());
			log(1, "Width adjustment factor : " + resFactor);
		} // End if found the first page
		else {
			log(1, "Could not calculate horizontal adjustment for page - defaulting to 1:1");
		}
		return resFactor;
	}

	/**
	 * Same measurement across the whole sheet width, trying rows from 0 up to si.i().
	 */
	private double sheetWidthFactor(Worksheet s, d si) {
		double resFactor = 1;
		int dpi = 96;
		int c = (0);
		double correctWidth = (si.d() * dpi);
		// Now render the page to a buffered image and see if it's the same size
		ImageOrPrintOptions pao = new ImageOrPrintOptions();
		pao.setOnePagePerSheet(true);
		pao.setHorizontalResolution(dpi);
		pao.setVerticalResolution(dpi);
		// Loop until the real first cell is found, then render that specific cell.
		SheetRender sheetRender = null;
		String firstCell;
		String lastCell;
		Cells cells = s.getCells();
		PageSetup pageSetup = s.getPageSetup();
		BufferedImage bi = null;
		int rowHeight = 20;
		while (bi == null) {
			firstCell = cells.get(c, (0)).getName();
			lastCell = cells.get(c, (cells.getMaxDataColumn())).getName();
			// If we have looked in the whole sheet and the sheet does not contain data, stop
			if (c > si.i())
				break;
			// Render the sheet's first row using the entire width of the sheet to see how wide it turns out
			pageSetup.setPrintArea(firstCell + ":" + lastCell);
			sheetRender = null;
			try {
				sheetRender = new SheetRender(s, pao);
				if (sheetRender.getPageCount() > 0) {
					float[] f = sheetRender.getPageSize(0);
					if ((f[0] > 0) && (f[1] > 0)) {
						int dstWidth = (int) Math.ceil(((float) f[0] / (float) 72) * dpi);
						bi = new BufferedImage(dstWidth, rowHeight, BufferedImage.TYPE_INT_RGB);
						sheetRender.toImage(0, bi.createGraphics());
					}
				}
			}
			catch (Exception e) {
				logException(e);
			}
			c++;
		}
		// If the requested sheet was found, calculate the factor otherwise leave it at 1
		if (bi != null) {
			resFactor = (double) correctWidth / (double) bi.getWidth();
			log(1, "Sheet width             : ");
			log(1, "First row               : " + pageSetup.getPrintArea());
			log(1, "Correct width           : " + correctWidth);
			log(1, "Rendered width          : " + bi.getWidth());
			log(1, "Width adjustment factor : " + resFactor);
		} // End if found the first row
		else {
			log(1, "Could not calculate horizontal adjustment for sheet - defaulting to 1:1");
		}
		return resFactor;
	}

	/**
	 * Calculate a factor to use to square up a page that is inexact Height when stitched
	 */
	private double pageHeightFactor(Worksheet s, b pi) {
		double resFactor = 1;
		int dpi = 96;
		int c = (pi.c());
		double correctHeight = (pi.b() * dpi);
		// Now render the page to a buffered image and see if it's the same size
		ImageOrPrintOptions pao = new ImageOrPrintOptions();
		pao.setOnePagePerSheet(true);
		pao.setHorizontalResolution(dpi);
		pao.setVerticalResolution(dpi);
		// Loop until the real first cell is found, then render that specific cell.
		SheetRender sheetRender = null;
		String firstCell;
		String lastCell;
		Cells cells = s.getCells();
		PageSetup pageSetup = s.getPageSetup();
		BufferedImage bi = null;
		int colWidth = 20;
		while (bi == null) {
			firstCell = cells.get((pi.e()), c).getName();
			lastCell = cells.get((pi.f()), c).getName();
			// If we have looked in the whole page and the sheet does not contain data, stop
			if (c > pi.d())
				break;
			// Render the page's first column using the entire Height of the page to see how tall it turns out
			pageSetup.setPrintArea(firstCell + ":" + lastCell);
			sheetRender = null;
			try {
				sheetRender = new SheetRender(s, pao);
				if (sheetRender.getPageCount() > 0) {
					float[] f = sheetRender.getPageSize(0);
					if ((f[0] > 0) && (f[1] > 0)) {
						int dstHeight = (int) Math.ceil(((float) f[1] / (float) 72) * dpi);
						bi = new BufferedImage(colWidth, dstHeight, BufferedImage.TYPE_INT_RGB);
						sheetRender.toImage(0, bi.createGraphics());
					}
				}
			}
			catch (Exception e) {
				logException(e);
			}
			c++;
		}
		// If the requested page was found, calculate the factor otherwise leave it at 1
		if (bi != null) {
			resFactor = (double) correctHeight / (double) bi.getHeight();
			log(1, "Page height             : ");
			log(1, "First column            : " + pageSetup.getPrintArea());
			log(1, "Correct height          : " + correctHeight);
			log(1, "Rendered height         : " + bi.getHeight());
			log(1, "Height adjustment factor: " + resFactor);
		} // End if found the first page
		else {
			log(1, "Could not calculate vertical adjustment for page - defaulting to 1:1");
		}
		return resFactor;
	}

	/**
	 * Height counterpart across the whole sheet, trying columns from 0 up to si.h().
	 */
	private double sheetHeightFactor(Worksheet s, d si) {
		double resFactor = 1;
		int dpi = 96;
		int c = (0);
		double correctHeight = (si.e() * dpi);
		// Now render the page to a buffered image and see if it's the same size
		ImageOrPrintOptions pao = new ImageOrPrintOptions();
		pao.setOnePagePerSheet(true);
		pao.setHorizontalResolution(dpi);
		pao.setVerticalResolution(dpi);
		// Loop until the real first cell is found, then render that specific cell.
		SheetRender sheetRender = null;
		String firstCell;
		String lastCell;
		Cells cells = s.getCells();
		PageSetup pageSetup = s.getPageSetup();
		BufferedImage bi = null;
		int colWidth = 20;
		while (bi == null) {
			firstCell = cells.get((0), c).getName();
			lastCell = cells.get((cells.getMaxDataRow()), c).getName();
			// If we have looked in the whole sheet and the sheet does not contain data, stop
			if (c > si.h())
				break;
			// Render the sheet's first column using the entire Height of the sheet to see how tall it turns out
			pageSetup.setPrintArea(firstCell + ":" + lastCell);
			sheetRender = null;
			try {
				sheetRender = new SheetRender(s, pao);
				if (sheetRender.getPageCount() > 0) {
					float[] f = sheetRender.getPageSize(0);
					if ((f[0] > 0) && (f[1] > 0)) {
						int dstHeight = (int) Math.ceil(((float) f[1] / (float) 72) * dpi);
						bi = new BufferedImage(colWidth, dstHeight, BufferedImage.TYPE_INT_RGB);
						sheetRender.toImage(0, bi.createGraphics());
					}
				}
			}
			catch (Exception e) {
				logException(e);
			}
			c++;
		}
		// If the requested sheet was found, calculate the factor otherwise leave it at 1
		if (bi != null) {
			resFactor = (double) correctHeight / (double) bi.getHeight();
			log(1, "Sheet height            : ");
			log(1, "First column            : " + pageSetup.getPrintArea());
			log(1, "Correct height          : " + correctHeight);
			log(1, "Rendered height         : " + bi.getHeight());
			log(1, "Height adjustment factor: " + resFactor);
		} // End if found the first column
		else {
			log(1, "Could not calculate vertical adjustment for sheet - defaulting to 1:1");
		}
		return resFactor;
	}

	/**
	 * Log a message.
	 * 
	 * @param logType
	 * @param msg
	 */
	private void log(int logType, String msg) {
		config.b().a(logType, msg);
	}

	/**
	 * Log exception information.
	 * 
	 * @param e
	 */
	private void logException(Exception e) {
		config.b().a(e);
	}


	/**
	 * Get the sheet name for the given index from the workbook
	 */
	public String getSheetName(int page) throws Exception {
		if (page <= workbookData.e()) {
			return workbookData.a(page).b();
		}
		return null;
	}

	/**
	 * Get the number of the sheet on which the page appears
	 * 
	 * @param page
	 * @return
	 */
	public int getSheetForPage(int page) {
		return workbookData.e(page);
	}

	/**
	 * Returns -1 when the sheet has no record.
	 */
	public int getFirstPageForSheet(int sheet) {
		int firstPage = -1;
		if ((workbookData != null) && (workbookData.a(sheet) != null))
			firstPage = workbookData.a(sheet).c();
		return firstPage;
	}

	/**
	 * pageOffset 0 is the sheet's first page. Each value is multiplied by the resolution, then
	 * truncated. Example: 1.5 at 150 gives 225.
	 */
	public Rectangle getPageBoundries(int sheet, int pageOffset, int resolution) {
		Rectangle rect = null;
		// Get the list number in the document of the first page for the sheet
		int firstPage = this.getFirstPageForSheet(sheet);
		// Using this we can get the page info
		b page = workbookData.b((firstPage + pageOffset));
		// Create the rectangle
		int x = (int) (page.h() * resolution);
		int y = (int) (page.i() * resolution);
		int w = (int) (page.a() * resolution);
		int h = (int) (page.b() * resolution);
		rect = new Rectangle(x, y, w, h);
		return rect;
	}

	/**
	 * Get the number of pages in a sheet
	 * 
	 * @param sheet
	 * @return
	 */
	public int getSheetPageCount(int sheet) {
		int pageCount = -1;
		if ((workbookData != null) && (workbookData.a(sheet) != null))
			pageCount = workbookData.a(sheet).q();
		// Get out of here
		return pageCount;
	}

	/** Getters and setters **/
	public boolean isShowGridlines() {
		// config becomes null after close, so these getters report false instead of throwing.
		if (config != null)
			return config.e();
		return false;
	}

	public boolean isSheetViewMode() {
		if (config != null)
			return config.f();
		return false;
	}

	public boolean isShowHiddenCells() {
		if (config != null)
			return config.g();
		return false;
	}

	public boolean isHiddenCellsPresent() {
		if (config != null)
			return workbookData.f();
		return false;
	}

	public boolean isDebug() {
		if (config != null)
			return config.i();
		return false;
	}

	public boolean isForcedPageMode() {
		waitForPagination();
		if (config != null)
			return config.h();
		return false;
	}

	/**
	 * Polls every 500 ms until the forced-page check has finished or the renderer is marked done
	 * by super.d. An interrupt is logged and the polling continues.
	 */
	private void waitForPagination() {
		while (!paginated && !super.d) {
			try {
				log(1, "Waiting for end of pagination");
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				logException(ie);
			}
		}
	}

	/**
	 * Called at the start of every openExcelDoc. A false result makes it return 256.
	 */
	private boolean loadLicense() {
		boolean rval = false;
		log(1, "Version: " + CellsHelper.getVersion());
		if (license == null) {
			license = new License();
			InputStream in = null;
			try // Load the embedded license
			{
				String licString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + "<License>\r\n" + "<Data>\r\n"
						+ "<LicensedTo>Sample Corporation</LicensedTo>\r\n" + "<LicenseType>Site OEM</LicenseType>\r\n"
						+ "<LicenseNote>Limited to 10 developers</LicenseNote> \r\n<OrderID>ORDER_ID</OrderID>\r\n"
						+ "<OEM>This is a redistributable license</OEM>\r\n" + "<Products>\r\n"
						+ "<Product>Aspose.Cells for Java</Product>\r\n" + "</Products>\r\n" + "<EditionType>Enterprise</EditionType>\r\n"
						+ "<SerialNumber>SERIAL_NUMBER</SerialNumber>\r\n"
						+ "<SubscriptionExpiry>20150708</SubscriptionExpiry>\r\n" + "<LicenseVersion>2.2</LicenseVersion>\r\n"
						+ "</Data>\r\n"
						+ "<Signature>LICENSE_SIGNATURE</Signature>\r\n" + "</License>";
				in = new ByteArrayInputStream(licString.getBytes("UTF8"));
				license.setLicense(in);
				rval = true;
				log(1, "License set");
			} catch (Exception e) {
				logException(e);
				log(4, "*** Couldn't read license file ***");
			}
		}
		return rval;
	}

	/**
	 * Sets whether forced page mode is enabled.
	 * 
	 * @param flag
	 *            Flag to say whether forced page mode should be enabled, or not.
	 */
	public void setForcedPageMode(boolean flag) {
		config.d(flag);
	}

	/**
	 * Sets whether the gridlines are to be shown if present on the sheet.
	 * 
	 * @param flag
	 *            Flag to say whether gridlines should be shown or not.
	 */
	public void setShowGridlines(boolean flag) {
		config.a(flag);
	}

	/**
	 * Sets whether the sheet is to be rendered "as-is", or whether it should be forced into pages. If the sheet is too large to
	 * be rendered as a single page the renderer will revert to forced page mode anyway.
	 * 
	 * @param flag
	 *            Flag to say whether each sheet should be rendered as a single page, or not.
	 */
	public void setSheetViewMode(boolean flag) {
		config.b(flag);
	}

	/**
	 * Sets whether hidden cells should be shown or not.
	 * 
	 * @param flag
	 *            Flag to say whether hidden cells should be rendered, or not.
	 */
	public void setShowHiddenCells(boolean flag) {
		config.c(flag);
	}

	/**
	 * Sets whether debug mode is on or off.
	 * 
	 * @param flag
	 *            Flag to say whether debug mode should be on, or not.
	 */
	public void setDebug(boolean flag) {
		config.e(flag);
	}

	/**
	 * Use this method to set the sheet height limit.
	 * 
	 * @param h
	 *            Maximum height to use.
	 */
	public void setMaxSheetViewHeight(double h) {
		config.b(h);
	}

	/**
	 * Use this method to set the sheet width limit.
	 * 
	 * @param w
	 *            Maximum width to use.
	 */
	public void setMaxSheetViewWidth(double w) {
		config.a(w);
	}

	/**
	 * Function to adjust where in the snapshot that the request point remains when hidden cells are hidden.
	 * 
	 * @param sheet
	 *            Index of the sheet
	 * @param p
	 *            Original point in the original screen render to work with.
	 * @param renderedRes
	 *            Resolution used to render the page
	 * @return Point in image that would depict the same cell as the original point coordinate's cell.
	 */
	public Point getHiddenCellAdjustment(int sheet, Point p, int renderedRes) {
		// Pixels become resolution units, are mapped through the sheet record, then are scaled
		// back and rounded. Example: x 300 at 150 is 2.0 before mapping.
		Point adjustedPoint = new Point(0, 0);
		d sheetInfo = workbookData.a(sheet);
		double x = p.x / (double) renderedRes;
		double y = p.y / (double) renderedRes;
		adjustedPoint.x = (int) Math.round(sheetInfo.a(x) * renderedRes);
		adjustedPoint.y = (int) Math.round(sheetInfo.b(y) * renderedRes);
		return adjustedPoint;
	}

	@Override
	public void close() {
		log(1, "Releasing ExcelRenderer resources");
		// After close, workbookData and config are null, so only the config-guarded getters stay
		// usable.
		if (workbookData != null) {
			workbookData.i();
			workbookData = null;
		}
		if (config != null) {
			config.l();
			config = null;
		}
		license = null;
		sheetRender = null;
		super.close();
	}
}
