package com.aspose.cells;

import java.util.ArrayList;

/**
 * Stand-in (see Workbook): the sheets of a workbook, in workbook order.
 */
public class WorksheetCollection {
	private final ArrayList sheets = new ArrayList();

	WorksheetCollection(Workbook workbook) {
		for (int i = 0; i < workbook.poi.getNumberOfSheets(); i++)
			sheets.add(new Worksheet(workbook, i));
	}

	public int getCount() {
		return sheets.size();
	}

	public Worksheet get_2(int index) {
		return (Worksheet) sheets.get(index);
	}
}
