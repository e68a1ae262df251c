package com.aspose.cells;

/**
 * Stand-in (see Workbook): a chart of a sheet.
 */
public class Chart {
	private final ChartShape frame;

	Chart(ChartShape frame) {
		this.frame = frame;
	}

	public ChartShape getChartObject() {
		return frame;
	}
}
