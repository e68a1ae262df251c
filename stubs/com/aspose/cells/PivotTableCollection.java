package com.aspose.cells;

/**
 * Stand-in (see Workbook): the pivot tables of a sheet, of which only the number is used.
 */
public class PivotTableCollection {
	private final int count;

	PivotTableCollection(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
