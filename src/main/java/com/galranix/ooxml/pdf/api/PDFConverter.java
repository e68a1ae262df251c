package com.galranix.ooxml.pdf.api;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.ZPdfWriter;
import com.renririx.font.FontManager;
import com.renririx.font.api.FontFinder;
import com.renririx.ooxml.pdf.FontMapper1;
import com.renririx.util.api.Renderer;

import java.awt.Graphics2D;
import java.io.OutputStream;

/**
 * Writes the pages of an opened Office document to PDF: each page is drawn by the renderer into
 * the ZPdfGraphics2D of a ZPdfWriter page, at the page's own size in points. Fonts are embedded
 * from the files the renderer's font finder gives.
 */
public class PDFConverter {
	private Renderer renderer = null;

	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Converts one page, or every page when pageNumber is below 1.
	 *
	 * @return the number of pages written, or -1 when none could be written.
	 */
	public int convertToPDF(OutputStream out, Integer pageNumber) throws Exception {
		if (renderer == null)
			return -1;
		int page = pageNumber.intValue() < 1 ? 1 : pageNumber.intValue();
		int last = pageNumber.intValue() < 1 ? Integer.MAX_VALUE : page;
		FontFinder finder = FontManager.getFontFinder();
		FontMapper fontMapper = finder != null ? (FontMapper) new FontMapper1(finder) : new DefaultFontMapper();
		Document document = new Document();
		ZPdfWriter writer = ZPdfWriter.createWriter(document, out);
		int written = 0;
		// blockForPage answers 3, or 4 for a page laid out again, while the page exists.
		for (; page <= last; page++) {
			int status = renderer.blockForPage(page);
			if (status != 3 && status != 4)
				break;
			float width = renderer.getPageWidth(page);
			float height = renderer.getPageHeight(page);
			document.setPageSize(new Rectangle(width, height));
			if (written == 0)
				document.open();
			else
				document.newPage();
			Graphics2D g2 = writer.getDirectContent().createGraphics(width, height, fontMapper, false, 0.9f);
			renderer.render(g2, page, 1.0f, null);
			g2.dispose();
			written++;
		}
		if (written == 0)
			return -1;
		document.close();
		return written;
	}
}
