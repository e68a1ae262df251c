/*
 * Converts a picture record into a TextRun holding one drawn item, or returns null. buildShape
 * reads a PictureDescriptor from the book's data stream. A WordArt shape becomes a blank VML shape
 * sized from the picture, laid out by WordArtShape and added as item kind 6. Otherwise the blip in
 * the shape options is loaded as a DrawingImage and added either as a VML fill shape (kind 6) or
 * as a DrawingElement with a blip fill (kind 7). Pictures without options or blip, with a zero
 * size, or with an fc in the picture bullet range give null.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.dml.BlipFill;
import com.renririx.ooxml.dml.DrawingElement;
import com.renririx.ooxml.dml.DrawingInfo;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyTable;
import com.renririx.ooxml.filters.office2003.common.FillRect;
import com.renririx.ooxml.filters.office2003.common.ShapeTransformReader;
import com.renririx.ooxml.filters.office2003.word.PictureDescriptor;
import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.wml.DocumentContext;
import com.renririx.ooxml.wml.TextRun;

/**
  Build a wml object from a shape in a word file.
  The shapes are:
	 a word art shape
	 some inline picture
*/

public class ShapeMapper2 {
    static TextRun buildShape(WordDocumentReader book, ToggleFlagRecord pic, int fc) {
        TextRun s = new TextRun();
        PictureDescriptor pd = new PictureDescriptor(pic, book.dataStream);
        if ((pd.shapeRecord != null) && com.renririx.ooxml.filters.office2003.common.WordArtShape.isWordArt(pd.shapeRecord)) {
            com.renririx.ooxml.filters.office2003.common.WordArtShape wordArt = new com.renririx.ooxml.filters.office2003.common.WordArtShape(pd.shapeRecord);
    
            // Each side is field * 0.001 * other field / 20. For example, horizontalScale 1000 and
            // width 1440 give 72.
            double cropH = 0.001 * pd.horizontalScale;
            double cropV = 0.001 * pd.verticalScale;
    
            int width = (int) (cropH * pd.width / 20f);
            int height = (int) (cropV * (pd.height) / 20f);
    
            // A non-positive side zeroes both sides; WordArt is still built at 0 by 0, while the
            // picture branch below returns null for that size.
            if (width <= 0 || height <= 0) {
                width = height = 0;
            }
            VmlShape inline = ShapeFactory.buildBlankShape(book, width, height);
            // The document context is cleared before the watermark layout, which receives the
            // owner of the book's WML document.
            inline.setDocumentContext((DocumentContext) null);
            wordArt.applyWatermarkLayout(inline, book.getWmlDoc().getOwner(), false);
    
            s.addItem(new ContentItem(6, inline));
        } else if (pd == null) {
            return null;
        } else if (pd.shapeOptions==null) {
            return null;
        } else if (pd.shapeOptions.blip==null) {
            return null;
        } else if(fc >= book.getPictureBulletFc() && fc < book.getPictureBulletLength()) {
             return null;
        } else {
    
            FillRect ptr = null;
            // The transform is read only when the shape record has a PropertyTable child; its
            // source rectangle is later set on the blip fill.
            if (pd.shapeRecord.findChildOfClass(PropertyTable.class) != null) {
                ptr = ShapeTransformReader.readTransform( (PropertyTable) pd.shapeRecord.findChildOfClass(PropertyTable.class));
            }
    
    
            // Read in the image from the drawing record.
            com.renririx.ooxml.common.ImageSource image;
            double cropH = 0.001 * pd.horizontalScale;
            double cropV = 0.001 * pd.verticalScale;
    
            int width = (int) (cropH * pd.width / 20f);
            int height = (int) (cropV * (pd.height) / 20f);
    
            if (width <= 0 || height <= 0) {
                width = height = 0;
            }
            if (width == 0 || height == 0) {
                return null;
            }
            // The image gets the same width and height that the shape or drawing extent uses
            // below.
            image = new com.renririx.ooxml.common.DrawingImage(pd.shapeOptions, book, pd.shapeOptions.blip, null, width, height);
            if (image != null)
                if (image.getLength() == 2) {
                    VmlShape inline = ShapeFactory.buildFillShape(image, book, width, height);
                    s.addItem(new ContentItem(6, inline));
                } else {
                    DrawingElement de = new DrawingElement();
        
                    DrawingInfo di = new DrawingInfo();
                    di.setExtentWidth(width);
                    di.setExtentHeight(height);
                    //set blip fill
                    BlipFill blipFill = new BlipFill();
                    blipFill.setImage(image);
        
                    di.setBlipFill(blipFill);
                    de.setDrawing(di);
        
                    // The source rectangle is applied only when a transform was read, and only
                    // after the blip fill is attached to the drawing.
                    if (ptr != null && de.getDrawing().getBlipFill() != null)
                        de.getDrawing().getBlipFill().setSourceRect(ptr.getSourceRect());
        
                    de.getDrawing().setContentKind(1);
        
                    s.addItem(new ContentItem(7, de));
                }
        }
        return s;
    }
    
}
