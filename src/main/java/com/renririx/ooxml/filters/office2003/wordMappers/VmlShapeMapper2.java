/*
 * Builds a VML line shape from a drawing anchor rectangle, or from the position record sprm26 when
 * there is no anchor, and then adds flip and position-alt settings.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RectangleRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ShapeType;
import com.renririx.ooxml.filters.office2003.word.FormatFlags;
import com.renririx.ooxml.vml.LineShape;

public class VmlShapeMapper2 {

	static Object buildVmlShape(
			ShapeRecord shapeRecord, ShapeType shapeType,
			RectangleRecord anchor, ArrayList props, FormatFlags sprm26) {
		LineShape vmlLine = new LineShape();
				// Without an anchor, sprm26 values are divided by 20 and given a pt suffix, so
				// left 1440 and top 720 make the start '72pt,36pt'.
				if (anchor == null) {
					vmlLine.setFromX(sprm26.left / 20);
					vmlLine.setFromY(sprm26.top / 20);
					vmlLine.setFrom(sprm26.left / 20 + "pt"
							+ "," + sprm26.top
							/ 20 + "pt");
	
					vmlLine.setToX(sprm26.right / 20);
					vmlLine.setToY(sprm26.bottom / 20);
					vmlLine.setTo(sprm26.right / 20 + "pt"
							+ "," + sprm26.bottom
							/ 20 + "pt");
	
				} else {
					// Anchor values are used as they stand, with no unit.
					vmlLine.setFromX(anchor.getLeft());
					vmlLine.setFromY(anchor.getTop());
					vmlLine.setFrom(anchor.getLeft() + "," + anchor.getTop());
	
					vmlLine.setToX(anchor.getRight());
					vmlLine.setToY(anchor.getBottom());
					vmlLine.setTo(anchor.getRight() + "," + anchor.getBottom());
	
				}
	
				if (shapeRecord != null) {
					// Flips build up as y then x, so both flips together give yx.
					if (shapeRecord.flipVertical)
						vmlLine.setFlip("y");
					if (shapeRecord.flipHorizontal)
						vmlLine.setFlip(vmlLine.getFlip() + "x");
				}
	
				if (props != null) {
					// Only the position fields that are present are copied, and the others on the
					// line shape are left untouched.
					FramePosition position = ShapeUtils.readShapePosition(props);
					if (null != position.horizontalType)
						vmlLine.setPositionHorizontalAlt(position.horizontalType);
					if (null != position.horizontalValue)
						vmlLine.setPositionHorizontalRelativeAlt(position.horizontalValue);
					if (null != position.verticalType)
						vmlLine.setPositionVerticalAlt(position.verticalType);
					if (null != position.verticalValue)
						vmlLine.setPositionVerticalRelativeAlt(position.verticalValue);
				}
				return vmlLine;
	}

}
