package ji.toolkit;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import app.image.PageImage;
import ji.printer.PrintOutput;

/**
 * Prints the pages of a toolkit document into a PDF: each page chosen is read through the
 * viewer's filters and written with its text. A preview is written at screen resolution.
 */
public class PrintEngine {
	private static final double SCREEN_DPI = 72.0;

	private final ToolkitDocument document;

	PrintEngine(ToolkitDocument document) {
		this.document = document;
	}

	/**
	 * Prints all pages, or those whose entry in pages (page n at n-1) is true, and closes the
	 * output.
	 */
	public void print(boolean printAll, boolean[] pages, boolean preview, PrintOutput out)
			throws Exception {
		try {
			int count = document.getPageCount();
			for (int n = 1; n <= count; n++) {
				if (!printAll && (n > pages.length || !pages[n - 1])) {
					continue;
				}
				PageImage page = document.readPage(n);
				try {
					BufferedImage image = page.source.getImage();
					double dpiX = ToolkitDocument.resolution(page.dpiX);
					double dpiY = ToolkitDocument.resolution(page.dpiY);
					if (preview && (dpiX > SCREEN_DPI || dpiY > SCREEN_DPI)) {
						image = scale(image, SCREEN_DPI / dpiX, SCREEN_DPI / dpiY);
						dpiX = dpiY = SCREEN_DPI;
					}
					int margin = ToolkitDocument.TEXT_MARGIN * image.getWidth() / page.getWidth();
					out.addPage(image, dpiX, dpiY, document.getPageText(page), margin);
				} finally {
					document.release(page);
				}
			}
		} finally {
			out.close();
		}
	}

	private static BufferedImage scale(BufferedImage image, double sx, double sy) {
		int w = Math.max(1, (int) Math.round(image.getWidth() * sx));
		int h = Math.max(1, (int) Math.round(image.getHeight() * sy));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return small;
	}
}
