package com.renririx.ooxml.wml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.NumberingDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.StylesDocument;

import com.renririx.ooxml.api.WordFinder;
import com.renririx.util.api.MultiFormatImageDecoder;

/** A DOCX made with POI, read and laid out by the Word renderer that OfficeDocument opens. */
class WordRendererTest {
	private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

	/** Two pages: headings, a styled paragraph and a table on the first; a picture and a list on the second. */
	static byte[] makeDocx() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		doc.createStyles().setStyles(StylesDocument.Factory.parse("<w:styles " + W + ">"
				+ "<w:docDefaults><w:rPrDefault><w:rPr><w:sz w:val=\"24\"/></w:rPr></w:rPrDefault></w:docDefaults>"
				+ "<w:style w:type=\"paragraph\" w:default=\"1\" w:styleId=\"Normal\"><w:name w:val=\"Normal\"/></w:style>"
				+ "<w:style w:type=\"paragraph\" w:styleId=\"Heading1\"><w:name w:val=\"heading 1\"/><w:basedOn w:val=\"Normal\"/>"
				+ "<w:rPr><w:b/><w:sz w:val=\"40\"/></w:rPr></w:style>"
				+ "<w:style w:type=\"paragraph\" w:styleId=\"Quote\"><w:name w:val=\"Quote\"/><w:basedOn w:val=\"Normal\"/>"
				+ "<w:pPr><w:jc w:val=\"center\"/></w:pPr><w:rPr><w:i/></w:rPr></w:style></w:styles>").getStyles());
		XWPFNumbering numbering = doc.createNumbering();
		BigInteger numId = numbering.addNum(numbering.addAbstractNum(new XWPFAbstractNum(NumberingDocument.Factory.parse(
				"<w:numbering " + W + "><w:abstractNum w:abstractNumId=\"0\">"
				+ "<w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/><w:numFmt w:val=\"decimal\"/><w:lvlText w:val=\"%1.\"/><w:pPr><w:ind w:left=\"720\" w:hanging=\"360\"/></w:pPr></w:lvl>"
				+ "<w:lvl w:ilvl=\"1\"><w:start w:val=\"1\"/><w:numFmt w:val=\"lowerLetter\"/><w:lvlText w:val=\"%2)\"/><w:pPr><w:ind w:left=\"1440\" w:hanging=\"360\"/></w:pPr></w:lvl>"
				+ "</w:abstractNum></w:numbering>").getNumbering().getAbstractNumArray(0))));

		paragraph(doc, "Heading1", "Report");
		paragraph(doc, null, "Plain body text.");
		paragraph(doc, "Quote", "Centred quote");
		XWPFTable table = doc.createTable(2, 2);
		table.setInsideHBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, "000000");
		table.setInsideVBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, "000000");
		CTTblGrid grid = table.getCTTbl().addNewTblGrid();
		String[][] cells = { { "North", "1200" }, { "South", "950" } };
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++) {
				table.getRow(i).getCell(j).getParagraphs().get(0).createRun().setText(cells[i][j]);
				if (i == 0)
					grid.addNewGridCol().setW(BigInteger.valueOf(2400));
			}
		doc.createParagraph().createRun().addBreak(BreakType.PAGE);

		paragraph(doc, "Heading1", "Second");
		BufferedImage picture = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 40, 40);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		doc.createParagraph().createRun().addPicture(new ByteArrayInputStream(png.toByteArray()), Document.PICTURE_TYPE_PNG,
				"blue.png", Units.toEMU(100), Units.toEMU(100));
		String[] items = { "one", "two", "nested", "three" };
		for (int i = 0; i < items.length; i++) {
			XWPFParagraph p = doc.createParagraph();
			p.setNumID(numId);
			p.setNumILvl(BigInteger.valueOf(i == 2 ? 1 : 0));
			p.createRun().setText(items[i]);
		}
		CTSectPr section = doc.getDocument().getBody().addNewSectPr();
		CTPageSz size = section.addNewPgSz();
		size.setW(BigInteger.valueOf(12240));
		size.setH(BigInteger.valueOf(15840));
		CTPageMar margins = section.addNewPgMar();
		margins.setTop(BigInteger.valueOf(1440));
		margins.setBottom(BigInteger.valueOf(1440));
		margins.setLeft(BigInteger.valueOf(1440));
		margins.setRight(BigInteger.valueOf(1440));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);
		return out.toByteArray();
	}

	private static void paragraph(XWPFDocument doc, String style, String text) {
		XWPFParagraph p = doc.createParagraph();
		if (style != null)
			p.setStyle(style);
		p.createRun().setText(text);
	}

	static WordRenderer open(byte[] docx, int expectedStatus) {
		WordRenderer renderer = new WordRenderer();
		renderer.setImageDecoder(new MultiFormatImageDecoder() {
			public BufferedImage decodeImage(InputStream in, int type, String mimeType) {
				try {
					return ImageIO.read(in);
				} catch (IOException e) {
					return null;
				}
			}

			public BufferedImage getBufferedImage(InputStream in, int type, String mimeType, Rectangle2D.Float crop) throws IOException {
				return ImageIO.read(in);
			}
		});
		assertEquals(expectedStatus, renderer.openDocx(new ByteArrayInputStream(docx)));
		return renderer;
	}

	/** The words of a page with their boxes, as the viewer's text search sees them. */
	static ArrayList words(WordRenderer renderer, int page) {
		final ArrayList found = new ArrayList();
		renderer.findWords(page, new WordFinder() {
			public void wordFound(int pageIndex, String word, ArrayList bounds) {
				found.add(new Object[] { word, bounds.get(0) });
			}
		});
		return found;
	}

	static Rectangle2D.Float box(ArrayList words, String word) {
		for (int i = 0; i < words.size(); i++)
			if (((Object[]) words.get(i))[0].equals(word))
				return (Rectangle2D.Float) ((Object[]) words.get(i))[1];
		return null;
	}

	@Test
	void twoPageDocumentShowsTextTablePictureAndList() throws Exception {
		WordRenderer renderer = open(makeDocx(), 0);
		assertEquals(2, renderer.getPageCount());
		assertEquals(612f, renderer.getPageWidth(1), 0.5f);
		assertEquals(792f, renderer.getPageHeight(1), 0.5f);

		ArrayList first = words(renderer, 1);
		Rectangle2D.Float heading = box(first, "Report");
		Rectangle2D.Float body = box(first, "Plain");
		assertTrue(heading != null && body != null && box(first, "Second") == null, "page 1 holds the first part only");
		assertEquals(72f, heading.x, 0.5f, "left margin");
		assertTrue(heading.height > body.height * 1.4f, "heading style enlarges the text");
		assertTrue(box(first, "Centred").x > 200f, "quote style centres its paragraph");
		Rectangle2D.Float north = box(first, "North"), sales = box(first, "1200"), south = box(first, "South");
		assertEquals(north.y, sales.y, 0.5f, "cells of a row side by side");
		assertEquals(north.x + 120f, sales.x, 2f, "second column 2400 twips to the right");
		assertTrue(south.y > north.y, "rows stacked");

		ArrayList second = words(renderer, 2);
		String markers = "";
		for (int i = 0; i < second.size(); i++) {
			String w = (String) ((Object[]) second.get(i))[0];
			if (w.endsWith(".") || w.endsWith(")"))
				markers += w + " ";
		}
		assertEquals("1. 2. a) 3. ", markers, "list numbering goes on after the nested level");
		Rectangle2D.Float nested = box(second, "nested"), one = box(second, "one");
		assertEquals(36f, nested.x - one.x, 0.5f, "nested level indented 720 twips more");

		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 612, 792);
		assertEquals(0, renderer.render(g, 2, 1f, null));
		g.dispose();
		Rectangle2D.Float second2 = box(second, "Second");
		int blue = 0;
		for (int y = (int) (second2.y + second2.height); y < (int) one.y; y++)
			for (int x = 72; x < 200; x++)
				if (image.getRGB(x, y) == Color.BLUE.getRGB())
					blue++;
		assertTrue(blue > 90 * 90, "the picture is drawn between the heading and the list: " + blue);
	}

	@Test
	void headerAndPageFieldOfTheFooterOnEveryPage() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		doc.createParagraph().createRun().setText("first");
		doc.createParagraph().createRun().addBreak(BreakType.PAGE);
		doc.createParagraph().createRun().setText("second");
		doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Confidential");
		XWPFParagraph footer = doc.createFooter(HeaderFooterType.DEFAULT).createParagraph();
		footer.createRun().setText("Page");
		CTSimpleField field = footer.getCTP().addNewFldSimple();
		field.setInstr(" PAGE ");
		field.addNewR().addNewT().setStringValue("9");
		CTSectPr section = doc.getDocument().getBody().getSectPr(); // made with the header
		section.addNewPgSz().setW(BigInteger.valueOf(12240));
		section.getPgSz().setH(BigInteger.valueOf(15840));
		CTPageMar margins = section.addNewPgMar();
		margins.setTop(BigInteger.valueOf(1440));
		margins.setBottom(BigInteger.valueOf(1440));
		margins.setLeft(BigInteger.valueOf(1440));
		margins.setRight(BigInteger.valueOf(1440));
		margins.setHeader(BigInteger.valueOf(720));
		margins.setFooter(BigInteger.valueOf(720));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);

		WordRenderer renderer = open(out.toByteArray(), 0);
		assertEquals(2, renderer.getPageCount());
		String[] numbers = new String[3];
		for (int page = 1; page <= 2; page++) {
			ArrayList words = words(renderer, page);
			Rectangle2D.Float header = box(words, "Confidential");
			assertTrue(header != null && header.y < 72f, "header above the top margin on page " + page);
			Rectangle2D.Float label = box(words, "Page");
			assertTrue(label != null && label.y >= 720f, "footer below the bottom margin on page " + page);
			// the field's value is drawn after the label: its pixels, as a string of dark/light
			BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 612, 792);
			renderer.render(g, page, 1f, null);
			g.dispose();
			StringBuilder pixels = new StringBuilder();
			for (int y = (int) label.y; y < label.y + label.height; y++)
				for (int x = (int) (label.x + label.width); x < label.x + label.width + 15; x++)
					pixels.append((image.getRGB(x, y) & 0xff) < 128 ? '#' : '.');
			assertTrue(pixels.indexOf("#") >= 0, "a page number follows the label on page " + page);
			numbers[page] = pixels.toString();
		}
		assertTrue(!numbers[1].equals(numbers[2]), "the PAGE field gives each page its own number");
	}

	@Test
	void damagedDocumentReportsAnErrorAndNoPages() throws Exception {
		byte[] docx = makeDocx();
		// the document part cut in half: not well-formed XML
		ByteArrayOutputStream cut = new ByteArrayOutputStream();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(docx));
		ZipOutputStream out = new ZipOutputStream(cut);
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			byte[] data = in.readAllBytes();
			out.putNextEntry(new ZipEntry(e.getName()));
			out.write(data, 0, e.getName().equals("word/document.xml") ? data.length / 2 : data.length);
		}
		out.close();
		WordRenderer renderer = open(cut.toByteArray(), 256);
		assertEquals(0, renderer.getPageCount());
		assertEquals(2, renderer.blockForPage(1));

		// a truncated zip
		byte[] truncated = new byte[docx.length / 2];
		System.arraycopy(docx, 0, truncated, 0, truncated.length);
		assertEquals(0, open(truncated, 256).getPageCount());
	}
}
