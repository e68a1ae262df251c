/*
 * Stands in for shape mapping: createPlaceholderShape ignores its record, type, anchor, property
 * list and format flags, and only builds a BasicShape with its no-argument constructor.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RectangleRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ShapeType;
import com.renririx.ooxml.filters.office2003.word.FormatFlags;
import com.renririx.ooxml.vml.BasicShape;

public class PlaceholderShapeMapper {

	/**
	 * Always returns a new BasicShape with default settings, whatever arguments are passed.
	 */
	public static Object createPlaceholderShape(ShapeRecord sp, ShapeType sti,
			RectangleRecord anchor, ArrayList props, FormatFlags sprm26) {
		// The declared return type is Object, so callers must cast to reach BasicShape members.
		return new BasicShape();
	}
}
