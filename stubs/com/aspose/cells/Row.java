package com.aspose.cells;

/**
 * Stand-in (see Workbook): a row that the sheet holds.
 */
public class Row {
	private final org.apache.poi.ss.usermodel.Row poi;

	Row(org.apache.poi.ss.usermodel.Row poi) {
		this.poi = poi;
	}

	/** True when no cell of the row holds a value. */
	public boolean isBlank() {
		for (org.apache.poi.ss.usermodel.Cell cell : poi) {
			if (Cells.valueOf(cell) != null)
				return false;
		}
		return true;
	}
}
