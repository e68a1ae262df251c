package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFGraphicFrame;

/**
 * Stand-in (see Workbook): the frame a chart is drawn in.
 */
public class ChartShape extends Shape {
	ChartShape(Worksheet sheet, XSSFGraphicFrame frame) {
		super(sheet, frame.getName(), frame.getAnchor());
	}
}
