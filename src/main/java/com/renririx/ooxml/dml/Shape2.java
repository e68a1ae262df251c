/*
 * Parses a presentation shape's non-visual properties, shape properties, style reference and text
 * body, then lays its text out on a page as text runs and returns them in slide coordinates. parse
 * relies on the superclass to fill the shared shape record. It then takes list styles and body
 * properties from a matching placeholder on the parent slide part or from the slide part's own
 * styles, and the font face and color from the style reference. layout must run after parse, and
 * it stores the runs that getTransformedGeometry later positions, rotates and flips.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.ItemList;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.fixedmodel.TextRun2;
import com.renririx.ooxml.layoutengine.ColumnLayouter;
import com.renririx.ooxml.layoutengine.PageLayout;
import com.renririx.ooxml.layoutengine.TextFitter;
import com.renririx.ooxml.pml.SlidePart;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * This class represents the nvSpPr, spPr, style and txBody elements of a shape
 */

public class Shape2 extends ShapeBuilder {
    private boolean textBox;
    private TextBody textBody = null;
    private ArrayList geometryPaths= null;
    Color fillColor = null;
    
    /**
     * part is set before parse so parsing can use it; locked is set afterwards and is read only by
     * layout.
     */
    public Shape2(  XmlElement element, SlidePart builder , OpcPackage2 part , boolean locked) {
        this.part = part;
        parse( element, builder);
        this.locked = locked;
    }

    /**
     * Returns false when the element, slide part, nvSpPr or spPr is missing, and returns true with
     * no text when the superclass produced no shape.
     */
    public boolean parse(  XmlElement xelement, SlidePart builder) {
        if ( xelement == null || builder == null ) {
            this.context.getStream().log(1,"Shape.java parse(XmlElement, SlideTemplate ):  XmlElement Is Null");
            return false;
        }

        //========================================
        //Non-visual shape properties
        //========================================
        XmlElement nvSpPr = xelement.getChild(null,"nvSpPr");
        
        if ( nvSpPr == null ) {
            return false;
        }
        //========================================
        //Location and style
        //========================================
        XmlElement spPr = xelement.getChild(null,"spPr");

        if ( spPr== null ) {
            return false;
        }

        //========================================
        //Style reference
        //========================================
        XmlElement styleElement = xelement.getChild(null,"style");

        // The superclass reads geometry, position and placeholder data into super.shape, which the
        // placeholder and style checks below read.
        super.parse( spPr , nvSpPr , styleElement, 1, builder);

        if ( super.shape== null ) {
            return true;
        }
        
        // A txBox value of "1" or "true" marks the shape as a text box; any other value leaves it
        // false, and the flag steers the style choice below.
        XmlElement cNvSpPr = xelement.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "cNvSpPr");

        if ( cNvSpPr != null ) {
            if ( cNvSpPr.hasAttribute(null,"txBox")) {
                String sValue =   cNvSpPr.getAttribute(null,"txBox",false); 

                if ( sValue.equals("1") || sValue.equals("true")) {
                    textBox = true;
                }
                
            }
        }

       
        //========================================
        //Text Block
        //========================================
        XmlElement txBody = xelement.getChild(null,"txBody");

        if ( txBody != null   ) {
            
            StyleManager links = null;

            BodyProperties bodyProps = null;
            
            
            //========================================
            //Placeholders
            //========================================

            if ( (super.shape.getPlaceholderIdx()> 0  || !super.shape.getPlaceholderType().equals("")) && builder.getParent() != null) {

                // A shape with a placeholder index above 0 or a non-empty type, on a slide part
                // that has a parent, takes the list style and body properties of the parent's
                // matching placeholder, if that placeholder has a text body.
                Shape2 placeholder = (Shape2) builder.getParent().findPlaceholder(super.shape.getPlaceholderIdx(),super.shape.getPlaceholderType());

                if ( placeholder != null && placeholder.getTextBody() != null) {
                    links =  placeholder.getTextBody().getListStyle();
                    bodyProps = placeholder.getTextBody().getBodyProperties();
                }

            } 

            // Fallback when nothing was inherited: title and ctrTitle use style 1, text boxes 2,
            // dt, sldNum, ftr and hdr 3, a shape with index 0 and an empty type 3, and any other
            // placeholder 2. The text box test comes first, so a text box with no placeholder gets
            // 2.
            if ( links == null ) {
                if ( super.shape.getPlaceholderType().equals("title") || super.shape.getPlaceholderType().equals("ctrTitle") ) {
                    links = builder.getStyle(1);
                } else if ( textBox ) {
                    links = builder.getStyle(2);
                } else if ( super.shape.getPlaceholderType().equals( "dt") || super.shape.getPlaceholderType().equals( "sldNum") || super.shape.getPlaceholderType().equals( "ftr") || super.shape.getPlaceholderType().equals( "hdr") ) {
                    links =  builder.getStyle( 3);
                } else {
                    if ( (super.shape.getPlaceholderIdx() == 0) && ( super.shape.getPlaceholderType().equals("") )) {
                        links = builder.getStyle( 3);
                    } else {
                        links = builder.getStyle(2);
                    }
                }

            }

            //========================================
            //Theme colors and fonts
            //========================================
            String theme = null;

            Color font = null;

            if ( styleElement != null ) {

                XmlElement fontRef = styleElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","fontRef");

                if ( fontRef != null ) {

                    // An idx of major or minor, in any case, picks the presentation's majorAscii
                    // or minorAscii font name; any other value leaves the face null.
                    String def = fontRef.getAttribute(null,"idx",false);

                    if ( (def.compareToIgnoreCase("major")) == 0  ) {
                        theme = super.context.getPresentation().getFontByName("majorAscii");
                    } else if ( (def.compareToIgnoreCase("minor")) == 0  ) {
                        theme = super.context.getPresentation().getFontByName("minorAscii");
                    }

                    // A color child on fontRef becomes the text color through the slide's color
                    // map.
                    if ( fontRef.hasChildren() ) {
                        SolidColorFill fill = new  SolidColorFill(fontRef, super.context.getPresentation(), builder.getColorMap());
                        font = fill.getColor();
                    }

                }
            }

            // The styles, body properties and face are all handed over before txBody is parsed.
            textBody = new TextBody(links, bodyProps, builder.getColorMap());
            textBody.setFace(theme,font);
            textBody.parse( txBody, super.context);
        }
        
        return true;
        
    }

   

    public TextBody getTextBody() {
        return textBody;
    }

   
    /**
     * AffineTransform applies the last appended step to points first, so a point is scaled, then
     * flipped, then rotated about the box centre, then moved to the shape position. Each flip
     * pairs a negative scale with a translate by the size, which keeps the box in place: with
     * width 100, x=10 maps to -(10 - 100) = 90.
     */
    private AffineTransform buildTransform(boolean pos , boolean scale) {
        AffineTransform transform = new AffineTransform();

        if ( pos) {
            if ( super.shape.getX()!= 0 || super.shape.getY() != 0) {
                transform.translate(super.shape.getX(),super.shape.getY() );
            }
        }
        
        if ( super.shape.getRotation()!= 0) {
            transform.rotate(Math.toRadians( super.shape.getRotation()), super.shape.getWidth()/2.0F ,super.shape.getHeight()/2.0F);
        }

        if ( super.shape.isFlipH() && super.shape.isFlipV()) {
            transform.scale(-1,-1);
            transform.translate(-super.shape.getWidth(), -super.shape.getHeight());
        } else if ( super.shape.isFlipH()) {
            transform.scale(-1,1);
            transform.translate(-super.shape.getWidth(), 0);
        } else if (super.shape.isFlipV()) {
            transform.scale(1,-1);
            transform.translate(0,-super.shape.getHeight());
        }

        if ( scale ) {
            transform.scale( super.shape.getLineWidthScale(),super.shape.getScaleY());

        }

        return transform;

    }
    
    /**
     * Does nothing when there are no paragraphs or the layouter returns no lines; otherwise it
     * replaces the stored runs.
     */
    public void layout( ConversionContext context, PageContent page) {
        
        if ( textBody == null || textBody.getParagraphs() == null) {
            return;
        }

        ArrayList pls = textBody.getParagraphs();

        if ( pls.size() == 0 ) {
            return;
        }

        ItemList items = new ItemList();

        for( int i = 0; i < pls.size(); i++) {

            Paragraph paragraph = (Paragraph) pls.get(i);


            // Locked shapes force justification 0 on every paragraph before layout.
            if ( locked) {
                paragraph.getProperties().setJustification(0);

            }

            items.addEntry( (Paragraph) pls.get(i));
        }

        Rectangle2D.Float ph ;


        if ( super.shape.getGeometry() != null && super.shape.getGeometry().getTextRect() != null) {

            // Cloned so that the scaling and insets below leave the geometry's own text rectangle
            // unchanged.
            ph = (Rectangle2D.Float)super.shape.getGeometry().getTextRect().clone();

        } else {
            ph = new Rectangle2D.Float( 0,0, super.shape.getWidth(), super.shape.getHeight());
        }

        // Horizontal values scale by the line width scale and vertical ones by scaleY, the same
        // factors as the scale step of buildTransform.
        if (  super.shape.getLineWidthScale()!= 1) {
            ph.x =  ph.x * super.shape.getLineWidthScale();
            ph.width =  ph.width * super.shape.getLineWidthScale();
        } 

        if ( super.shape.getScaleY() != 1) {
            ph.y =  ph.y * super.shape.getScaleY();
            ph.height =    ph.height * super.shape.getScaleY();
        } 

        //Apply body property insets and, for unwrapped text, fit the width to the text
        BodyProperties props = textBody.getBodyProperties();

        if ( props != null ) {
       
            // Insets shrink the box from each side: x 10 and width 200 with left and right insets
            // of 7 become x 17 and width 186.
            ph.x = ph.x + props.getLeftInset();
            ph.y = ph.y +  props.getTopInset();
            ph.width = ph.width - (props.getLeftInset() + props.getRightInset());
            ph.height =  ph.height - (props.getTopInset() +props.getBottomInset());

            float lineHeight = 0;

            int align = -1;
            
            // Unwrapped text gets a box exactly as wide as the measured text, placed by the
            // justification of the first styled paragraph.
            if  ( !props.isWrap()) {

                    // Holds the width measured for all items, which sizes the box below.
                    lineHeight = TextFitter.measureWidth(items, context);

                    for( int i = 0; i < items.getItems().size(); i++) {
                        
                        BlockContent item = (BlockContent)items.getItems().get(i);

                        if ( item.getType() == 1 ) {
                            Paragraph paragraph = (Paragraph) item.getContent();

                            ElementStyle style = paragraph.getProperties();

                            if ( style != null ) {

                                if ( align  == -1) {
                                    align = style.getJustification();

                                    // Justification 1 centres the box: x 17, width 186 and a text
                                    // width of 100 give 17 + 93 - 50 = 60. Justification 2
                                    // right-aligns it: 186 - 100 + 17 = 103. Any other value keeps
                                    // x.
                                    if ( align  == 1) {
                                        ph.x = ph.x + ph.width/2 -  (lineHeight)/2;
                                    } else if ( align  == 2) {
                                        ph.x = ph.width - lineHeight + ph.x;
                                    }

                                    ph.width = (float)Math.ceil(lineHeight);
                                    
                                } else {
                                    // Later paragraphs take the first paragraph's justification,
                                    // so all lines share one box placement.
                                    style.setJustification(align);
                                }
                                
                                // Every styled paragraph, the first included, has its indents and
                                // alignment set to zero inside the fitted box.
                                style.setLeftIndent(0);
                                style.setFirstLineIndent(0);
                                style.setAlignment(0);
                                
                            }

                        }

                    }

            }

        }

        
        
        // The text box is inflated by 1 before layout; the page content, page number and start box
        // height are passed to the layouter as they are.
        ColumnLayouter layouter = new ColumnLayouter(items, TextFitter.inflate(ph,1), page.getContent(), 8, page.getPageNumber(), page.getContent().getStartBox().height, context);

        PageLayout layout = layouter.layout();

        if ( layout.getLines() == null || layout.getLines().size() == 0 ) {
            return;
        }

        // The layout's getWidth value serves as the text height for the vertical anchoring below.
        float height = layout.getWidth();
            
        float start = layout.getAnchorY(); 

        
        float top = ph.y;

        // Locked shapes are always top-anchored.
        if ( locked) {
            props.setAnchor(0);//Override
        }

        // Anchor 1 centres vertically: box y 17, height 100 and text height 40 give a top of 17 +
        // 30 = 47. Anchor 2 aligns to the bottom: 17 + 60 = 77. Any other value keeps the box top.
        if (props.getAnchor() == 1) {
            top = ph.y + (ph.height - height)/2;
        } else if (props.getAnchor() == 2) {
            top = ph.y + (ph.height - height);
        } 

        // The runs are stored relative to the shape box; getTransformedGeometry adds position,
        // rotation and flips later.
        geometryPaths = layout.layoutItems(top,start);
        
    }
    
    /**
     * When current is false, or before layout, returns the stored list itself. Otherwise each run
     * is cloned, and its bounds become the axis-aligned box around the transformed rectangle, so
     * rotated text keeps an upright box; no scaling is applied. With munged true, entries that are
     * not TextRun2 are skipped; with munged false, every entry is cast to TextRun2.
     */
    public ArrayList getTransformedGeometry( boolean current, boolean munged) {
        
        if ( geometryPaths != null && current ) {
            //Apply position, rotation and flips to each run
            AffineTransform tranform = buildTransform(true, false);

            ArrayList location = new ArrayList();
                    
            for( int i = 0; i < geometryPaths.size(); i++) {
 
                if (!munged  ||  geometryPaths.get(i) instanceof TextRun2 ) {
                    
                    TextRun2 run = (TextRun2)((TextRun2) geometryPaths.get(i)).clone();

                    Rectangle2D.Float re =  run.getBounds();

                    GeneralPath g = new GeneralPath(re);
                    g.transform(tranform);
                    run.setBounds((Rectangle2D.Float)g.getBounds2D());

                    location.add( run);

                }
                
            }

            
            return location;
            
        } else {
            return geometryPaths;
        }
        
       
    }

}
