package com.renririx.ooxml.filters.office2003.wordMappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.renririx.ooxml.api.WordFinder;
import com.renririx.util.api.MultiFormatImageDecoder;

/**
 * Word 97-2003 documents, opened by the renderer that OfficeDocument opens for .doc files. Both
 * were saved as .doc by LibreOffice: shapes.doc holds text, a blue oval drawn as a shape and a
 * metafile picture (a red square and a green circle); styles.doc holds a heading style, a centred
 * paragraph style, a table, a page break before a heading, a picture and a numbered list.
 */
class DocRendererTest {

	static byte[] fixture() throws IOException {
		return fixture("shapes.doc");
	}

	static byte[] fixture(String name) throws IOException {
		InputStream in = DocRendererTest.class.getResourceAsStream(name);
		assertNotNull(in);
		return in.readAllBytes();
	}

	static DocRenderer renderer() {
		DocRenderer renderer = new DocRenderer();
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

	static int count(BufferedImage image, int x0, int y0, int x1, int y1, Color color) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				Color c = new Color(image.getRGB(x, y));
				if (Math.abs(c.getRed() - color.getRed()) < 30 && Math.abs(c.getGreen() - color.getGreen()) < 30
						&& Math.abs(c.getBlue() - color.getBlue()) < 30)
					n++;
			}
		return n;
	}

	@Test
	void docPageShowsTextShapeAndPicture() throws Exception {
		DocRenderer renderer = renderer();
		assertEquals(0, renderer.openDoc(new ByteArrayInputStream(fixture())));
		assertEquals(1, renderer.getPageCount());
		assertEquals(595f, renderer.getPageWidth(1), 0.5f, "A4 from the section");
		assertEquals(841f, renderer.getPageHeight(1), 0.5f);

		final ArrayList words = new ArrayList();
		final Rectangle2D.Float[] first = new Rectangle2D.Float[1];
		renderer.findWords(1, new WordFinder() {
			public void wordFound(int pageIndex, String word, ArrayList bounds) {
				words.add(word);
				if (first[0] == null)
					first[0] = (Rectangle2D.Float) bounds.get(0);
			}
		});
		assertEquals("VML shape and WMF picture below End of document", String.join(" ", words));
		assertEquals(72f, first[0].x, 0.5f, "left margin of 1 inch");
		assertEquals(72f, first[0].y, 0.5f, "top margin of 1 inch");

		BufferedImage page = new BufferedImage(595, 841, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 595, 841);
		assertEquals(0, renderer.render(g, 1, 1f, null), "every element is drawn");
		g.dispose();
		// the oval (120 by 60 points) below the first line, filled with its fill colour and
		// outlined in red
		assertTrue(count(page, 72, 84, 192, 145, new Color(0x33, 0x66, 0xcc)) > 4000, "the oval is filled blue");
		assertTrue(count(page, 72, 84, 192, 145, new Color(0xcc, 0, 0)) > 100, "the oval is outlined red");
		// the metafile picture below it
		assertTrue(count(page, 72, 144, 140, 216, Color.RED) > 1500, "the picture's square is drawn");
		assertTrue(count(page, 140, 144, 216, 216, Color.GREEN) > 1500, "the picture's circle is drawn");
	}

	/** The words of a page with their boxes. */
	static ArrayList words(DocRenderer renderer, int page) {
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
	void docStylesTableListAndPageBreakAreLaidOut() throws Exception {
		DocRenderer renderer = renderer();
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

	@Test
	void damagedDocIsRefused() throws Exception {
		byte[] doc = fixture();
		byte[] cut = new byte[doc.length / 2];
		System.arraycopy(doc, 0, cut, 0, cut.length);
		DocRenderer renderer = renderer();
		assertEquals(256, renderer.openDoc(new ByteArrayInputStream(cut)));
		assertEquals(0, renderer.getPageCount());
	}
}
