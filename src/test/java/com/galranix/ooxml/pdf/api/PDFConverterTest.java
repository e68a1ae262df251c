/*
 * Converts one page of a two-page DOCX to PDF and checks that the result has one letter-size page,
 * holds only that page's text and embeds its font. twoPageDocx builds the document with POI. The
 * test points the static font finder at one TrueType file found on the machine, then opens the
 * document in an OfficeRenderer and hands that renderer to a PdfConverter. The PDF is read back
 * with PDFBox, and the font finder is cleared after each test.
 */
package com.galranix.ooxml.pdf.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

import com.renririx.font.FontManager;
import com.renririx.font.api.FontFinder;

import ji.filter.office.OfficeRenderer;
import ji.filter.office.PdfConverter;

/** The converter as OfficeFilter drives it: one page of an opened DOCX, with its font embedded. */
public class PDFConverterTest {

	/** Two letter-size pages, one line each. */
	public static byte[] twoPageDocx() throws Exception {
		// Letter page: 12240 by 15840 twips is 612 by 792 points at 20 twips a point, and each
		// margin of 1440 twips is 72 points.
		XWPFDocument doc = new XWPFDocument();
		doc.createParagraph().createRun().setText("First page text Alpha");
		XWPFParagraph second = doc.createParagraph();
		// A page break before this paragraph puts "Second page text Beta" alone on page 2, which
		// the test later selects.
		second.setPageBreak(true);
		second.createRun().setText("Second page text Beta");
		CTSectPr section = doc.getDocument().getBody().addNewSectPr();
		section.addNewPgSz().setW(BigInteger.valueOf(12240));
		section.getPgSz().setH(BigInteger.valueOf(15840));
		CTPageMar margins = section.addNewPgMar();
		margins.setTop(BigInteger.valueOf(1440));
		margins.setBottom(BigInteger.valueOf(1440));
		margins.setLeft(BigInteger.valueOf(1440));
		margins.setRight(BigInteger.valueOf(1440));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);
		return out.toByteArray();
	}

	@AfterEach
	void noFontFinder() {
		// The font finder is static state in FontManager, so it is reset to keep this test's
		// finder out of later tests.
		FontManager.setFontFinder(null);
	}

	@Test
	void onePageIsWrittenWithItsTrueTypeFontEmbedded() throws Exception {
		File ttf = null;
		if (new File("/usr/share/fonts").isDirectory()) {
			try (Stream<java.nio.file.Path> files = Files.walk(new File("/usr/share/fonts").toPath())) {
				// Takes the first file named like "...Sans.ttf" or "...Sans-Regular.ttf" anywhere
				// under the system font folder.
				ttf = files.map(java.nio.file.Path::toFile).filter(f -> f.getName().matches(".*Sans(-Regular)?\\.ttf")).findFirst().orElse(null);
			}
		}
		// Without such a font the test is skipped rather than failed.
		Assumptions.assumeTrue(ttf != null, "a plain sans TrueType font on this machine");
		final String path = ttf.getPath();
		// Both lookups return the same file, so whatever font the renderer asks for comes from a
		// TrueType file that can be embedded.
		FontManager.setFontFinder(new FontFinder() {
			public String getFontPathForJ2DFont(Font font) {
				return path;
			}

			public String getFontPath(String fontName, String style) {
				return path;
			}
		});

		OfficeRenderer renderer = new OfficeRenderer("com.renririx.ooxml.wml.WordRenderer", "Word renderer", "pdf-test", null, null,
				null, "[MSWord] ", null, null);
		assertEquals(0, renderer.callWithStream(new ByteArrayInputStream(twoPageDocx()), "openDocx"));
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		// Page 2 is requested, and the call is expected to return 1.
		assertEquals(1, new PdfConverter("pdf-test", renderer, null, "[MSWord] ").convertToPdf(pdf, 2));

		try (PDDocument document = Loader.loadPDF(pdf.toByteArray())) {
			assertEquals(1, document.getNumberOfPages());
			// 612 points is the 12240-twip page width.
			assertEquals(612, document.getPage(0).getMediaBox().getWidth(), 0.5);
			assertEquals("Second page text Beta", new PDFTextStripper().getText(document).trim());
			// Checks the first font listed in the page's resources.
			PDFont font = document.getPage(0).getResources().getFont(document.getPage(0).getResources().getFontNames().iterator().next());
			assertTrue(font.isEmbedded(), font.getName());
		}
	}
}
