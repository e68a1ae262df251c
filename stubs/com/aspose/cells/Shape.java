package com.aspose.cells;

import org.apache.poi.ss.usermodel.ChildAnchor;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;

/**
 * Stand-in (see Workbook): a shape drawn on a sheet, placed by the cells its anchor spans.
 */
public class Shape {
	private final Worksheet sheet;
	private final String name;
	private final ClientAnchor anchor;

	Shape(Worksheet sheet, org.apache.poi.ss.usermodel.Shape shape) {
		this(sheet, shape.getShapeName(), shape.getAnchor());
	}

	Shape(Worksheet sheet, String name, ChildAnchor anchor) {
		this.sheet = sheet;
		this.name = name;
		this.anchor = anchor instanceof ClientAnchor ? (ClientAnchor) anchor : null;
	}

	public String getName() {
		return name;
	}

	public int getLowerRightColumn() {
		return anchor == null ? 0 : anchor.getCol2();
	}

	public int getLowerRightRow() {
		return anchor == null ? 0 : anchor.getRow2();
	}

	public double getWidthInch() {
		if (anchor == null)
			return 0;
		double width = 0;
		for (int c = anchor.getCol1(); c < anchor.getCol2(); c++)
			width += sheet.getCells().getColumnWidthInch(c);
		if (anchor instanceof XSSFClientAnchor)
			width += (anchor.getDx2() - anchor.getDx1()) / (double) Units.EMU_PER_INCH;
		return width;
	}

	public double getHeightInch() {
		if (anchor == null)
			return 0;
		double height = 0;
		for (int r = anchor.getRow1(); r < anchor.getRow2(); r++)
			height += sheet.getCells().getRowHeightInch(r);
		if (anchor instanceof XSSFClientAnchor)
			height += (anchor.getDy2() - anchor.getDy1()) / (double) Units.EMU_PER_INCH;
		return height;
	}

	/** Moves the shape to x pixels from the left of column A, keeping the columns it spans. */
	public void setX(int x) {
		if (anchor == null)
			return;
		anchor.setCol2(anchor.getCol2() - anchor.getCol1());
		anchor.setCol1(0);
		anchor.setDx1(anchor instanceof XSSFClientAnchor ? x * Units.EMU_PER_PIXEL : x);
	}

	/** Moves the shape to y pixels from the top of row 1, keeping the rows it spans. */
	public void setY(int y) {
		if (anchor == null)
			return;
		anchor.setRow2(anchor.getRow2() - anchor.getRow1());
		anchor.setRow1(0);
		anchor.setDy1(anchor instanceof XSSFClientAnchor ? y * Units.EMU_PER_PIXEL : y);
	}
}
