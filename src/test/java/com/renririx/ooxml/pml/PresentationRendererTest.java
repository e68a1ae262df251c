package com.renririx.ooxml.pml;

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

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFAutoShape;
import org.apache.poi.hslf.usermodel.HSLFPictureData;
import org.apache.poi.hslf.usermodel.HSLFPictureShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.util.Units;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFChart;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.junit.jupiter.api.Test;

import com.renririx.util.api.MultiFormatImageDecoder;

/**
 * Presentations made with POI, opened by the presentation renderer that OfficeDocument opens for
 * .pptx and .ppt files, and drawn: the slide shows its text, shape, picture and chart.
 */
class PresentationRendererTest {
	private static final Color GREEN = new Color(0x33, 0x99, 0x33);

	/** An orange picture with a blue oval in it. */
	static byte[] picture() throws IOException {
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, 60, 40);
		g.setColor(Color.BLUE);
		g.fillOval(10, 5, 40, 30);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	static byte[] makePptx() throws IOException {
		XMLSlideShow ppt = new XMLSlideShow();
		XSLFSlide slide = ppt.createSlide();
		XSLFTextBox title = slide.createTextBox();
		title.setAnchor(new Rectangle2D.Double(40, 20, 640, 60));
		title.addNewTextParagraph().addNewTextRun().setText("Quarterly figures");
		title.getTextParagraphs().get(1).getTextRuns().get(0).setFontSize(32.0);
		XSLFAutoShape box = slide.createAutoShape();
		box.setShapeType(ShapeType.RECT);
		box.setAnchor(new Rectangle2D.Double(40, 120, 200, 120));
		box.setFillColor(GREEN);
		box.setLineColor(Color.BLACK);
		box.setLineWidth(1.5);
		box.setText("Box");
		slide.createPicture(ppt.addPicture(picture(), PictureData.PictureType.PNG))
				.setAnchor(new Rectangle2D.Double(40, 280, 180, 120));
		XSLFChart chart = ppt.createChart();
		slide.addChart(chart, new Rectangle2D.Double(Units.toEMU(300), Units.toEMU(120), Units.toEMU(380), Units.toEMU(300)));
		XDDFCategoryAxis categories = chart.createCategoryAxis(AxisPosition.BOTTOM);
		XDDFValueAxis values = chart.createValueAxis(AxisPosition.LEFT);
		values.setCrosses(AxisCrosses.AUTO_ZERO);
		XDDFBarChartData bars = (XDDFBarChartData) chart.createData(ChartTypes.BAR, categories, values);
		bars.setBarDirection(BarDirection.COL);
		bars.setBarGrouping(BarGrouping.CLUSTERED);
		bars.addSeries(XDDFDataSourcesFactory.fromArray(new String[] { "A", "B", "C" }, "Sheet1!$A$2:$A$4", 0),
				XDDFDataSourcesFactory.fromArray(new Double[] { 3.0, 7.0, 5.0 }, "Sheet1!$B$2:$B$4", 1)).setTitle("Sales", null);
		chart.plot(bars);
		chart.getCTChart().addNewPlotVisOnly().setVal(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ppt.write(out);
		return out.toByteArray();
	}

	static byte[] makePpt() throws IOException {
		HSLFSlideShow ppt = new HSLFSlideShow();
		HSLFSlide slide = ppt.createSlide();
		HSLFTextBox title = slide.createTextBox();
		title.setText("Legacy slide");
		title.setAnchor(new Rectangle2D.Double(40, 20, 500, 50));
		title.getTextParagraphs().get(0).getTextRuns().get(0).setFontSize(32.0);
		HSLFAutoShape box = new HSLFAutoShape(ShapeType.RECT);
		box.setAnchor(new Rectangle2D.Double(40, 120, 200, 120));
		box.setFillColor(GREEN);
		box.setText("Box");
		slide.addShape(box);
		HSLFPictureData data = ppt.addPicture(picture(), PictureData.PictureType.PNG);
		HSLFPictureShape picture = new HSLFPictureShape(data);
		picture.setAnchor(new Rectangle2D.Double(40, 280, 180, 120));
		slide.addShape(picture);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ppt.write(out);
		return out.toByteArray();
	}

	static PresentationRenderer renderer() {
		PresentationRenderer renderer = new PresentationRenderer();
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

	/** The slide drawn at 72 dots per inch, so a pixel is a point. */
	static BufferedImage draw(PresentationRenderer renderer) {
		BufferedImage image = new BufferedImage(720, 540, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 720, 540);
		assertEquals(0, renderer.render(g, 1, 1f, null), "every element of the slide is drawn");
		g.dispose();
		return image;
	}

	/** The pixels in the rectangle that are near the colour. */
	static int count(BufferedImage image, int x0, int y0, int x1, int y1, Color color) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				Color c = new Color(image.getRGB(x, y));
				if (Math.abs(c.getRed() - color.getRed()) < 40 && Math.abs(c.getGreen() - color.getGreen()) < 40
						&& Math.abs(c.getBlue() - color.getBlue()) < 40)
					n++;
			}
		return n;
	}

	/** Text, shape and picture where the slide puts them. */
	static void assertSlide(BufferedImage slide) {
		assertTrue(count(slide, 40, 20, 400, 80, Color.BLACK) > 200, "the title text is drawn at the top");
		assertTrue(count(slide, 40, 20, 400, 80, Color.BLACK) < 10000, "the title is text, not a filled area");
		assertTrue(count(slide, 80, 180, 220, 230, GREEN) > 130 * 40, "the rectangle is filled");
		assertTrue(count(slide, 40, 120, 100, 150, Color.BLACK) > 20, "the rectangle shows its text");
		assertTrue(count(slide, 40, 280, 220, 400, Color.BLUE) > 3000, "the picture is drawn");
		assertTrue(count(slide, 40, 280, 220, 400, Color.ORANGE) > 3000, "the picture is drawn");
	}

	@Test
	void pptxSlideShowsTextShapePictureAndBarChart() throws Exception {
		PresentationRenderer renderer = renderer();
		assertEquals(0, renderer.openPptx(new ByteArrayInputStream(makePptx())));
		assertEquals(1, renderer.getPageCount());
		assertEquals(720f, renderer.getPageWidth(1), 0.5f);
		assertEquals(540f, renderer.getPageHeight(1), 0.5f);
		BufferedImage slide = draw(renderer);
		assertSlide(slide);
		// the bars of 3, 7 and 5: the middle one is the tallest
		Color bar = new Color(slide.getRGB(390, 355));
		assertTrue(bar.getBlue() > 150 && bar.getRed() < 150, "a bar stands at the foot of the chart: " + bar);
		int first = 0, second = 0;
		for (int y = 120; y < 500; y++) {
			if (slide.getRGB(390, y) == bar.getRGB())
				first++;
			if (slide.getRGB(500, y) == bar.getRGB())
				second++;
		}
		assertTrue(second > first * 2, "the bar of 7 is more than twice as tall as the bar of 3: " + first + " " + second);
	}

	@Test
	void pptSlideShowsTextShapeAndPicture() throws Exception {
		PresentationRenderer renderer = renderer();
		assertEquals(0, renderer.openPpt(new ByteArrayInputStream(makePpt())));
		assertEquals(1, renderer.getPageCount());
		assertEquals(720f, renderer.getPageWidth(1), 0.5f);
		assertSlide(draw(renderer));
	}

	@Test
	void damagedPresentationIsRefused() throws Exception {
		byte[] ppt = makePpt();
		byte[] cut = new byte[ppt.length / 3];
		System.arraycopy(ppt, 0, cut, 0, cut.length);
		PresentationRenderer renderer = renderer();
		assertEquals(256, renderer.openPpt(new ByteArrayInputStream(cut)));
		assertEquals(0, renderer.getPageCount());
	}
}
