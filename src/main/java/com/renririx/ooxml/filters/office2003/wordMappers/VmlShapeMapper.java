package com.renririx.ooxml.filters.office2003.wordMappers;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RectangleRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.PictureShapeType;
import com.renririx.ooxml.filters.office2003.word.FormatFlags;
import com.renririx.ooxml.vml.RoundRectShape;

/**
 * Maps a rounded rectangle of a Word binary drawing to a VML roundrect. The corner comes from the
 * shape's first adjust value (property 327), a fraction of 21600, else the preset's default.
 */
public class VmlShapeMapper {

	static Object createShape(ShapeRecord shapeRecord, PictureShapeType shapeType, RectangleRecord anchor,
			ArrayList props, FormatFlags sprm26) {
		double adjust = Double.parseDouble(shapeType.adjustDefaults);
		if (props != null) {
			for (int i = 0; i < props.size(); i++) {
				OffsetEntry entry = (OffsetEntry) props.get(i);
				if (entry.propertyId == 327)
					adjust = entry.value;
			}
		}
		RoundRectShape shape = new RoundRectShape(adjust / 10800.0);
		if (shapeRecord != null) {
			String flip = (shapeRecord.flipVertical ? "y" : "") + (shapeRecord.flipHorizontal ? "x" : "");
			shape.setFlip(flip);
		}
		return shape;
	}
}
