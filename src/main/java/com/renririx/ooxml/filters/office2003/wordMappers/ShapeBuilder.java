/*
 * Converts a drawing container into VML shapes and adds them to text runs. buildShape takes one of
 * two paths. The first is an image-filled textbox for type id 75. Otherwise it picks a shape type,
 * sizes a path shape from either the container's rectangle record or the format flags divided by
 * 20, and wraps it in a VmlShape. For WordArt it also writes a doc-grid style into each pending
 * section. It then applies frame, position, alignment, floating and z-index settings.
 * buildGroupShape and buildChildShapes call each other to build nested groups and their members.
 * addShape and addGroupShape wrap the result in a content item of kind 6 and append it to a run.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.IndexedShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RectangleRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ImageShapeType;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.TextBoxShapeType;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.PictureShapeType;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.RectangleShapeType;
import com.renririx.ooxml.filters.office2003.common.LineShapeType;
import com.renririx.ooxml.filters.office2003.common.WordArtShapeType;
import com.renririx.ooxml.filters.office2003.common.WordArtShape;
import com.renririx.ooxml.filters.office2003.word.FormatFlags;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.vml.GroupShape;
import com.renririx.ooxml.vml.VmlShape2;
import com.renririx.ooxml.vml.PathShape;
import com.renririx.ooxml.vml.ShapeType;
import com.renririx.ooxml.wml.SectionProperties;
import com.renririx.ooxml.wml.ShapeStyle;
import com.renririx.ooxml.wml.TextRun;

import java.util.ArrayList;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public class ShapeBuilder {
    
    /**
     * A null formatFlags means the size comes from the container's RectangleRecord; otherwise it
     * comes from the flags. The index is passed to ShapeGroupMapper and to the textbox factory.
     */
    static VmlShape buildShape(FormatFlags formatFlags, PropertyListContainer container,
                                       WordDocumentReader reader, int index) {
        // The child is looked up by the ShapeRecord class and then held as a ShapeRecord2, so
        // later reads cast it back to ShapeRecord.
        ShapeRecord2 shapeRecord = (ShapeRecord2) container.findChildOfClass(ShapeRecord.class);
        
        if ((shapeRecord != null) && (((ShapeRecord) shapeRecord).shapeType != null)) {
            // The early return happens only when the factory finds an image property and returns a
            // shape. A null result falls through to the generic path below.
            if (((ShapeRecord) shapeRecord).shapeType.typeId == 75) {
                VmlShape s = ShapeFactory.buildTextboxShape(container, reader, index);
                if (null != s) {
                    return s; 
                }
            }
        }
                
        
        ShapeType shapeType = null;
        // Codes 34 and 38 get fixed local shape types. Every other code maps the record's own
        // shapeType through ShapeTypeMapper against the document.
        switch ((int) ((ShapeRecord) shapeRecord).getShapeTypeCode()) {
        case 34:
            shapeType = new LineShapeType();
            break;         
        case 38:
            shapeType = new WordArtShapeType();
            break;            
        default:
            shapeType = ShapeTypeMapper.buildShapeType(((ShapeRecord) shapeRecord).shapeType, reader.getWmlDoc());
            break;
        }        
                      
        // The coordinate space is 21600 by 21600, the same value ShapeFactory uses.
        shapeType.setCoordSizeX(21600f);
        shapeType.setCoordSizeY(21600f);
        
        PathShape shape = ShapeGroupMapper.buildShape(container, reader, index);      
   
        
        // default adjust value for these shape types
        switch ((int) ((ShapeRecord) shapeRecord).getShapeTypeCode()) {
        case 34:
        case 38:
            // 10800 is half of the 21600 coordinate size set above.
            shape.setAdj("10800");
            break;            
        }                
                
        if (formatFlags == null) {
            RectangleRecord rectRecord = (RectangleRecord) container.findChildOfClass(RectangleRecord.class);
            // Rectangle values are used unscaled. For example, left 100 and right 400 give width
            // 300 and left 100.
            shape.setWidth((rectRecord.right - rectRecord.left));
            shape.setHeight(rectRecord.bottom - rectRecord.top);
            shape.setTop(rectRecord.top);
            shape.setLeft(rectRecord.left);
        } else {           
            // Flag values are divided by 20 with integer division. For example, left 1440, right
            // 4320 and top 0 give width 144, left 72 and top 0, and a span of 30 gives 1.
            shape.setWidth((formatFlags.right - formatFlags.left)/20);
            shape.setHeight((formatFlags.bottom - formatFlags.top)/20);
            shape.setTop(formatFlags.top/20);
            shape.setLeft(formatFlags.left/20);
        }        
        // The shape type is handed the path shape's stroke and fill, so it must run after the path
        // shape is built.
        shapeType.setStroke(shape.getStroke());  
        shapeType.setFill(shape.getFill());
        
        Object fillShape = null;
                        
        // Non-null only for type ids 2, 3 and 20. It goes to the VmlShape constructor and later
        // gets the frame position too.
        fillShape = buildShapeObject(formatFlags, container, shapeRecord);
        
        VmlShape generatedShape = null;
        if (container != null) {
            if (WordArtShape.isWordArt(container)) {
                WordArtShape s = new WordArtShape(container);            
                
                // WordArt ignores the shape type chosen above and uses a mapped rectangle type
                // instead.
                generatedShape = new VmlShape(ShapeTypeMapper.buildShapeType(new RectangleShapeType(), reader.getWmlDoc()), shape, reader.getWmlDoc(), fillShape);
                s.applyWatermarkLayout(generatedShape, reader.getWmlDoc().getOwner(), s.isWatermark());
                if (s.isWatermark()) {
                    generatedShape.getShape().getStroke().getStrokeColor();
                    
                    // attach the watermark to every pending section
                    for (int i = 0; i < reader.pendingItems.size(); i++) {
                        // Every pending item is cast to SectionProperties, so the list must hold
                        // only those. Any other type throws ClassCastException.
                        SectionProperties props = (SectionProperties) reader.pendingItems.get(i);
                        // Each section gets a new ShapeStyle, which replaces any doc grid it
                        // already had.
                        props.setDocGrid(new ShapeStyle());
                        
                        ShapeStyle docGridStyles = props.getDocGrid();
                        docGridStyles.setSpacing(s.getSpacing());
                        // The WordArt font family is stored in the stroke-color slot, and the text
                        // becomes the caption.
                        docGridStyles.setStrokeColor(s.getFontFamily());
                        docGridStyles.setCaption(s.getText());
                        
                        // Each section's style refers to the same generated shape, and its width
                        // is copied from that shape.
                        docGridStyles.setFillStyle(generatedShape);                        
                        docGridStyles.setWidth(generatedShape.getShape().getWidth());
                    }                    
                }                                                    
            } else {
                generatedShape = new VmlShape(shapeType, shape, reader.getWmlDoc(), fillShape);
            }        
        }
        
        generatedShape.setDocumentContext(reader.getWmlDoc());
        
        // apply frame props
        if (formatFlags != null) {
            // One wrap mode from the flags is applied to the outer shape and, cast to VmlShape2,
            // to the fill shape as well.
            int wrapType = ShapeUtils.wrapMode(formatFlags);
            
            ShapeUtils.applyFramePosition(generatedShape.getShape(), wrapType);     
            if (fillShape != null) {
                ShapeUtils.applyFramePosition((VmlShape2) fillShape, wrapType);
            }
        }
        
        // apply shape positioning; uses property container        
        ShapeUtils.applyPositioning(generatedShape, ShapeUtils.readShapePosition(container.getProperties()));
        
        String alignH = ShapeUtils.readHorizontalAlign(container.getProperties());
        // The horizontal and vertical alignments override positioning only when the properties
        // contain them.
        if (null != alignH)  {
            generatedShape.getShape().setPositionHorizontal(alignH);                                    
        }        
        
        String alignV = ShapeUtils.readVerticalAlign(container.getProperties());
        if (null != alignV)  {
            generatedShape.getShape().setPositionVertical(alignV);                                    
        }
        
        // Floating settings are applied after positioning and alignment.
        FloatingShapeMapper.applyShape(container, reader, generatedShape);        
        
        // The z-index comes from the container's index.
        generatedShape.getShape().setZIndex(container.index);        
        // Runs last, so defaults fill only the relative anchors that the earlier mappers left
        // null.
        setDefaultPositioning(generatedShape.getShape());        
        
        return generatedShape;
    }

    /**
     * Sets the horizontal anchor to "margin" through the Alt setter and the vertical anchor to
     * "absolute". Values that are already set are kept.
     */
    private static void setDefaultPositioning(VmlShape2 shape) {
        if (null == shape.getPositionHorizontalRelative()) {
            shape.setPositionHorizontalRelativeAlt("margin");                    
        }   
        
        if (null == shape.getPositionVerticalRelative()) {
            shape.setPositionVerticalRelative("absolute");                  
        }   
        
    }
    
    /**
     * Builds the shape, sets its document context again and appends it to the run as content kind
     * 6. A null shape adds nothing.
     */
    static void addShape(TextRun addTo, FormatFlags formatFlags, PropertyListContainer container,
                            WordDocumentReader reader, int index) {
        VmlShape s = buildShape(formatFlags, container, reader, index);
        
        if (null != s) {
            s.setDocumentContext(reader.getWmlDoc());
            addTo.addItem(new com.renririx.ooxml.flowmodel.ContentItem(6, s));                                
        }
    }
    
    /**
     * Returns null unless the record is a ShapeRecord whose shapeType has typeId 2, 3 or 20. Each
     * case casts shapeType to the class its mapper expects and passes along the rectangle record,
     * the properties and the flags. A mismatched class throws ClassCastException.
     */
    private static Object buildShapeObject(FormatFlags formatFlags, PropertyListContainer container, ShapeRecord2 shapeRecord) {
        if (!(shapeRecord instanceof ShapeRecord)) {
            return null;
        }
        
        ShapeRecord sRecord = (ShapeRecord) shapeRecord;
        Object result = null;

        if (sRecord.shapeType != null) {
            switch (sRecord.shapeType.typeId) {
                case 2:
                    result = VmlShapeMapper.createShape(sRecord, (PictureShapeType) 
                        ((ShapeRecord) shapeRecord).shapeType, 
                        (RectangleRecord) container.findChildOfClass(RectangleRecord.class),
                         container.getProperties(),
                         formatFlags);
                    break;
                case 3:
                    result = PlaceholderShapeMapper.createPlaceholderShape(sRecord, (ImageShapeType) 
                        ((ShapeRecord) shapeRecord).shapeType, 
                        (RectangleRecord) container.findChildOfClass(RectangleRecord.class),
                         container.getProperties(),
                         formatFlags);
                    break;
                case 20:
                    result = VmlShapeMapper2.buildVmlShape(sRecord, (TextBoxShapeType) 
                        ((ShapeRecord) shapeRecord).shapeType, 
                        (RectangleRecord) container.findChildOfClass(RectangleRecord.class),
                         container.getProperties(),
                         formatFlags);
                    break;      
            }
        }
                
        return result;                
    }
    
    
    /**
     * Members are built from the container's parent, which holds the group's children. Each child
     * is built with null flags and so takes its size from its own rectangle record.
     */
    static VmlShape buildGroupShape(FormatFlags formatFlags, PropertyListContainer container,
                            WordDocumentReader reader, int index) {
                                                            
        GroupShape vmlGroup = ShapeGroupMapper.buildGroup(container);                
        ArrayList vmlMembers = buildChildShapes(container.getParent(), formatFlags, reader, index);
                                
        VmlShape vmlShape = new VmlShape(vmlGroup, vmlMembers);
        
        if (formatFlags == null) {
            RectangleRecord r = (RectangleRecord) container.findChildOfClass(RectangleRecord.class);
            // Without flags the group uses its rectangle record unscaled, the same way buildShape
            // does.
            vmlShape.getShape().setLeft(r.left);
            vmlShape.getShape().setTop(r.top);
            vmlShape.getShape().setWidth(r.right - r.left);
            vmlShape.getShape().setHeight(r.bottom - r.top);
        } else {                        
            // apply frame props                                    
            int wrapType = ShapeUtils.wrapMode(formatFlags);
            
            ShapeUtils.applyFramePosition(vmlShape.getShape(), wrapType);
            
            // With flags the offset goes into the margins and left/top are set to 0. For example,
            // flags left 2000 and top 400 give marginLeft 100 and marginTop 20.
            vmlShape.getShape().setMarginLeft(formatFlags.left/20);
            vmlShape.getShape().setMarginTop(formatFlags.top/20);                        
            
            vmlShape.getShape().setLeft(0);
            vmlShape.getShape().setTop(0);                        
            vmlShape.getShape().setWidth((formatFlags.right - formatFlags.left)/20);
            
            vmlShape.getShape().setHeight((formatFlags.bottom - formatFlags.top)/20);
        }
        
        setDefaultPositioning(vmlShape.getShape());
        return vmlShape;
    }
    
    
    static void addGroupShape(TextRun addTo, FormatFlags formatFlags, PropertyListContainer container, 
                             ShapeRecord2 shapeRecord, WordDocumentReader reader, int index) {                
        
        // This path shape is built only so its flip value can be copied onto the group.
        PathShape shape = ShapeGroupMapper.buildShape(container, reader, index);
        VmlShape group = buildGroupShape(formatFlags, container, reader, index);
        
        group.getShape().setFlip(shape.getFlip());
        group.setDocumentContext(reader.getWmlDoc());
        addTo.addItem(new com.renririx.ooxml.flowmodel.ContentItem(6, group)); 
    }
    
    
    /**
     * Returns an empty list when the record is not an IndexedShapeContainer. Child types other
     * than the two handled below are skipped.
     */
    public static ArrayList buildChildShapes(ShapeRecord2 shapeRecord, FormatFlags formatFlags, WordDocumentReader reader, int index) {
        
        ArrayList shapes = new ArrayList();
        
        if (shapeRecord instanceof IndexedShapeContainer)  {
            IndexedShapeContainer container = (IndexedShapeContainer) shapeRecord;
        
            ArrayList children = ((RecordContainer) container).children;

            for (int i = 0; i < children.size(); i++) {            

                if (children.get(i) instanceof IndexedShapeContainer)  {
                    // A nested indexed container becomes a group built from its
                    // PropertyListContainer child, which leads back into buildChildShapes.
                    shapes.add(buildGroupShape(null, 
                                               (PropertyListContainer) ((IndexedShapeContainer) children.get(i)).findChildOfClass(PropertyListContainer.class), reader, index));
                    
                } else if ((children.get(i) instanceof PropertyListContainer) && 
                           (((PropertyListContainer) children.get(i)).findChildOfClass(ShapeRecord.class) != null)) {                                    

                    ShapeRecord sRecord = (ShapeRecord) ((PropertyListContainer) children.get(i)).findChildOfClass(ShapeRecord.class);
                    // With a null shapeType, codes 34 and 38 go through buildShape and other codes
                    // through ShapeMapper. Null results are dropped only on this branch.
                    if (sRecord.shapeType == null) {
                        VmlShape s = null;
                        
                        switch ((int) sRecord.getShapeTypeCode()) {                        
                        case 34:
                        case 38:
                            // The index is offset by the child's position. For example, index 5
                            // and child 2 give 7, whereas the ShapeMapper path below passes the
                            // index unchanged.
                            s = buildShape(null, (PropertyListContainer) children.get(i), reader, index + i);                          
                        break;
                        
                        default:                        
                            s = ShapeMapper.createShape(null, (PropertyListContainer) children.get(i), reader, index);
                            break;                        
                        }
                        
                        if (null != s) {
                            shapes.add(s);                                    
                        }
                                    
                    } else {
                        shapes.add(buildShape(null, (PropertyListContainer) children.get(i), reader, index + i));
                    }
                }                
            }
        }        
        return shapes;
    }       
}
