package com.aspose.cells;

/**
 * Stand-in (see Workbook): the output options of SheetRender; the resolutions are in dots per
 * inch. Pages are always one per sheet (the print area on one page), as the renderer asks.
 */
public class ImageOrPrintOptions {
	private boolean onePagePerSheet = true;
	private int horizontalResolution = 96;
	private int verticalResolution = 96;

	public void setOnePagePerSheet(boolean onePagePerSheet) {
		this.onePagePerSheet = onePagePerSheet;
	}

	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public void setHorizontalResolution(int resolution) {
		this.horizontalResolution = resolution;
	}

	public int getVerticalResolution() {
		return verticalResolution;
	}

	public void setVerticalResolution(int resolution) {
		this.verticalResolution = resolution;
	}
}
