/*
 * Builds standalone VML shapes in three forms: a blank white rectangle with a black stroke, a
 * textbox filled with an image from the drawing's blip store, and a shape that displays a given
 * image source. Each method maps a shape type, sets a 21600 coordinate space, builds a PathShape
 * and wraps it in a VmlShape tied to the reader's document. It then replaces the stroke and fill
 * on the wrapped shape and tags it with shape type code 8 or 9. buildTextboxShape returns null
 * when the container has no 0x0104 property, and ShapeBuilder.buildShape then falls back to its
 * generic path.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.DrawingImage;
import com.renririx.ooxml.common.ImageSource;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RectangleRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.FillShapeType;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.RectangleShapeType;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.vml.ShapeFill;
import com.renririx.ooxml.vml.PathShape;
import com.renririx.ooxml.vml.ShapeType;
import com.renririx.ooxml.vml.VmlStroke;

import java.awt.Color;
import java.util.ArrayList;

public class ShapeFactory {
    
    /**
     * Places the rectangle at 0,0 with the given width and height. It gets a visible black stroke
     * of weight 2 and an enabled white fill of type 0, and is tagged 8.
     */
    public static VmlShape buildBlankShape(WordDocumentReader reader, int width, int height) {        
        
        ShapeType shapeType = null;
        
        shapeType = ShapeTypeMapper.buildShapeType(new RectangleShapeType(), reader.getWmlDoc());    
                      
        shapeType.setCoordSizeX(21600f);
        shapeType.setCoordSizeY(21600f);
        
        PathShape shape = new PathShape();                          
       
        shape.setWidth(width);
        shape.setHeight(height);
        shape.setTop(0);
        shape.setLeft(0);     
        
        // These first fills are placeholders. The wrapped shape's fill is replaced after
        // construction.
        shapeType.setFill(new ShapeFill());
        
        
        shape.setFill(new ShapeFill());
                
        VmlShape generatedShape = new VmlShape(shapeType, shape, reader.getWmlDoc(), null);
        
        generatedShape.setDocumentContext(reader.getWmlDoc());
           
        VmlStroke strokeElement = new VmlStroke();
        
        strokeElement.setStrokeColor(Color.BLACK);
        strokeElement.setWeight(2.0f);
        strokeElement.setVisible(true);
        
        generatedShape.getShape().setStroke(strokeElement);
        
        ShapeFill fillElement = new ShapeFill();
        fillElement.setType(0);
        fillElement.setColor(Color.WHITE);
        fillElement.setOn(true);
                                
        generatedShape.getShape().setFill(fillElement);
        
        
        generatedShape.setShapeType(8);
                                              
        return generatedShape;
    }
    
    
    /**
     * Scans the properties, each of which must be an OffsetEntry. If 0x0104 appears more than
     * once, the last one wins.
     */
    public static VmlShape buildTextboxShape(PropertyListContainer container, WordDocumentReader reader, int index) {
        
        DrawingImage imageStore = null;
        
        ArrayList properties = container.getProperties();
        for (int i = 0; i < properties.size(); i++) {
            OffsetEntry entry = (OffsetEntry) properties.get(i);
            switch (entry.propertyId) {
                            
                case 0x0104:
                    // The stored value is a 1-based index into the blip store children: 1 selects
                    // entry 0. The drawing root must contain a GroupShapeContainer.
                    int fileId = (int) entry.value - 1; 
                    
                    // For example, a stored value of 3 selects child 2, the third entry. A stored
                    // value of 0 gives index -1, which makes ArrayList.get throw
                    // IndexOutOfBoundsException.
                    BlipStoreEntry im = (BlipStoreEntry) ((GroupShapeContainer) reader.documentProperties.drawing.findChildOfClass(GroupShapeContainer.class)).children.get(fileId);
                    imageStore = new DrawingImage(im, reader, null, null, 1000, 1000);
                    break;
                default:
                    break;
            }
        }    
        
        // No image reference found, so the caller builds the shape another way.
        if (null == imageStore) {
            return null;
        }
        
        // The container must have a RectangleRecord, whose values are used unscaled.
        RectangleRecord rect = (RectangleRecord) container.findChildOfClass(RectangleRecord.class);

        ShapeType shapeType = ShapeTypeMapper.buildShapeType(((ShapeRecord) 
                          container.findChildOfClass(ShapeRecord.class)).shapeType, reader.getWmlDoc());  
        
        shapeType.setCoordSizeX(21600f);
        shapeType.setCoordSizeY(21600f);
        
        PathShape shape = ShapeGroupMapper.buildShape(container, reader, index);      
                         
        shape.setWidth((rect.right - rect.left));
        shape.setHeight(rect.bottom - rect.top);
        shape.setTop(rect.top);
        shape.setLeft(rect.left);
        
        // The shape type gets the path shape's stroke and fill before the wrapped shape's stroke
        // and fill are replaced below.
        shapeType.setStroke(shape.getStroke());  
        shapeType.setFill(shape.getFill());
        
        VmlShape generatedShape = new VmlShape(shapeType, shape, reader.getWmlDoc(), null);
        
        generatedShape.setDocumentContext(reader.getWmlDoc());
           
        VmlStroke stroke = new VmlStroke();
        ShapeFill imageFill = new ShapeFill();        
        
        imageFill.setImage(imageStore);
        // The image fill takes its layout from the document owner and is enabled with type 3. The
        // stroke is a default VmlStroke.
        imageFill.setLayout(reader.getWmlDoc().getOwner());
        
        generatedShape.getShape().setStroke(stroke);
        
        imageFill.setType(3);
        imageFill.setOn(true);
        
        generatedShape.getShape().setFill(imageFill);
                        
        generatedShape.getShape().setZIndex(container.index);        
        
        // Textbox and image-fill shapes are tagged 9, while the blank shape is tagged 8.
        generatedShape.setShapeType(9);        
                
        return generatedShape;
    }

    /**
     * Follows the same path as buildBlankShape, but with a FillShapeType, an image fill from the
     * given source and a white stroke.
     */
    public static VmlShape buildFillShape(ImageSource imageSource, WordDocumentReader reader, int width, int height) {
        
        ShapeType shapeType = null;
        
        shapeType = ShapeTypeMapper.buildShapeType(new FillShapeType(), reader.getWmlDoc());
                      
        shapeType.setCoordSizeX(21600f);
        shapeType.setCoordSizeY(21600f);
        
        PathShape shape = new PathShape();                          
        
        shape.setWidth(width);
        shape.setHeight(height);
        shape.setTop(0);
        shape.setLeft(0);     
        
        shapeType.setFill(new ShapeFill());
        shapeType.setFill(shape.getFill());
        
        shape.setFill(new ShapeFill());
        shape.setFill(shape.getFill());
                
        VmlShape generatedShape = new VmlShape(shapeType, shape, reader.getWmlDoc(), null);
        
        generatedShape.setDocumentContext(reader.getWmlDoc());
           
        VmlStroke stroke = new VmlStroke();
        ShapeFill imageFill = new ShapeFill();        
        
        imageFill.setImage(imageSource);
        imageFill.setLayout(reader.getWmlDoc().getOwner());
        
        generatedShape.getShape().setStroke(stroke);
        
        imageFill.setType(3);
        imageFill.setOn(true);
        
        generatedShape.getShape().setFill(imageFill);
        
        // A new stroke colored "white" replaces the default stroke set a few lines earlier.
        stroke = new VmlStroke();
        stroke.setStrokeColor("white");
        
        generatedShape.getShape().setStroke(stroke);
        
        generatedShape.setShapeType(9);        
        
        return generatedShape;
    }

}
