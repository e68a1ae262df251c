package com.aspose.cells;

/**
 * Stand-in (see Workbook): the print settings SheetRender uses, the printed range (e.g. "A1:D20")
 * and whether gridlines are drawn.
 */
public class PageSetup {
	private String printArea = null;
	private boolean printGridlines = false;

	public String getPrintArea() {
		return printArea;
	}

	public void setPrintArea(String printArea) {
		this.printArea = printArea;
	}

	boolean isPrintGridlines() {
		return printGridlines;
	}

	public void setPrintGridlines(boolean printGridlines) {
		this.printGridlines = printGridlines;
	}
}
