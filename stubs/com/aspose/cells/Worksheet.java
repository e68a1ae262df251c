package com.aspose.cells;

import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Stand-in (see Workbook): one sheet, with its cells, print settings, drawn shapes, charts and
 * pivot tables.
 */
public class Worksheet {
	private final Workbook workbook;
	private final int index;
	final Sheet poi;
	private final Cells cells;
	/**
	 * Fresh settings, so a print area or gridline option saved in the file is ignored, unlike
	 * Aspose.Cells.
	 */
	private final PageSetup pageSetup = new PageSetup();

	Worksheet(Workbook workbook, int index) {
		this.workbook = workbook;
		this.index = index;
		this.poi = workbook.poi.getSheetAt(index);
		this.cells = new Cells(this);
	}

	public Cells getCells() {
		return cells;
	}

	public PageSetup getPageSetup() {
		return pageSetup;
	}

	public String getName() {
		return poi.getSheetName();
	}

	public boolean isVisible() {
		return !workbook.poi.isSheetHidden(index) && !workbook.poi.isSheetVeryHidden(index);
	}

	public ShapeCollection getShapes() {
		ShapeCollection shapes = new ShapeCollection();
		Drawing drawing = poi.getDrawingPatriarch();
		if (drawing != null) {
			for (Object shape : drawing)
				shapes.add(new Shape(this, (org.apache.poi.ss.usermodel.Shape) shape));
		}
		return shapes;
	}

	public ChartCollection getCharts() {
		ChartCollection charts = new ChartCollection();
		Drawing drawing = poi.getDrawingPatriarch();
		// Charts of .xls sheets are not listed, unlike Aspose.Cells.
		if (drawing instanceof XSSFDrawing) {
			for (XSSFChart chart : ((XSSFDrawing) drawing).getCharts())
				charts.add(new Chart(new ChartShape(this, chart.getGraphicFrame())));
		}
		return charts;
	}

	public PivotTableCollection getPivotTables() {
		return new PivotTableCollection(poi instanceof XSSFSheet ? ((XSSFSheet) poi).getPivotTables().size() : 0);
	}
}
