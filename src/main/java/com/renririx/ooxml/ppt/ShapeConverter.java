/*
 * Recursively turns an indexed shape container into a VmlShape group holding converted children.
 * The first child must be a property list that carries the group's own properties. Its client
 * anchor bounds become the group's coordinate space. Its anchor, scaled from master units, or else
 * its rectangle record gives the group's position and size. Each later child is then either a
 * property list that becomes a single shape with any laid-out text, or a nested container that is
 * converted by a recursive call.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.AnchorRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlobContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientAnchorRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.IndexedShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyTable;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RectangleRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.vml.GroupShape;
import com.renririx.ooxml.vml.VmlShape;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ShapeConverter {

	public static VmlShape convert(IndexedShapeContainer ps, PresentationContext context) {
		ArrayList children = new ArrayList();
		// Index 0 is cast directly, so the container's first child has to be a
		// PropertyListContainer.
		PropertyListContainer plc = (PropertyListContainer) ((RecordContainer) ps).children.get(0);
		PropertyTable pt = (PropertyTable) plc.findChildOfClass(PropertyTable.class);
		ShapeProperties shapeProperties;
		if (pt == null) {
			shapeProperties = new ShapeProperties();
		} else {
			shapeProperties = new ShapeProperties(pt, context);
		}

		AnchorRecord anchor = (AnchorRecord) plc.findChildOfClass(AnchorRecord.class);
		GroupShape gshape = new GroupShape();

		ClientAnchorRecord car = (ClientAnchorRecord) plc.findChildOfClass(ClientAnchorRecord.class);
		// The client anchor must be present. Its bounds become the child coordinate origin and
		// size that the child rectangles below are measured in.
		java.awt.Rectangle r = car.bounds;
		gshape.setCoordOriginX(r.x);
		gshape.setCoordOriginY(r.y);
		gshape.setCoordSizeX(r.width);
		gshape.setCoordSizeY(r.height);

		java.awt.geom.Rectangle2D.Float rectangle = null;
		if (null == anchor) {
			// With no anchor, the rectangle record is used as is, without conversion to points.
			RectangleRecord rectRec = (RectangleRecord) ((PropertyListContainer) ps.findChildOfClass(PropertyListContainer.class)).findChildOfClass(RectangleRecord.class);
			rectangle = new java.awt.geom.Rectangle2D.Float(rectRec.getLeft(), rectRec.getTop(), rectRec.getRight() - rectRec.getLeft(), rectRec.getBottom() - rectRec.getTop());
		} else {
			// Scale the anchor values down by 8 (72 / 576).
			rectangle = new java.awt.geom.Rectangle2D.Float(anchor.getLeft() * 72 / 576, anchor.getTop() * 72 / 576, (anchor.getRight() - anchor.getLeft()) * 72 / 576, (anchor.getBottom() - anchor.getTop()) * 72 / 576);
		}

		// For example, an anchor from 576 to 1728 horizontally gives a left of 72 and a width of
		// 144 points.
		gshape.setLeft(rectangle.getX());
		gshape.setTop(rectangle.getY());
		gshape.setWidth(rectangle.getWidth());
		gshape.setHeight(rectangle.getHeight());

		// Normalises the angle into the range 0 to 360. For example, -90 becomes 270, and 720
		// becomes 360 rather than 0.
		float rotation = shapeProperties.getRotation();
		while (rotation < 0) {
			rotation += 360;
		}
		while (rotation > 360) {
			rotation -= 360;
		}
		// Near 90 or 270 degrees the width and height are swapped, so a 100 by 50 box rotated 90
		// degrees is stored as 50 by 100.
		if ((45 <= rotation && rotation < 135) || (225 <= rotation && rotation < 315)) {
			float temp = gshape.getHeight();
			gshape.setHeight((double) gshape.getWidth());
			gshape.setWidth(temp);
		}
		gshape.setRotation((double) rotation);
		gshape.setStroke(shapeProperties.getFill());
		gshape.setFill(shapeProperties.getTextFrame());

		// A negative stroke weight is clamped to 0.
		if (gshape.getStroke().getWeight() < 0) {
			gshape.getStroke().setWeight(0);
		}

		// The loop starts at 1 because index 0 holds the group's own properties, which were read
		// above.
		for (int childCounter = 1; childCounter < ((RecordContainer) ps).children.size(); childCounter++) {
			if (((RecordContainer) ps).children.get(childCounter) instanceof PropertyListContainer) {
				PropertyListContainer plc2 = (PropertyListContainer) ((RecordContainer) ps).children.get(childCounter);
				RectangleRecord rectRec = (RectangleRecord) plc2.findChildOfClass(RectangleRecord.class);
				shapeProperties = new ShapeProperties((PropertyTable) plc2.findChildOfClass(PropertyTable.class), context);
				ShapeRecord sr = (ShapeRecord) plc2.findChildOfClass(ShapeRecord.class);
				// Child rectangles stay in the group's coordinate units and are not converted to
				// points.
				Rectangle2D.Float rect2d = new java.awt.geom.Rectangle2D.Float(rectRec.getLeft(), rectRec.getTop(), rectRec.getRight() - rectRec.getLeft(), rectRec.getBottom() - rectRec.getTop());
				// A property list with no shape record or shape type yields no child at all, and
				// any text it holds is skipped too.
				if (sr != null && sr.shapeType != null) {
					String anchorString = "top";
					// Anchor values outside 0 to 5 keep the default "top".
					int value = shapeProperties.getAnchor();
					switch (value) {
					// Both values of each pair map to the same anchor.
						case 0:
						case 3:
							anchorString = "top";
							break;
						case 1:
						case 4:
							anchorString = "center";
							break;
						case 2:
						case 5:
							anchorString = "bottom";
							break;
					}
					boolean flowItems = false;
					if (shapeProperties.getWrapType() == 0) {
						// A wrap type of 0 lays the text out as flow items
						flowItems = true;
					}
					VmlShape vmlShape = ShapeFactory.createShape(sr.shapeType.typeId, rect2d, shapeProperties, sr.flipHorizontal, sr.flipVertical, false, anchorString, flowItems, context);
					BlobContainer bc = (BlobContainer) plc2.findChildOfClass(BlobContainer.class);
					if (bc != null) {
						TextShape textShape = new TextShape(bc, context);
						ArrayList items = textShape.buildLayout();
						// An empty or null layout leaves the shape's flow items unset.
						if ((items != null) && (items.size() > 0)) {
							ArrayList blkItems = convertList(items);
							vmlShape.setFlowItems(blkItems);
						}
					}
					children.add(vmlShape);
				}
			} else if (((RecordContainer) ps).children.get(childCounter) instanceof IndexedShapeContainer) {
				// A nested group is converted by the same method and added as one child.
				children.add(ShapeConverter.convert((IndexedShapeContainer) ((RecordContainer) ps).children.get(childCounter), context));
			}
		}

		return new VmlShape(gshape, children);
	}

	/**
	 * Wraps each layout item in a BlockContent of kind 1, keeping the original order.
	 */
	private static ArrayList convertList(java.util.ArrayList list) {
		ArrayList converted = new ArrayList();
		for (int m = 0; m < list.size(); m++) {
			converted.add(new BlockContent(1, list.get(m)));
		}
		return converted;
	}
}
