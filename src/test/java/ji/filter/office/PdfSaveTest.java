package ji.filter.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galranix.ooxml.pdf.api.PDFConverterTest;

import app.document.DocumentPanel;

/** A DOCX open in the viewer, saved as PDF the way the viewer's saveAsFormat does it. */
class PdfSaveTest {

	@TempDir
	File dir;

	private final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "pdf-save-test", false, false);

	@AfterEach
	void close() {
		panel.releaseResources();
	}

	@Test
	void docxIsSavedAsPdfWithItsPagesAndText() throws Exception {
		File docx = new File(dir, "two.docx");
		Files.write(docx.toPath(), PDFConverterTest.twoPageDocx());
		panel.openPage(docx.getPath(), 1);
		long end = System.currentTimeMillis() + 20000;
		while ((!panel.isDocumentLoaded() || !panel.isPageLoaded()) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(panel.isLoadSuccessful());
		assertEquals(2, panel.getPageCount());

		File pdf = new File(dir, "two.pdf");
		panel.restartWithKeys(pdf.getPath(), "pdf");
		try (PDDocument document = Loader.loadPDF(pdf)) {
			assertEquals(2, document.getNumberOfPages());
			String text = new PDFTextStripper().getText(document);
			assertTrue(text.indexOf("First page text Alpha") >= 0 && text.indexOf("Second page text Beta") > text.indexOf("Alpha"), text);
		}
	}
}
