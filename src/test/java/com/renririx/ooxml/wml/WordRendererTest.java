/*
 * Builds DOCX files in memory, either with POI or from raw body XML, opens them in a WordRenderer
 * and checks layout and drawing. open installs an ImageIO picture decoder through decoding, then
 * reads the document and checks its status. words and box read word positions through the
 * renderer's findWords callback. draw and drawnAfter paint a page at one pixel per point and
 * sample its pixels. decoding, words, box and drawnAfter accept any OfficeRenderer and are public
 * static, so they can serve other renderer tests as well.
 */
package com.renririx.ooxml.wml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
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
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.NumberingDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.ooxml.api.WordFinder;
import com.renririx.util.api.MultiFormatImageDecoder;

/**
 * DOCX files made with POI, read and laid out by the Word renderer that OfficeDocument opens: the
 * rules of its layout (the whole job runs through the filter in ji.filter.office.OfficeFilterTest).
 */
public class WordRendererTest {
	/**
	 * Each test here passes 0 as the expected status of openDocx.
	 */
	static WordRenderer open(byte[] docx, int expectedStatus) {
		WordRenderer renderer = decoding(new WordRenderer());
		assertEquals(expectedStatus, renderer.openDocx(new ByteArrayInputStream(docx)));
		return renderer;
	}

	/** The renderer, reading its pictures with ImageIO. */
	public static <T extends OfficeRenderer> T decoding(T renderer) {
		// Both methods ignore type, mimeType and crop. decodeImage turns a read failure into null,
		// while getBufferedImage lets the IOException through.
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
		return renderer;
	}

	/** The words of a page with their boxes, as the viewer's text search sees them. */
	public static ArrayList words(OfficeRenderer renderer, int page) {
		// Keeps one {word, first bounding box} pair per word, in the order the callback reports
		// them. A word with several boxes keeps only its first.
		final ArrayList found = new ArrayList();
		renderer.findWords(page, new WordFinder() {
			public void wordFound(int pageIndex, String word, ArrayList bounds) {
				found.add(new Object[] { word, bounds.get(0) });
			}
		});
		return found;
	}

	/**
	 * Linear search that returns the first word equal to the text, or null when none matches. The
	 * caller must check for null before using the box's fields.
	 */
	public static Rectangle2D.Float box(ArrayList words, String word) {
		for (int i = 0; i < words.size(); i++)
			if (((Object[]) words.get(i))[0].equals(word))
				return (Rectangle2D.Float) ((Object[]) words.get(i))[1];
		return null;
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
		// The simple field's stored result is "9" on every page. If the two pages draw different
		// pixels, the renderer has worked out each number itself and not copied the stored one.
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
		// Header and footer sit 720 twips, 36 points, from the page edge, inside the 72-point
		// margins.
		margins.setHeader(BigInteger.valueOf(720));
		margins.setFooter(BigInteger.valueOf(720));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);

		WordRenderer renderer = open(out.toByteArray(), 0);
		assertEquals(2, renderer.getPageCount());
		// Sized 3 so that pages 1 and 2 index directly. Slot 0 stays unused.
		String[] numbers = new String[3];
		for (int page = 1; page <= 2; page++) {
			ArrayList words = words(renderer, page);
			Rectangle2D.Float header = box(words, "Confidential");
			assertTrue(header != null && header.y < 72f, "header above the top margin on page " + page);
			Rectangle2D.Float label = box(words, "Page");
			// 720 points is the 792-point page height less the 72-point bottom margin.
			assertTrue(label != null && label.y >= 720f, "footer below the bottom margin on page " + page);
			numbers[page] = drawnAfter(renderer, page, label);
			assertTrue(numbers[page].indexOf("#") >= 0, "a page number follows the label on page " + page);
		}
		assertTrue(!numbers[1].equals(numbers[2]), "the PAGE field gives each page its own number");
	}

	/** What is drawn on the page just after the word's box: its pixels, as a string of dark/light. */
	public static String drawnAfter(OfficeRenderer renderer, int page, Rectangle2D.Float label) throws Exception {
		// 612 by 792 pixels is a letter page at scale 1. The white fill is needed because a new
		// TYPE_INT_RGB image starts black and would read as all dark.
		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 612, 792);
		renderer.render(g, page, 1f, null);
		g.dispose();
		StringBuilder pixels = new StringBuilder();
		// Samples a strip 15 pixels wide that starts at the box's right edge and spans its height.
		// A pixel whose blue byte is below 128 becomes '#', any other becomes '.'.
		for (int y = (int) label.y; y < label.y + label.height; y++)
			for (int x = (int) (label.x + label.width); x < label.x + label.width + 15; x++)
				pixels.append((image.getRGB(x, y) & 0xff) < 128 ? '#' : '.');
		return pixels.toString();
	}

	private static byte[] write(XWPFDocument doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);
		return out.toByteArray();
	}

	@Test
	void sectionWithoutPageSizeAndBodyWithoutSectionGetTheDefaultPage() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		doc.createParagraph().createRun().setText("Only line");
		// no section properties at all: one page, not none
		WordRenderer renderer = open(write(doc), 0);
		assertEquals(1, renderer.getPageCount());
		assertEquals(612f, renderer.getPageWidth(1), 0.5f, "a letter page");
		assertEquals(792f, renderer.getPageHeight(1), 0.5f);
		// margins but no page size: the default page, not pages laid out without end
		doc.getDocument().getBody().addNewSectPr().addNewPgMar().setLeft(BigInteger.valueOf(1440));
		final byte[] noSize = write(doc);
		// The timeout stops the test if layout never ends on a section without a page size.
		WordRenderer sized = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> open(noSize, 0));
		assertEquals(1, sized.getPageCount());
		assertEquals(72f, box(words(sized, 1), "Only").x, 0.5f, "the margin the section gives");
	}

	@Test
	void tabTypedInTheTextIsATab() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		// The first paragraph has a tab character inside its text, and the second has a tab
		// element added between two text calls.
		doc.createParagraph().createRun().setText("Name\tValue");
		XWPFRun run = doc.createParagraph().createRun();
		run.setText("Name");
		run.addTab();
		run.setText("Value");
		ArrayList words = words(open(write(doc), 0), 1);
		// Name, Value, Name, Value. Index 1 is the typed tab's "Value" and index 3 is the added
		// tab's "Value".
		assertEquals(4, words.size(), "the tab separates the words");
		Rectangle2D.Float typed = (Rectangle2D.Float) ((Object[]) words.get(1))[1];
		Rectangle2D.Float tab = (Rectangle2D.Float) ((Object[]) words.get(3))[1];
		assertEquals(tab.x, typed.x, 0.5f, "both go to the same tab stop");
	}

	@Test
	void listReferenceWithoutLevelIsIndentedAsLevelZero() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		XWPFNumbering numbering = doc.createNumbering();
		// Level 0 puts the text at 720 twips, 36 points, and hangs the number 360 twips back, at
		// 18 points.
		BigInteger numId = numbering.addNum(numbering.addAbstractNum(new XWPFAbstractNum(NumberingDocument.Factory.parse(
				"<w:numbering xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:abstractNum w:abstractNumId=\"0\">"
				+ "<w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/><w:numFmt w:val=\"decimal\"/><w:lvlText w:val=\"%1.\"/>"
				+ "<w:pPr><w:ind w:left=\"720\" w:hanging=\"360\"/></w:pPr></w:lvl></w:abstractNum></w:numbering>").getNumbering().getAbstractNumArray(0))));
		doc.createParagraph().createRun().setText("Plain");
		XWPFParagraph item = doc.createParagraph();
		// Only the list is set and no level, so level 0's indents must be used.
		item.setNumID(numId);
		item.createRun().setText("Item");
		ArrayList words = words(open(write(doc), 0), 1);
		assertEquals(18f, box(words, "1.").x - box(words, "Plain").x, 0.5f, "the number hangs from the level's indent");
		assertEquals(36f, box(words, "Item").x - box(words, "Plain").x, 0.5f, "the text at the level's indent");
	}

	@Test
	void paragraphWithTabStopsStaysBeforeTheTableAfterIt() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		XWPFParagraph heading = doc.createParagraph();
		heading.getCTP().addNewPPr().addNewTabs().addNewTab().setVal(STTabJc.LEFT);
		// One left tab stop at 720 twips. A paragraph with its own tab stops must keep its place
		// before the table that follows it.
		heading.getCTP().getPPr().getTabs().getTabArray(0).setPos(BigInteger.valueOf(720));
		heading.createRun().setText("Heading");
		doc.createTable(1, 1).getRow(0).getCell(0).setText("Cell");
		ArrayList words = words(open(write(doc), 0), 1);
		assertTrue(box(words, "Heading").y < box(words, "Cell").y, "the paragraph is laid out above the table");
	}

	/** A document whose body is the given WordprocessingML, with the VML namespaces declared. */
	private static byte[] body(String xml) throws Exception {
		XWPFDocument doc = new XWPFDocument();
		// The fragment replaces the whole body and declares the w, v and o prefixes that the
		// snippets use. It holds no section properties, so the default letter page applies and
		// matches the 612 by 792 size that draw assumes.
		doc.getDocument().getBody().set(CTBody.Factory.parse("<xml-fragment xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
				+ " xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\">" + xml + "</xml-fragment>"));
		return write(doc);
	}

	/** Page 1 drawn at 72 dots per inch on white. */
	private static BufferedImage draw(WordRenderer renderer) {
		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 612, 792);
		// Page 1 at scale 1, so one pixel is one point.
		renderer.render(g, 1, 1f, null);
		g.dispose();
		return image;
	}

	@Test
	void vmlFillSwitchedOnWithTIsPainted() throws Exception {
		// A 100 by 50 point rectangle covers 5000 pixels at scale 1. stroked="f" leaves no outline
		// over its edges, and the fill is switched on with the short value "t".
		WordRenderer renderer = open(body("<w:p><w:r><w:t>Above</w:t></w:r></w:p><w:p><w:r><w:pict><v:rect style=\"width:100pt;height:50pt\""
				+ " fillcolor=\"#ff0000\" stroked=\"f\"><v:fill on=\"t\"/></v:rect></w:pict></w:r></w:p>"), 0);
		BufferedImage image = draw(renderer);
		int red = 0;
		for (int y = 0; y < 792; y++)
			for (int x = 0; x < 612; x++)
				if (image.getRGB(x, y) == 0xffff0000)
					red++;
		// The 4000 threshold leaves room for edge pixels that are not exactly pure red.
		assertTrue(red > 4000, "the rectangle is filled red: " + red);
	}

	@Test
	void contentControlWithoutGalleryIsRead() throws Exception {
		// The sdt has a docPartObj with no docPartGallery inside it.
		WordRenderer renderer = open(body("<w:p><w:r><w:t>Before</w:t></w:r></w:p><w:sdt><w:sdtPr><w:docPartObj><w:docPartUnique/></w:docPartObj></w:sdtPr>"
				+ "<w:sdtContent><w:p><w:r><w:t>Inside</w:t></w:r></w:p></w:sdtContent></w:sdt>"), 0);
		assertTrue(box(words(renderer, 1), "Inside") != null, "the content is laid out");
	}

	@Test
	void paragraphsAfterTheLastSectionBreakGetTheirOwnSection() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		doc.createParagraph().createRun().setText("Alpha");
		XWPFParagraph end = doc.createParagraph();
		// An empty section break ends the first section with "Beta". "Gamma" comes after the last
		// break, and the body carries no final section of its own.
		end.getCTP().addNewPPr().addNewSectPr();
		end.createRun().setText("Beta");
		doc.createParagraph().createRun().setText("Gamma");
		// the body has no section properties of its own
		WordRenderer renderer = open(write(doc), 0);
		assertEquals(2, renderer.getPageCount(), "the section break starts a new page");
		assertTrue(box(words(renderer, 2), "Gamma") != null);
	}

	@Test
	void resultAfterAFieldNestedInTheResultIsKept() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		XWPFParagraph p = doc.createParagraph();
		// The outer field runs from BEGIN through its instruction and SEPARATE to the result
		// "Click". The nested field has no SEPARATE and so no result, and " here" comes after the
		// nested END but before the outer END. The nested END must not close the outer result.
		field(p, STFldCharType.BEGIN);
		p.createRun().getCTR().addNewInstrText().setStringValue(" HYPERLINK \"http://x\" ");
		field(p, STFldCharType.SEPARATE);
		p.createRun().setText("Click");
		field(p, STFldCharType.BEGIN); // a nested field without a result
		p.createRun().getCTR().addNewInstrText().setStringValue(" SYMBOL 183 ");
		field(p, STFldCharType.END);
		p.createRun().setText(" here");
		field(p, STFldCharType.END);
		assertTrue(box(words(open(write(doc), 0), 1), "here") != null, "the outer field's result after the nested field");
	}

	@Test
	void tocEntryOfAnOmittedLevelGetsNoPageNumber() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		// no TOC styles: the entries of both levels start from the same default style
		doc.createParagraph().getCTP().addNewFldSimple().setInstr(" TOC \\o \"1-2\" \\n 2-2 ");
		XWPFParagraph intro = doc.createParagraph();
		intro.setStyle("Heading1");
		intro.createRun().setText("Intro");
		XWPFParagraph detail = doc.createParagraph();
		detail.setStyle("Heading2");
		detail.createRun().setText("Detail");
		WordRenderer renderer = open(write(doc), 0);
		ArrayList words = words(renderer, 1);
		// The TOC field comes first, so the entry is reported before the heading of the same text
		// and box returns the entry.
		Rectangle2D.Float entry = box(words, "Detail");
		assertTrue(entry.y < box(words, "Intro").y, "the level 2 entry is a plain line, above the headings");
		// No dark pixel in the 15 points after the entry means no leader dots and no number.
		assertTrue(drawnAfter(renderer, 1, entry).indexOf("#") < 0, "no leader or page number follows it");
	}

	private static void field(XWPFParagraph p, STFldCharType.Enum type) {
		// Each field character goes in its own run, in the order the calls are made.
		p.createRun().getCTR().addNewFldChar().setFldCharType(type);
	}

	@Test
	void arcFromItsStartToItsEndAngleIsDrawn() throws Exception {
		// clockwise from 270 to 450 degrees: the upper half of the ellipse, from its left through its top
		BufferedImage image = draw(open(body("<w:p><w:r><w:pict><v:arc style=\"width:200pt;height:200pt\" strokecolor=\"#ff0000\""
				+ " strokeweight=\"4pt\" filled=\"f\" startAngle=\"270\" endAngle=\"450\"/></w:pict></w:r></w:p>"), 0));
		int red = 0, lowest = 0;
		for (int y = 0; y < 792; y++)
			for (int x = 0; x < 612; x++)
				if (image.getRGB(x, y) == 0xffff0000) {
					red++;
					// Rows are scanned from the top down, so lowest ends as the largest y that has
					// red.
					lowest = y;
				}
		// The circle is 200 points tall at scale 1, so a full circle anywhere on the page reaches
		// past y 182. Staying above that shows only the upper part was stroked.
		assertTrue(red > 400 && lowest < 72 + 110, "the upper half is stroked red: " + red + " down to " + lowest);
	}

	@Test
	void paragraphsInAStyleTheDocumentLacksAreLaidOut() throws Exception {
		// The style "Missing" is not defined, once in the body and once inside a table cell.
		WordRenderer renderer = open(body("<w:p><w:pPr><w:pStyle w:val=\"Missing\"/></w:pPr><w:r><w:t>Body</w:t></w:r></w:p><w:tbl><w:tblPr/><w:tblGrid><w:gridCol w:w=\"2000\"/></w:tblGrid><w:tr><w:tc>"
				+ "<w:p><w:pPr><w:pStyle w:val=\"Missing\"/></w:pPr><w:r><w:t>Cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"), 0);
		ArrayList words = words(renderer, 1);
		assertTrue(box(words, "Body") != null && box(words, "Cell") != null, "in the body and in a table cell");
	}

	@Test
	void framedHeaderParagraphIsOnThePagesOfEachSectionThatSharesTheHeader() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		XWPFParagraph framed = doc.createHeader(HeaderFooterType.DEFAULT).createParagraph();
		// The frame is 2880 by 720 twips, exactly high, right-aligned to the margin and anchored
		// to the text.
		framed.getCTP().addNewPPr().set(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr.Factory.parse(
				"<xml-fragment xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:framePr w:w=\"2880\" w:h=\"720\" w:hRule=\"exact\""
				+ " w:hAnchor=\"margin\" w:xAlign=\"right\" w:vAnchor=\"text\" w:y=\"1\"/></xml-fragment>"));
		framed.createRun().setText("Framed");
		XWPFParagraph end = doc.createParagraph();
		end.createRun().setText("First");
		// XmlBeans set copies the body's section properties, which createHeader made with the
		// header reference, so both sections point to the same header.
		end.getCTP().addNewPPr().addNewSectPr().set(doc.getDocument().getBody().getSectPr()); // the same header
		doc.createParagraph().createRun().setText("Second");
		WordRenderer renderer = open(write(doc), 0);
		assertEquals(2, renderer.getPageCount(), "a page for each section");
		assertTrue(box(words(renderer, 1), "Framed") != null && box(words(renderer, 2), "Framed") != null, "the frame in the header on both pages");
	}

	@Test
	void headerParagraphWithAnObjectIsOnThePagesOfEachSectionThatSharesTheHeader() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		// The paragraph holds a text run "Logo" and a run with a VML object whose shape takes its
		// path from the shapetype.
		doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().getCTP().set(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP.Factory.parse(
				"<xml-fragment xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" xmlns:v=\"urn:schemas-microsoft-com:vml\"><w:r><w:t>Logo</w:t></w:r>"
				+ "<w:r><w:object><v:shapetype id=\"box\" coordsize=\"21600,21600\" path=\"m,l,21600r21600,l21600,xe\"/><v:shape type=\"#box\" style=\"width:72pt;height:36pt\"/></w:object></w:r></xml-fragment>"));
		XWPFParagraph end = doc.createParagraph();
		end.createRun().setText("First");
		end.getCTP().addNewPPr().addNewSectPr().set(doc.getDocument().getBody().getSectPr()); // the same header
		doc.createParagraph().createRun().setText("Second");
		WordRenderer renderer = open(write(doc), 0);
		// The object's paragraph must appear on both pages, as the framed paragraph did in the
		// previous test.
		assertEquals(2, renderer.getPageCount(), "a page for each section");
		assertTrue(box(words(renderer, 1), "Logo") != null && box(words(renderer, 2), "Logo") != null, "the paragraph with the object in the header on both pages");
	}
}
