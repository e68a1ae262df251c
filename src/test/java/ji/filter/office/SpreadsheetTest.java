package ji.filter.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aspose.cells.Workbook;
import com.galranix.asposecells.RenderSettings;
import com.galranix.asposecells.WorkbookPaginator;
import com.renririx.util.api.StatusListener;

import app.document.DocumentPanel;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import html.filter.FilterContext;
import html.filter.FilterFactory;

/** Spreadsheets through the Excel filter, as the viewer reads and draws their pages. */
class SpreadsheetTest {

	@TempDir
	File dir;

	private final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "xlsx-test", false, false);

	@AfterEach
	void close() {
		panel.releaseResources();
	}

	/** Two sheets: a table of text and numbers, and a note. */
	File workbook() throws Exception {
		XSSFWorkbook book = new XSSFWorkbook();
		XSSFSheet sales = book.createSheet("Sales");
		String[][] rows = { { "Region", "Amount" }, { "North", null }, { "South", null } };
		for (int r = 0; r < rows.length; r++) {
			sales.createRow(r).createCell(0).setCellValue(rows[r][0]);
			if (r == 0)
				sales.getRow(r).createCell(1).setCellValue(rows[r][1]);
			else
				sales.getRow(r).createCell(1).setCellValue(r * 1000.5);
		}
		XSSFSheet notes = book.createSheet("Notes");
		notes.createRow(0).createCell(0).setCellValue("Checked");
		notes.createRow(1).createCell(1).setCellValue(42);
		for (int c = 0; c < 2; c++) {
			sales.setColumnWidth(c, 20 * 256);
			notes.setColumnWidth(c, 20 * 256);
		}
		File f = new File(dir, "book.xlsx");
		FileOutputStream out = new FileOutputStream(f);
		book.write(out);
		out.close();
		return f;
	}

	static Object field(Object o, Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Rows of the page that hold dark pixels, counted as separate runs (lines of text). */
	static int textLines(BufferedImage img) {
		int lines = 0;
		boolean inLine = false;
		for (int y = 0; y < img.getHeight(); y++) {
			boolean ink = false;
			for (int x = 0; x < img.getWidth() && !ink; x++)
				ink = (img.getRGB(x, y) & 0xFF) < 100;
			if (ink && !inLine)
				lines++;
			inLine = ink;
		}
		return lines;
	}

	@Test
	void twoSheetsAreDrawnAsTwoPagesOfCellText() throws Exception {
		File file = workbook();
		String key = "xlsx-test";
		DocumentSource ds = new DocumentSource(file.getPath(), false, true, 0, false, key);
		OfficeFilter filter = (OfficeFilter) FilterFactory.selectFilter(ds, file.getPath(), null, panel, false, null, panel, key);
		assertEquals("jiFilterXlsX v1", filter.describe());

		// decodeImage and renderPage make the decoder and its renderer ...
		filter.decoder = filter.getDecoder(file.getPath(), "xlsx", panel, key, panel);
		filter.decoder.createRenderer(filter.decoder, filter.decoder);
		// ... whose openExcelDoc refuses the licence; past it, the workbook is read and paginated so:
		Object excel = filter.decoder.renderer.target;
		RenderSettings settings = (RenderSettings) field(excel, excel.getClass(), "renderSettings");
		WorkbookPaginator paginator = (WorkbookPaginator) field(excel, excel.getClass(), "paginator");
		settings.getStatusNotifier().documentLoadStarted();
		settings.getStatusNotifier().addStatusListener(
				(StatusListener) field(excel, com.renririx.ooxml.api.OfficeRenderer.class, "paginationListener"));
		Workbook workbook = new Workbook(new FileInputStream(file));
		paginator.setWorkbook(workbook);
		paginator.prepare();
		workbook.calculateFormula(true);
		Method paginate = excel.getClass().getDeclaredMethod("paginateWorkbook", Workbook.class);
		paginate.setAccessible(true);
		assertEquals(0, ((Integer) paginate.invoke(excel, workbook)).intValue());
		settings.getStatusNotifier().documentLoadFinished();
		filter.decoder.documentOpening = true;

		assertEquals(2, filter.getPageCount());
		int[] lines = { 3, 2 };
		for (int page = 1; page <= 2; page++) {
			// the panel's readPage: header, then the page drawn into an image source
			FilterContext fc = new FilterContext(ds, file.getPath(), panel, panel, key);
			fc.setPage(page);
			PageImage pi = FilterFactory.readHeader(filter, fc);
			assertEquals(page, pi.pageNumber);
			ImageSource is = new ImageSource(pi.getWidth(), pi.getHeight());
			fc.setImage(pi);
			fc.imageSource = is;
			filter.prepareDecode(fc);
			assertEquals(lines[page - 1], textLines(is.getImage()), "lines of text on page " + page);
		}
	}

	@Test
	void theViewerIsRefusedByTheLicenceCheck() throws Exception {
		// the first render asks the document for its page count before the renderer has paginated: it must not wait
		panel.openPage(workbook().getPath(), 1);
		long end = System.currentTimeMillis() + 20000;
		while ((!panel.isDocumentLoaded() || !panel.isPageLoaded()) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(panel.isDocumentLoaded() && panel.isPageLoaded(), "open ended");
		OfficeFilter filter = (OfficeFilter) panel.getFilter();
		// the renderer answered 256 (no licence); the spreadsheet filter marks the document cut off
		// before its first page, so the panel shows no page of it
		assertEquals(1853, filter.getState());
		assertTrue(filter.hasDecoder());
		assertEquals(0, filter.decoder.renderer.getPageCount());
		assertTrue(!panel.isLoadSuccessful() || panel.getCurrentPage().getWidth() <= 0);
	}
}
