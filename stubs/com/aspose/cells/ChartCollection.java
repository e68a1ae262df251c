package com.aspose.cells;

import java.util.ArrayList;

/**
 * Stand-in (see Workbook): the charts of a sheet.
 */
public class ChartCollection {
	private final ArrayList charts = new ArrayList();

	void add(Chart chart) {
		charts.add(chart);
	}

	public int getCount() {
		return charts.size();
	}

	public Chart get_2(int index) {
		return (Chart) charts.get(index);
	}
}
