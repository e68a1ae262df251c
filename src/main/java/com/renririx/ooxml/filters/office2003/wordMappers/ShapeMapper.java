/*
 * Builds a VML shape for a drawing container and adds it to a text run. Size and place come from
 * the paragraph frame edges when formatting flags are given, otherwise from a rectangle record
 * child; the shape type comes from the path property, and the frame wrap mode and positioning
 * properties are applied last.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RectangleRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.CustomShapeType;
import com.renririx.ooxml.filters.office2003.word.FormatFlags;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.vml.PathShape;
import com.renririx.ooxml.vml.ShapeType;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.wml.TextRun;

public class ShapeMapper {
    public static VmlShape createShape(FormatFlags papx, PropertyListContainer spContainer, WordDocumentReader doc, int part) {
        PathShape pathShape = ShapeGroupMapper.buildShape(spContainer, doc, part);
        if (null != papx) {
            // Edge values are in twips and are divided by 20.0 to give points, keeping the
            // fraction. For example, 1450 gives 72.5.
            pathShape.setWidth((papx.right - papx.left) / 20.0);
            pathShape.setHeight((papx.bottom - papx.top) / 20.0);
            pathShape.setTop(papx.top / 20.0);
            pathShape.setLeft(papx.left / 20.0);
        } else if (spContainer.findChildOfClass(RectangleRecord.class) != null) {
            RectangleRecord rect = (RectangleRecord) spContainer.findChildOfClass(RectangleRecord.class);
            pathShape.setWidth(rect.right - rect.left);
            pathShape.setHeight((double) (rect.bottom - rect.top));
            pathShape.setTop((double) rect.top);
            pathShape.setLeft((double) rect.left);
        }


        // the shape type is built from the shape's path property, if any
        String path = "";
        // Only property 324 triggers a path; the path string is then built from the whole property
        // list, and without that property the type gets an empty path.
        for (int i = 0; i < spContainer.getProperties().size(); i++) {
            OffsetEntry e = (OffsetEntry) spContainer.getProperties().get(i);
            switch (e.propertyId) {
                case 324:
                    path = PathConverter.getPathString(spContainer.getProperties());
                    break;
            }
        }

        ShapeType type = ShapeTypeMapper.buildShapeType(new CustomShapeType(path), doc.getWmlDoc());
        type.apply(pathShape.getTypeAttributes());
        type.apply(pathShape.getTypePath());

        // Coordinate sizes are read from the path shape before the VML shape is built and copied
        // onto it only when both are positive.
        float horizResolution = pathShape.getCoordSizeX();
        float verticalResolution = pathShape.getCoordSizeY();
        VmlShape vmlShape = new VmlShape(type, pathShape, doc.getWmlDoc(), null);
        if (horizResolution > 0 && verticalResolution > 0) {
            vmlShape.getShape().setCoordSizeY(verticalResolution);
            vmlShape.getShape().setCoordSizeX(horizResolution);
        }

        // Without formatting flags no wrap mode is applied, so the shape keeps the position it was
        // built with.
        if (null != papx) {
            int flags = ShapeUtils.wrapMode(papx);
            ShapeUtils.applyFramePosition(vmlShape.getShape(), flags);
        }

        // Runs after the frame position, so any positioning property found here replaces the
        // "text" relative anchors set there; absent properties leave them as they were.
        FramePosition position = ShapeUtils.readShapePosition(spContainer.getProperties());
        ShapeUtils.applyPositioning(vmlShape, position);
        return vmlShape;
    }

    public static void addShape(TextRun run, FormatFlags papxFlags, PropertyListContainer spContainer, ShapeRecord2 spRecord, WordDocumentReader doc, int part) {
        // The built shape is wrapped as content kind 6 and added to the run.
        VmlShape shape = createShape(papxFlags, spContainer, doc, part);

        run.addItem(new ContentItem(6, shape));

    }
}
