/*
 * Renders the whole area as one page, however large, where Aspose.Cells splits the sheet into
 * pages by its page setup; pictures, shapes and charts on the sheet are not drawn here.
 */
package com.aspose.cells;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Stand-in (see Workbook): draws the print area of a sheet (the data range when none is set) as
 * one page with Java2D: cell fills, gridlines when the page setup asks for them, borders, and the
 * cell text as the sheet formats it, in the cell's font, colour and alignment. Text of a cell
 * runs on over empty cells to its right. Sizes in points; the image is drawn at the options'
 * resolutions.
 */
public class SheetRender {
	private final Worksheet sheet;
	private final ImageOrPrintOptions options;
	private final CellRangeAddress area;

	public SheetRender(Worksheet sheet, ImageOrPrintOptions options) {
		this.sheet = sheet;
		this.options = options;
		String printArea = sheet.getPageSetup().getPrintArea();
		Cells cells = sheet.getCells();
		if (printArea != null)
			area = CellRangeAddress.valueOf(printArea);
		else if (cells.getMaxDataRow() < 0 || cells.getMaxDataColumn() < 0)
			area = null;
		else
			area = new CellRangeAddress(0, cells.getMaxDataRow(), 0, cells.getMaxDataColumn());
	}

	public int getPageCount() {
		// Gives at most 1, where Aspose.Cells counts the printed pages.
		return area == null ? 0 : 1;
	}

	/** Width and height of the page in points. */
	public float[] getPageSize(int page) {
		double[] columns = edges(true, 72);
		double[] rows = edges(false, 72);
		return new float[] { (float) columns[columns.length - 1], (float) rows[rows.length - 1] };
	}

	/** Where each column (or row) of the area starts, and the last one ends, at the resolution. */
	private double[] edges(boolean columns, double resolution) {
		int first = columns ? area.getFirstColumn() : area.getFirstRow();
		int last = columns ? area.getLastColumn() : area.getLastRow();
		double[] edges = new double[last - first + 2];
		for (int i = first; i <= last; i++) {
			double size = columns ? sheet.getCells().getColumnWidthInch(i) : sheet.getCells().getRowHeightInch(i);
			edges[i - first + 1] = edges[i - first] + size * resolution;
		}
		return edges;
	}

	/**
	 * Always writes PNG and ignores the page number, where Aspose.Cells writes the given page in
	 * the image type the options name.
	 */
	public void toImage(int page, String fileName) throws Exception {
		float[] size = getPageSize(page);
		BufferedImage image = new BufferedImage(Math.max(1, (int) Math.ceil(size[0] / 72 * options.getHorizontalResolution())),
				Math.max(1, (int) Math.ceil(size[1] / 72 * options.getVerticalResolution())), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		toImage(page, g);
		g.dispose();
		ImageIO.write(image, "png", new File(fileName));
	}

	public void toImage(int page, Graphics2D graphics) {
		if (area == null)
			return;
		double[] xs = edges(true, options.getHorizontalResolution());
		double[] ys = edges(false, options.getVerticalResolution());
		double fontScale = options.getVerticalResolution() / 72.0;
		Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.white);
		g.fillRect(0, 0, (int) Math.ceil(xs[xs.length - 1]), (int) Math.ceil(ys[ys.length - 1]));
		org.apache.poi.ss.usermodel.Workbook workbook = sheet.poi.getWorkbook();
		DataFormatter formatter = new DataFormatter();
		formatter.setUseCachedValuesForFormulaCells(true);
		int firstRow = area.getFirstRow(), firstColumn = area.getFirstColumn();
		for (int r = firstRow; r <= area.getLastRow(); r++) {
			int y = (int) Math.round(ys[r - firstRow]), bottom = (int) Math.round(ys[r - firstRow + 1]);
			if (bottom <= y)
				continue;
			for (int c = firstColumn; c <= area.getLastColumn(); c++) {
				int x = (int) Math.round(xs[c - firstColumn]), right = (int) Math.round(xs[c - firstColumn + 1]);
				if (right <= x)
					continue;
				org.apache.poi.ss.usermodel.Cell cell = sheet.getCells().poiCell(r, c);
				CellStyle style = cell == null ? null : cell.getCellStyle();
				if (style != null && style.getFillPattern() == FillPatternType.SOLID_FOREGROUND) {
					Color fill = colorOf(style.getFillForegroundColorColor());
					if (fill != null) {
						g.setColor(fill);
						g.fillRect(x, y, right - x, bottom - y);
					}
				}
				if (sheet.getPageSetup().isPrintGridlines()) {
					g.setColor(Color.lightGray);
					g.drawRect(x, y, right - x, bottom - y);
				}
				if (style != null) {
					g.setColor(Color.black);
					// Every border style is drawn as a thin black line, where Aspose.Cells draws
					// each border in its own style and colour.
					if (style.getBorderLeft() != BorderStyle.NONE)
						g.drawLine(x, y, x, bottom);
					if (style.getBorderTop() != BorderStyle.NONE)
						g.drawLine(x, y, right, y);
					if (style.getBorderRight() != BorderStyle.NONE)
						g.drawLine(right, y, right, bottom);
					if (style.getBorderBottom() != BorderStyle.NONE)
						g.drawLine(x, bottom, right, bottom);
				}
				if (Cells.valueOf(cell) == null)
					continue;
				String text = formatter.formatCellValue(cell);
				org.apache.poi.ss.usermodel.Font font = workbook.getFontAt(style.getFontIndex());
				g.setFont(new Font(font.getFontName(), (font.getBold() ? Font.BOLD : 0) | (font.getItalic() ? Font.ITALIC : 0), 1)
						.deriveFont((float) (font.getFontHeightInPoints() * fontScale)));
				Color color = font instanceof XSSFFont ? colorOf(((XSSFFont) font).getXSSFColor())
						: font instanceof HSSFFont ? colorOf(((HSSFFont) font).getHSSFColor((HSSFWorkbook) workbook)) : null;
				g.setColor(color == null ? Color.black : color);
				CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
				HorizontalAlignment align = style.getAlignment();
				if (align == HorizontalAlignment.GENERAL)
					align = type == CellType.NUMERIC ? HorizontalAlignment.RIGHT : type == CellType.STRING ? HorizontalAlignment.LEFT : HorizontalAlignment.CENTER;
				// left-aligned text runs on over the empty cells to its right
				int end = right;
				for (int next = c + 1; align == HorizontalAlignment.LEFT && next <= area.getLastColumn()
						&& Cells.valueOf(sheet.getCells().poiCell(r, next)) == null; next++)
					end = (int) Math.round(xs[next - firstColumn + 1]);
				FontMetrics metrics = g.getFontMetrics();
				int width = metrics.stringWidth(text);
				int tx = align == HorizontalAlignment.RIGHT ? right - 2 - width : align == HorizontalAlignment.CENTER ? (x + right - width) / 2 : x + 2;
				Graphics2D clip = (Graphics2D) g.create();
				clip.clipRect(x, y, end - x, bottom - y);
				clip.drawString(text, tx, bottom - metrics.getDescent() - 1);
				clip.dispose();
			}
		}
		g.dispose();
	}

	private static Color colorOf(org.apache.poi.ss.usermodel.Color color) {
		byte[] rgb = null;
		if (color instanceof XSSFColor)
			rgb = ((XSSFColor) color).getRGB();
		else if (color instanceof HSSFColor) {
			short[] triplet = ((HSSFColor) color).getTriplet();
			return new Color(triplet[0], triplet[1], triplet[2]);
		}
		return rgb == null ? null : new Color(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
	}
}
