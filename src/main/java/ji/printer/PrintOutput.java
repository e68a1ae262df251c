package ji.printer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The PDF a print job writes onto its stream, one page at a time: the page as the viewer shows it,
 * with the text of the page, when it has any, laid over it as invisible text so the PDF can be
 * searched and its text copied. A preview is compressed for speed rather than size.
 */
public class PrintOutput {
	private final OutputStream stream;

	private final Stoppable options;

	private Document document;

	private PdfWriter writer;

	private BaseFont font;

	public PrintOutput(OutputStream stream, Stoppable options) {
		this.stream = stream;
		this.options = options;
	}

	/**
	 * Adds a page showing the image at the given resolution; lines of text, top to bottom, are laid
	 * over it in equal steps inside the margin (in pixels of the image).
	 */
	public void addPage(BufferedImage image, double dpiX, double dpiY, String[] lines, int margin)
			throws IOException, DocumentException {
		float width = (float) (image.getWidth() * 72.0 / dpiX);
		float height = (float) (image.getHeight() * 72.0 / dpiY);
		Rectangle size = new Rectangle(width, height);
		if (document == null) {
			document = new Document(size, 0, 0, 0, 0);
			writer = PdfWriter.getInstance(document, stream);
			writer.setCompressionLevel(options.isPreview() ? 1 : 9);
			document.open();
		} else {
			document.setPageSize(size);
			document.newPage();
		}
		PdfContentByte cb = writer.getDirectContent();
		Image picture = Image.getInstance(image, (Color) null);
		picture.scaleAbsolute(width, height);
		picture.setAbsolutePosition(0, 0);
		cb.addImage(picture);
		if (lines != null && lines.length > 0) {
			if (font == null) {
				font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
			}
			float top = (float) (margin * 72.0 / dpiY);
			float step = (height - 2 * top) / lines.length;
			float left = (float) (margin * 72.0 / dpiX);
			cb.beginText();
			cb.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE);
			cb.setFontAndSize(font, Math.max(step * 0.8f, 1f));
			for (int i = 0; i < lines.length; i++) {
				cb.setTextMatrix(left, height - top - (i + 1) * step + step * 0.2f);
				cb.showText(lines[i]);
			}
			cb.endText();
		}
	}

	/** Ends the PDF and closes the stream. A PDF without pages is an error. */
	public void close() throws IOException {
		if (document == null) {
			stream.close();
			throw new IOException("No pages to print");
		}
		document.close();
		stream.close();
	}
}
