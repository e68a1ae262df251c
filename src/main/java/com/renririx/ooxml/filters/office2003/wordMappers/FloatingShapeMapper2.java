/*
 * Builds an anchored picture for a floating shape and appends it to the given run. The shape's
 * property list supplies the picture, taken from the drawing's group container by a one-based
 * index, and flags the table-cell layout case. The position record sprm26 supplies the size, the
 * offsets and the relative-from values. A drawing is added only when a picture was found; the run
 * is returned either way, unchanged when there is no picture.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import java.util.ArrayList;

import com.renririx.ooxml.common.DrawingImage;
import com.renririx.ooxml.dml.BlipFill;
import com.renririx.ooxml.dml.DrawingElement;
import com.renririx.ooxml.dml.DrawingInfo;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyTable;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.ooxml.filters.office2003.common.ShapeAttributeUtil;
import com.renririx.ooxml.filters.office2003.common.FillRect;
import com.renririx.ooxml.filters.office2003.common.ShapeTransformReader;
import com.renririx.ooxml.filters.office2003.word.BitFlags32;
import com.renririx.ooxml.filters.office2003.word.FormatFlags;
import com.renririx.ooxml.filters.office2003.word.SprmContainer;
import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.wml.TextRun;

public class FloatingShapeMapper2 {

	static TextRun buildFloatingShape(WordDocumentReader reader,
			ToggleFlagRecord tfl, TextRun run, int localOffset,
			FormatFlags sprm26, PropertyListContainer shapePropsContainer,
			int shapeOfSet) {

		int wrapMode = ShapeUtils.wrapMode(sprm26);
		BlipStoreEntry blip = null;
		DrawingImage image = null;
		boolean layoutInTableCell = false;
		if (shapePropsContainer.findChildOfClass(PropertyTable.class) != null) {
			if (ShapeAttributeUtil
					.getPropertyValue(
							959,
							(PropertyTable) shapePropsContainer
									.findChildOfClass(PropertyTable.class)) != -1) {
				BitFlags32 fFlags = new BitFlags32(
						ShapeAttributeUtil
								.getPropertyValue(
										959,
										(PropertyTable) shapePropsContainer
												.findChildOfClass(PropertyTable.class)));
				if (fFlags.flagBit6 && fFlags.flagBit22) {
				}
			}
		}

		ArrayList props = shapePropsContainer.getProperties();

		// Property 0x0104 picks the picture, and 0x0108 or 0x0109 marks the shape as laid out in a
		// table cell. If several entries carry 0x0104, the last one wins.
		for (int i = 0; i < props.size(); i++) {
			OffsetEntry entry = (OffsetEntry) props.get(i);
			switch (entry.propertyId) {
			case 0x0104:
				GroupShapeContainer gcontainer = (GroupShapeContainer) reader.documentProperties.drawing
						.findChildOfClass(GroupShapeContainer.class);
				if (gcontainer != null) {
					RecordContainer parent = gcontainer;
					// the offset is one-based
					int l = (int) entry.value - 1;
					blip = (BlipStoreEntry) parent.children.get(l);
				}
				break;
			case 0x0108:
			case 0x0109:
				layoutInTableCell = true;
				break;
			}
		}
		ArrayList sprms = ((SprmContainer) tfl).sprms;

		String horRel = "";
		String verRel = "";
		// Levels 0 and 2 both map to column. A value outside 0 to 3 leaves the horizontal relation
		// empty.
		switch (sprm26.level) {
		case 0:
			horRel = "column";
			break;
		case 1:
			horRel = "page";
			break;
		case 2:
			horRel = "column";
			break;
		case 3:
			horRel = "character";
			break;
		}
		// Justification values 0 to 3 map to margin, page, paragraph and character. Any other
		// value leaves the vertical relation empty.
		switch (sprm26.justification) {

		case 0:
			verRel = "margin";
			break;
		case 1:
			verRel = "page";
			break;
		case 2:
			verRel = "paragraph";
			break;
		case 3:
			verRel = "character";
			break;
		}
		if (blip != null)
			image = new DrawingImage(blip, reader, null, null, 1000, 1000);

		if (image != null) {
			DrawingInfo drawingInfo = new DrawingInfo();
			drawingInfo.setBehindDoc(0);
			// Extents and offsets are divided by 20 in integer arithmetic before the float cast,
			// so a width of 2890 gives 144, not 144.5.
			drawingInfo
					.setExtentWidth((float) ((sprm26.right - sprm26.left) / 20));
			drawingInfo.setExtentHeight((float) ((sprm26.bottom - sprm26.top) / 20));
			// Both alignments start as none so that the later center test always compares non-null
			// strings. Values read from the property list replace them further down.
			drawingInfo.setHorizontalAlign("none");
			drawingInfo.setVerticalAlign("none");
			drawingInfo.setHorizontalRelativeFrom(horRel);
			drawingInfo.setVerticalRelativeFrom(verRel);

			drawingInfo.setHorizontalOffset(sprm26.left / 20);
			drawingInfo.setVerticalOffset((sprm26.top / 20));

			BlipFill blipFill = new BlipFill();
			blipFill.setImage(image);
			drawingInfo.setBlipFill(blipFill);

			// The source rectangle crop comes from the shape transform read off the same property
			// table.
			if (shapePropsContainer.findChildOfClass(PropertyTable.class) != null
					&& drawingInfo.getBlipFill() != null) {
				FillRect shapeTransform = ShapeTransformReader
						.readTransform((PropertyTable) shapePropsContainer
								.findChildOfClass(PropertyTable.class));
				if (null != drawingInfo && null != drawingInfo.getBlipFill()
						&& null != shapeTransform) {
					drawingInfo.getBlipFill().setSourceRect(
							shapeTransform.getSourceRect());
				}
			}

			ShapeUtils.applyLineCap(drawingInfo, wrapMode);

			// Simple position mode is set to 0 with its point at 0,0, so placement rests on the
			// offsets and relative-from values set above.
			drawingInfo.setSimplePosMode(0);
			drawingInfo.setSimplePosY(0f);
			drawingInfo.setSimplePosX(0f);
			drawingInfo.setContentKind(1);

			String horizontalAlign2 = ShapeUtils.readHorizontalAlign(props);
			if (horizontalAlign2 != null)
				drawingInfo.setHorizontalAlign(horizontalAlign2);

			if (ShapeUtils.readVerticalAlign(props) != null)
				drawingInfo.setVerticalAlign(ShapeUtils.readVerticalAlign(props));

			DrawingElement element = new DrawingElement();
			element.setType(2);
			element.setDrawing(drawingInfo);

			// This applies only for a text length of 2 or 3. A table-cell picture is scaled to 80,
			// and a picture centred on both axes is positioned relative to the page on both axes.
			if (reader.textLength == 2
					|| reader.textLength == 3) {

				if (layoutInTableCell) {
					drawingInfo.getPictureData().setScale(
							80);
				}
				if (drawingInfo.getHorizontalAlign().equals("center")
						&& drawingInfo.getVerticalAlign().equals("center")) {
					drawingInfo.setHorizontalRelativeFrom("page");
					drawingInfo.setVerticalRelativeFrom("page");
				}
			}

			// The drawing element of type 2 is added to the run as a kind-7 item.
			run.addItem(new ContentItem(7, element));
		}

		return run;
	}

}
