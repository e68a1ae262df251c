package com.renririx.ooxml.vmlrenderer;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.renririx.ooxml.wml.WordRenderer;
import com.renririx.util.api.MultiFormatImageDecoder;

/**
 * A Word 2007 document with VML: an oval drawn as a shape and a picture whose data is a Windows
 * metafile, opened by the renderer that OfficeDocument opens for .docx files.
 */
class VmlShapeTest {
	private static final String PICTURE_TYPE = "<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\""
			+ " path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\"><v:stroke joinstyle=\"miter\"/><v:formulas>"
			+ "<v:f eqn=\"if lineDrawn pixelLineWidth 0\"/><v:f eqn=\"sum @0 1 0\"/><v:f eqn=\"sum 0 0 @1\"/><v:f eqn=\"prod @2 1 2\"/>"
			+ "<v:f eqn=\"prod @3 21600 pixelWidth\"/><v:f eqn=\"prod @3 21600 pixelHeight\"/><v:f eqn=\"sum @0 0 1\"/><v:f eqn=\"prod @6 1 2\"/>"
			+ "<v:f eqn=\"prod @7 21600 pixelWidth\"/><v:f eqn=\"sum @8 21600 0\"/><v:f eqn=\"prod @7 21600 pixelHeight\"/><v:f eqn=\"sum @10 21600 0\"/>"
			+ "</v:formulas><v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/></v:shapetype>";

	private static ByteArrayOutputStream words = new ByteArrayOutputStream();

	private static void word(int v) {
		words.write(v & 0xff);
		words.write((v >> 8) & 0xff);
	}

	private static void record(int function, int[] parameters) {
		int size = 3 + parameters.length;
		word(size);
		word(size >>> 16);
		word(function);
		for (int i = 0; i < parameters.length; i++)
			word(parameters[i]);
	}

	/**
	 * A placeable metafile of 2000 by 1000 units at 1000 units per inch: a red square with a blue
	 * outline on the left, a green circle on the right.
	 */
	static byte[] metafile() {
		words.reset();
		int[] header = { 0xCDD7, 0x9AC6, 0, 0, 0, 2000, 1000, 1000, 0, 0 };
		int sum = 0;
		for (int i = 0; i < header.length; i++) {
			word(header[i]);
			sum ^= header[i];
		}
		word(sum);
		int[] metaHeader = { 1, 9, 0x300, 0, 0, 3, 10, 0, 0 };
		for (int i = 0; i < metaHeader.length; i++)
			word(metaHeader[i]);
		record(0x0103, new int[] { 8 });
		record(0x020B, new int[] { 0, 0 });
		record(0x020C, new int[] { 1000, 2000 });
		record(0x02FC, new int[] { 0, 0x00FF, 0x0000, 0 });
		record(0x012D, new int[] { 0 });
		record(0x02FA, new int[] { 0, 20, 0, 0x0000, 0x00FF });
		record(0x012D, new int[] { 1 });
		record(0x041B, new int[] { 800, 900, 100, 100 });
		record(0x02FC, new int[] { 0, 0xFF00, 0x0000, 0 });
		record(0x012D, new int[] { 2 });
		record(0x0418, new int[] { 900, 1900, 200, 1100 });
		record(0x0000, new int[0]);
		return words.toByteArray();
	}

	static byte[] makeDocx() throws IOException {
		String ns = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
				+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
				+ " xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\"";
		String document = "<w:document " + ns + "><w:body>"
				+ "<w:p><w:r><w:t>Shapes below</w:t></w:r></w:p>"
				+ "<w:p><w:r><w:pict><v:oval id=\"o1\" style=\"width:120pt;height:60pt\" fillcolor=\"#3366cc\" strokecolor=\"#cc0000\" strokeweight=\"2pt\"/></w:pict></w:r></w:p>"
				+ "<w:p><w:r><w:pict>" + PICTURE_TYPE + "<v:shape id=\"p1\" style=\"width:144pt;height:72pt\" type=\"#_x0000_t75\">"
				+ "<v:imagedata r:id=\"rIdWmf\" o:title=\"pic\"/></v:shape></w:pict></w:r></w:p>"
				+ "<w:p><w:r><w:t>End</w:t></w:r></w:p>"
				+ "<w:sectPr><w:pgSz w:w=\"11906\" w:h=\"16838\"/><w:pgMar w:top=\"1440\" w:right=\"1440\" w:bottom=\"1440\" w:left=\"1440\"/></w:sectPr>"
				+ "</w:body></w:document>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		put(zip, "[Content_Types].xml", ("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
				+ "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
				+ "<Default Extension=\"xml\" ContentType=\"application/xml\"/><Default Extension=\"wmf\" ContentType=\"image/x-wmf\"/>"
				+ "<Override PartName=\"/word/document.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/>"
				+ "</Types>").getBytes("UTF-8"));
		put(zip, "_rels/.rels", ("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
				+ "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"word/document.xml\"/>"
				+ "</Relationships>").getBytes("UTF-8"));
		put(zip, "word/_rels/document.xml.rels", ("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
				+ "<Relationship Id=\"rIdWmf\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"media/image1.wmf\"/>"
				+ "</Relationships>").getBytes("UTF-8"));
		put(zip, "word/document.xml", document.getBytes("UTF-8"));
		put(zip, "word/media/image1.wmf", metafile());
		zip.close();
		return out.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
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
	void docxShowsVmlShapeAndMetafilePicture() throws Exception {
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
		assertEquals(0, renderer.openDocx(new ByteArrayInputStream(makeDocx())));
		assertEquals(1, renderer.getPageCount());
		BufferedImage page = new BufferedImage(595, 841, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 595, 841);
		assertEquals(0, renderer.render(g, 1, 1f, null), "every element is drawn");
		g.dispose();
		// the oval, 120 by 60 points, under the first line
		assertTrue(count(page, 72, 84, 192, 145, new Color(0x33, 0x66, 0xcc)) > 4000, "the oval is filled blue");
		assertTrue(count(page, 72, 84, 192, 145, new Color(0xcc, 0, 0)) > 100, "the oval is outlined red");
		assertEquals(0, count(page, 192, 84, 300, 145, new Color(0x33, 0x66, 0xcc)), "the oval keeps its width");
		// the picture, 144 by 72 points, under the oval: the square on its left, the circle on its right
		assertTrue(count(page, 72, 144, 144, 216, Color.RED) > 1500, "the metafile's square is drawn");
		assertTrue(count(page, 144, 144, 216, 216, Color.GREEN) > 1500, "the metafile's circle is drawn");
		assertTrue(count(page, 144, 144, 216, 216, Color.BLUE) > 20, "the metafile's pen outlines its figures");
	}
}
