package com.aspose.cells;

import java.util.ArrayList;

/**
 * Stand-in (see Workbook): the shapes of a sheet.
 */
public class ShapeCollection {
	private final ArrayList shapes = new ArrayList();

	void add(Shape shape) {
		shapes.add(shape);
	}

	public int getCount() {
		return shapes.size();
	}

	public Shape get_2(int index) {
		return (Shape) shapes.get(index);
	}
}
