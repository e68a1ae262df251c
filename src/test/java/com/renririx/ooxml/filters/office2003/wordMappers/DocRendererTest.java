package com.renririx.ooxml.filters.office2003.wordMappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.renririx.ooxml.wml.WordRendererTest.box;
import static com.renririx.ooxml.wml.WordRendererTest.decoding;
import static com.renririx.ooxml.wml.WordRendererTest.drawnAfter;
import static com.renririx.ooxml.wml.WordRendererTest.words;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.word.FileInformationBlock;
import com.renririx.ooxml.filters.office2003.word.PieceTable;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;

/**
 * Word 97-2003 documents, laid out by the renderer that OfficeDocument opens for .doc files (the
 * whole job runs through the filter in ji.filter.office.OfficeFilterTest). styles.doc was saved as
 * .doc by LibreOffice: a heading style, a centred paragraph style, a table, a page break before a
 * heading, a picture and a numbered list.
 */
class DocRendererTest {

	static byte[] fixture(String name) throws IOException {
		InputStream in = DocRendererTest.class.getResourceAsStream(name);
		assertNotNull(in);
		return in.readAllBytes();
	}

	@Test
	void docStylesTableListAndPageBreakAreLaidOut() throws Exception {
		DocRenderer renderer = decoding(new DocRenderer());
		assertEquals(0, renderer.openDoc(new ByteArrayInputStream(fixture("styles.doc"))));
		assertEquals(2, renderer.getPageCount(), "the second heading has a page break before it");

		ArrayList first = words(renderer, 1);
		Rectangle2D.Float heading = box(first, "Report"), body = box(first, "Plain");
		assertTrue(heading.height > body.height * 1.4f, "the heading style enlarges its text");
		assertEquals(72f, body.x, 0.5f, "left margin");
		assertTrue(box(first, "Centred").x > 200f, "the quote style centres its paragraph");
		Rectangle2D.Float north = box(first, "North"), sales = box(first, "1200"), south = box(first, "South");
		assertEquals(north.y, sales.y, 0.5f, "cells of a row side by side");
		assertEquals(north.x + 120f, sales.x, 2f, "second column 2400 twips to the right");
		assertTrue(north.x > 66f && north.x < 80f, "the table starts at the left margin: " + north.x);
		assertTrue(south.y > north.y, "rows stacked");

		ArrayList second = words(renderer, 2);
		String markers = "";
		for (int i = 0; i < second.size(); i++) {
			String w = (String) ((Object[]) second.get(i))[0];
			if (w.endsWith(".") || w.endsWith(")"))
				markers += w + " ";
		}
		assertEquals("1. 2. a) 3. ", markers, "list numbering goes on after the nested level");
		assertEquals(36f, box(second, "nested").x - box(second, "one").x, 0.5f, "nested level indented 720 twips more");
	}

	/**
	 * runs.doc, saved by LibreOffice: a word in a blue character style, then a paragraph kept with
	 * the next, a paragraph of words w1 to w40 with an exact line spacing of 30pt, and a group of two
	 * red rectangles.
	 */
	@Test
	void docCharacterStyleKeepWithNextExactSpacingAndGroupFill() throws Exception {
		DocRenderer renderer = decoding(new DocRenderer());
		assertEquals(0, renderer.openDoc(new ByteArrayInputStream(fixture("runs.doc"))), "a run in a character style");
		assertEquals(1, renderer.getPageCount(), "keeping with the next paragraph breaks no page");
		ArrayList words = words(renderer, 1);
		Rectangle2D.Float first = box(words, "w1"), styled = box(words, "styled");
		float next = Float.MAX_VALUE;
		for (int i = 0; i < words.size(); i++) {
			float y = ((Rectangle2D.Float) ((Object[]) words.get(i))[1]).y;
			if (y > first.y + 1)
				next = Math.min(next, y);
		}
		assertEquals(30f, next - first.y, 0.5f, "30pt exact spacing (600 twips)");
		BufferedImage page = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
		renderer.render(page.createGraphics(), 1, 1f, null);
		int blue = 0, red = 0;
		for (int y = 0; y < 842; y++)
			for (int x = 0; x < 595; x++) {
				Color c = new Color(page.getRGB(x, y));
				if (c.getBlue() > 150 && c.getRed() < 80 && styled.contains(x + 0.5f, y + 0.5f))
					blue++;
				if (c.equals(Color.RED))
					red++;
			}
		assertTrue(blue > 10, "the character style's colour");
		assertTrue(red > 2 * 80 * 50, "the group's rectangles keep their fill colour, not the second colour");
	}

	/** The first place in doc where the bytes of what follow one another. */
	static int find(byte[] doc, byte[] what) {
		int at = 0;
		while (!java.util.Arrays.equals(doc, at, at + what.length, what, 0, what.length)) at++;
		return at;
	}

	/**
	 * The blue oval of shapes.doc, floated in front of the text, placed relative to the page
	 * vertically, its entry of the horizontal relative position (0x390) made property = value.
	 */
	static Rectangle2D.Float oval(int property, int value) throws Exception {
		byte[] doc = fixture("shapes.doc");
		doc[find(doc, ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(1026).putInt(0).putInt(0).putInt(2400).putInt(1200).array()) + 21] = 0; // anchor no longer locked
		int at = find(doc, new byte[] { (byte) 0x90, 3, 3, 0, 0, 0, (byte) 0x92, 3, 3 });
		doc[at] = (byte) property;
		doc[at + 2] = (byte) value;
		doc[at + 8] = 1; // vertically relative to the page
		DocRenderer renderer = decoding(new DocRenderer());
		assertEquals(0, renderer.openDoc(new ByteArrayInputStream(doc)));
		BufferedImage page = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
		renderer.render(page.createGraphics(), 1, 1f, null);
		Rectangle2D.Float box = null;
		for (int y = 0; y < 842; y++)
			for (int x = 0; x < 595; x++)
				if (page.getRGB(x, y) == 0xff3366cc)
					if (box == null) box = new Rectangle2D.Float(x, y, 1, 1);
					else box.add(x + 1, y + 1);
		return box;
	}

	/** Horizontal alignment 4 is inside, which on the first page is the left margin; it was read as right. */
	@Test
	void shapeAlignedInsideSitsAtTheLeftMarginOfTheFirstPage() throws Exception {
		assertEquals(72f, oval(0x38f, 4).x, 3f);
	}

	/** Vertical alignment 4 is inside, which on the first page is its top; it was read as bottom. */
	@Test
	void shapeAlignedInsideVerticallySitsAtTheTopOfTheFirstPage() throws Exception {
		assertEquals(0f, oval(0x391, 4).y, 3f);
	}

	/** footer.doc, saved by LibreOffice: two pages, a footer of "Page" and a PAGE field whose stored result is 2. */
	@Test
	void docPageFieldOfTheFooterGivesEachPageItsNumber() throws Exception {
		DocRenderer renderer = decoding(new DocRenderer());
		assertEquals(0, renderer.openDoc(new ByteArrayInputStream(fixture("footer.doc"))));
		String first = drawnAfter(renderer, 1, box(words(renderer, 1), "Page"));
		assertTrue(first.indexOf("#") >= 0, "a page number follows the label");
		assertTrue(!first.equals(drawnAfter(renderer, 2, box(words(renderer, 2), "Page"))), "each page draws its own number");
	}

	/** footer.doc with its PAGE field made a TITLE field with no stored result: the document has no title, the footer keeps its label. */
	@Test
	void titleFieldOfADocumentWithoutTitleKeepsItsParagraph() throws Exception {
		byte[] doc = fixture("footer.doc"), page = " PAGE \u00142".getBytes("UTF-16LE"), title = " TITLE  ".getBytes("UTF-16LE");
		int at = 0;
		while (!java.util.Arrays.equals(doc, at, at + page.length, page, 0, page.length)) at++;
		System.arraycopy(title, 0, doc, at, title.length);
		DocRenderer renderer = decoding(new DocRenderer());
		assertEquals(0, renderer.openDoc(new ByteArrayInputStream(doc)));
		assertNotNull(box(words(renderer, 1), "Page"));
	}

	/** A damaged text table whose property block gives a size of 0xFFFD ends the reading instead of looping. */
	@Test
	void damagedPieceTableSizeEndsTheReading() {
		FileInformationBlock fib = new FileInformationBlock(new LittleEndianReader(new byte[4096]));
		byte[] clx = { 1, (byte) 0xFD, (byte) 0xFF, 2, 0, 0, 0, 0 };
		fib.lcbClx = clx.length;
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new PieceTable(fib, new StreamReader(clx)));
	}

	/** A summary stream that lists the creation time (id 12) before the title: the title is still read. */
	@Test
	void titleListedAfterTheCreationTimeIsRead() {
		ByteBuffer summary = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
		summary.position(48);
		summary.putInt(48).putInt(2).putInt(12).putInt(24).putInt(2).putInt(36); // size, count, (id, offset) twice
		summary.putInt(64).putLong(0).putInt(30).putInt(6).put("Title\0".getBytes());
		assertEquals("Title", SummaryInfoMapper.readSummaryInformation(new StreamReader(summary.array()), new ConversionContext()).getTitle());
	}

	/** A freeform path whose line and curve commands each cover two segments keeps every point. */
	@Test
	void pathCommandsOfSeveralSegmentsKeepEachPoint() {
		ByteBuffer points = ByteBuffer.allocate(6 + 9 * 4).order(ByteOrder.LITTLE_ENDIAN);
		points.putShort((short) 9).putShort((short) 9).putShort((short) 4);
		for (int i = 0; i < 9; i++)
			points.putShort((short) i).putShort((short) (2 * i));
		ByteBuffer commands = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
		commands.putShort((short) 4).putShort((short) 4).putShort((short) 2);
		commands.putShort((short) 0x4000).putShort((short) 0x0002).putShort((short) 0x2002).putShort((short) 0x8000); // m, l x2, c x2, e
		ArrayList properties = new ArrayList();
		for (int id = 325; id <= 326; id++) {
			OffsetEntry entry = new OffsetEntry();
			entry.propertyId = id;
			entry.data = (id == 325 ? points : commands).array();
			properties.add(entry);
		}
		assertEquals("m0,0l1,2,2,4c3,6,4,8,5,10,6,12,7,14,8,16e", PathConverter.getPathString(properties));
	}
}
