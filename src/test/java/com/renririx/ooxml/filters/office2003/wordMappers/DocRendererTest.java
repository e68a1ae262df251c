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
 * A Word 97-2003 document, opened by the renderer that OfficeDocument opens for .doc files: its
 * text, a blue oval drawn as a shape and a metafile picture (a red square and a green circle).
 * The file (shapes.doc) was saved as .doc by LibreOffice from a document with those three.
 */
class DocRendererTest {

	static byte[] fixture() throws IOException {
		InputStream in = DocRendererTest.class.getResourceAsStream("shapes.doc");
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
