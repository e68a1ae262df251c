package com.renririx.ooxml.filters.office2003.wordMappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
