/*
 * Reads a DrawingML blip fill: its dpi and rotate-with-shape attributes, the embedded picture
 * named by a relationship id, an optional fixed alpha amount and an optional source crop
 * rectangle. Parsing runs from the three-argument constructor or from a later parse call. The
 * results are read back through the image and source rectangle accessors.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.ImageSource;
import com.renririx.ooxml.common.OpcImageStream;
import com.renririx.opc.OpcPackage;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;

public class BlipFill extends FillBase {
    private int dpi = 0;
    private boolean rotateWithShape = false;
    private ImageSource image = null;
    private Rectangle2D.Float sourceRect = null;

    
    public BlipFill() {
        super(2);         
        
    }

    public BlipFill(  XmlElement xelement, OpcPackage2 opcPart, OpcPackage part ) {
        super(2);         
        parse(xelement, opcPart, part);
    }

    /**
     * Returns false only for a null element; when there is no blip child it returns true before
     * srcRect is read, so no crop is kept in that case.
     */
    public boolean parse(  XmlElement xelement, OpcPackage2 opcPart, OpcPackage part) {
        if ( xelement == null) {
            return false;
        }
        


        if ( xelement.hasAttribute(null,"dpi")) {
            dpi = xelement.getIntAttribute(null,"dpi", 0);
        }

        if ( xelement.hasAttribute(null,"rotWithShape")) {
            rotateWithShape = xelement.getBooleanAttribute(null,"rotWithShape", false);
        }

        XmlElement element = xelement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","blip");

        if ( element == null ) {
            return true;
        }

        if ( element.hasAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships" ,"embed")) {
            String id = element.getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships" ,"embed",true);

            // Without both packages no image is created, and the alpha step below then has nothing
            // to update.
            if ( opcPart != null && part != null ) {
                image = new OpcImageStream(part, opcPart, id);
            }

        }

        //Alpha modulation
        element = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","alphaModFix");

        if ( element != null ) {

            int alpha = element.getIntAttribute(null,"amt",-1);

            // amt is in thousandths of a percent, so 60000 gives 100 - 60 = 40, which is stored as
            // the image's source index; integer division drops the remainder, so 60500 also gives
            // 40.
            if ( alpha > -1 && image != null) {
                alpha = 100 - (alpha/1000);
                image.setSourceIndex(alpha);            
            }

        }

        element = xelement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","srcRect");

        if ( element == null ) {
            return true;
        }


        // Each edge is read in thousandths of a percent and divided by 100000, so l=25000 becomes
        // 0.25; an edge that is absent stays 0.
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;

        if ( element.hasAttribute(null,"l")) {
            left = ((float)element.getIntAttribute(null,"l",0))/100000;
        }

        if ( element.hasAttribute(null,"t")) {
            top = ((float)element.getIntAttribute(null,"t",0))/100000;
        }

        if ( element.hasAttribute(null,"r")) {

            right = ((float)element.getIntAttribute(null,"r",1))/100000;
        }

        if ( element.hasAttribute(null,"b")) {
            bottom = ((float)element.getIntAttribute(null,"b",1))/100000;
        }

        // The right and bottom fractions go into the rectangle's width and height fields.
        sourceRect = new Rectangle2D.Float(left, top, right, bottom);


        return true;
    }


    
    public void setSourceRect(Rectangle2D.Float sourceRect) {
        this.sourceRect = sourceRect;
    }

    public ImageSource getImage() {
        return image;
    }

    public void setImage(ImageSource image) {
        this.image = image;
    }


    public Rectangle2D.Float getSourceRect() {
        return sourceRect;
    }


    public void setSourceRectangle(Rectangle2D.Float rectangle) {
        this.sourceRect= rectangle;
    }


}
