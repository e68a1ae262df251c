package com.galranix.asposecells.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.aspose.cells.Workbook;
import com.galranix.asposecells.WorkbookPaginator;

/**
 * Pagination of the Excel renderer. The renderer refuses its licence, so each workbook is opened
 * the way openExcelDoc goes on after a valid licence: read, prepared, calculated, paginated.
 */
class ExcelRendererTest {

	static ExcelRenderer openBehindLicence(XSSFWorkbook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		ExcelRenderer renderer = new ExcelRenderer();
		Workbook workbook = new Workbook(new ByteArrayInputStream(out.toByteArray()));
		renderer.paginator.setWorkbook(workbook);
		renderer.paginator.prepare();
		workbook.calculateFormula(true);
		Method paginate = ExcelRenderer.class.getDeclaredMethod("paginateWorkbook", Workbook.class);
		paginate.setAccessible(true);
		assertEquals(0, ((Integer) paginate.invoke(renderer, workbook)).intValue());
		return renderer;
	}

	/** Cells "row,column" in a block; columns 0.9 inch wide, rows of the default 15 points. */
	static XSSFSheet block(XSSFWorkbook book, String name, int rows, int columns) {
		XSSFSheet sheet = book.createSheet(name);
		for (int r = 0; r < rows; r++) {
			XSSFRow row = sheet.createRow(r);
			for (int c = 0; c < columns; c++)
				row.createCell(c).setCellValue(r + "," + c);
		}
		for (int c = 0; c < columns; c++)
			sheet.setColumnWidth(c, (int) Math.round(0.9 * 96 / 7.0017 * 256));
		return sheet;
	}

	@Test
	void pagesRunAcrossThenDownAndHiddenSheetsAreSkipped() throws Exception {
		XSSFWorkbook book = new XSSFWorkbook();
		block(book, "Wide", 60, 12);
		block(book, "Hidden", 2, 2);
		block(book, "Tail", 2, 2);
		book.setSheetHidden(1, true);
		ExcelRenderer renderer = openBehindLicence(book);

		// 7 columns of 0.9 inch fit the 7 inch page, and 45 rows of 15 points the 9.5 inch page
		assertEquals(2, renderer.getSheetCount());
		assertEquals(5, renderer.getPageCount());
		java.awt.Rectangle first = renderer.getPageBoundries(1, 0, 100);
		assertEquals(630, first.width, 1);
		assertEquals(45 * 15 * 100 / 72, first.height, 1);
		assertEquals(630, renderer.getPageBoundries(1, 1, 100).x, 1);
		assertEquals(0, renderer.getPageBoundries(1, 2, 100).x);
		assertEquals(first.height, renderer.getPageBoundries(1, 2, 100).y, 1);
		assertEquals(4, renderer.getSheetPageCount(1));
		assertEquals(5, renderer.getFirstPageForSheet(2));
		assertEquals(2, renderer.getSheetForPage(5));
		assertEquals("Tail", renderer.getSheetName(1));
		// a point 7.5 inches right and 1 inch down on the first sheet lies on its second page
		assertEquals(2, renderer.getPageForCoordinate(1, 750, 100, 100));
		assertEquals(3, renderer.blockForPage(5));
		assertEquals(2, renderer.blockForPage(6));
	}

	@Test
	void hiddenColumnsWidenThePageOnlyWhileShown() throws Exception {
		XSSFWorkbook book = new XSSFWorkbook();
		block(book, "Sheet", 3, 3).setColumnHidden(1, true);
		ExcelRenderer renderer = openBehindLicence(book);
		assertTrue(renderer.isHiddenCellsPresent());
		float hidden = renderer.getPageWidth(1);
		assertEquals(2 * 0.9 * 72, hidden, 0.5);

		renderer.showHiddenCells();
		assertEquals(hidden + WorkbookPaginator.DEFAULT_COLUMN_WIDTH * 72, renderer.getPageWidth(1), 0.5);
		// a point right of the hidden column moves by the column's shown width; one left of it stays
		assertEquals(new Point((int) Math.round(WorkbookPaginator.DEFAULT_COLUMN_WIDTH * 100), 0),
				renderer.getHiddenCellAdjustment(1, new Point(150, 10), 100));
		assertEquals(new Point(0, 0), renderer.getHiddenCellAdjustment(1, new Point(50, 10), 100));

		renderer.hideHiddenCells();
		assertEquals(hidden, renderer.getPageWidth(1), 0.5);
	}
}
