/*
 * Handles a text-path shape built either from a binary drawing property list or from a VML
 * element, taking text, font family and watermark flag from TextPathProperties. isWordArt checks
 * whether a property list's shape record carries one of the listed type ids. layoutShape and
 * applyWatermarkLayout each build a single-line paragraph whose font size TextFitter picks so the
 * text fits the shape's box. The watermark variant also rewrites the VML shape's bounds, fill and
 * stroke and attaches the paragraph as its flow content.
 */
package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyTable;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.layoutengine.TextFitter;
import com.renririx.ooxml.vml.ShapeFill;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class WordArtShape extends TextPathProperties {

    public WordArtShape(PropertyListContainer listCont) {
        // If the container has no PropertyTable child and the lookup yields null, the superclass
        // constructor returns early and keeps its defaults.
        super((PropertyTable) listCont.findChildOfClass(PropertyTable.class));
    }

    public WordArtShape(XmlElement ele) {
        super(ele);
    }

    /**
     * Returns false when there is no ShapeRecord child or it has no shapeType.
     */
    public static boolean isWordArt(PropertyListContainer listCont) {
        if (listCont.findChildOfClass(ShapeRecord.class) != null) {
            ShapeRecord shape = (ShapeRecord) listCont.findChildOfClass(ShapeRecord.class);
            if (shape.shapeType != null) {
                return isWordArtType(shape.shapeType.typeId);
            }
        }
        return false;
    }

    /**
     * The fit box is placed at 0,0 with the shape's width and height and then becomes the shape's
     * bounds, so the shape is moved to the origin. When TextFitter reports -1 the method returns
     * before touching the shape.
     */
    public void applyWatermarkLayout(VmlShape vmlShape, ConversionContext cc, boolean recolor) {
        Line line = new Line();
        line.addItem(new ContentItem(1, this.text));
        ElementStyle2 style = new ElementStyle2();
        Rectangle2D.Float maxBounds = new Rectangle2D.Float(0.0f, 0.0f, vmlShape.getShape().getWidth(), vmlShape.getShape().getHeight());
        int maxSize = TextFitter.fitFontSize(this.fontFamily, this.text, maxBounds, cc);
        if (maxSize == -1) {
            return;
        }
        style.setSizeMode(maxSize);
        style.setName(this.fontFamily);
        if (recolor) {
            ShapeFill fill = vmlShape.getShape().getFill();
            Color color = fill.getColor();
            if (color != null) {
                Color c2;
                int opacity = 255;
                // opacity takes priority over opacity2, and when both are 255 the colour stays
                // fully opaque. The value is truncated to int and must lie in 0 to 255, or the
                // Color constructor throws IllegalArgumentException.
                if (fill.getOpacity() != 255.0f) {
                    opacity = (int) fill.getOpacity();
                } else if (fill.getOpacity2() != 255.0f) {
                    opacity = (int) fill.getOpacity2();
                }
                c2 = new Color(color.getRed(), color.getGreen(), color.getBlue(), opacity);
                style.setBorderColor(c2);
            }
            // The fill type is changed even when the fill has no colour.
            fill.setType(7);
        }
        vmlShape.getShape().setBounds(maxBounds);
        vmlShape.getShape().setAutoFit(true);
        vmlShape.getShape().getStroke().setVisible(false);
        line.setFormat(style);
        Paragraph paragraph = new Paragraph();
        ElementStyle pp = new ElementStyle();
        pp.setFillId(pp.hashCode());
        paragraph.setProperties(pp);
        paragraph.appendLine(line);
        ArrayList block = new ArrayList();
        block.add(new BlockContent(1, paragraph));
        // The paragraph is set as the shape's only flow block.
        vmlShape.setFlowItems(block);
    }

    public static boolean isWordArtType(int type) {
        switch (type) {
            case 136:
            case 138:
            case 144:
            case 152:
            case 154:
            case 156:
            case 158:
            case 159:
            case 161:
            case 163:
            case 170:
            case 172:
            case 175:
                return true;
            default:
                return false;
        }
    }

    /**
     * Unlike the watermark path, the fit box keeps the shape's own left and top, and the shape is
     * never modified. Returns the paragraph in a one-element list, or an empty list when no font
     * size fits.
     */
    public ArrayList layoutShape(VmlShape vmlShape, ConversionContext cc) {
        Line line = new Line();
        line.addItem(new ContentItem(1, this.text));
        ElementStyle2 style = new ElementStyle2();
        Rectangle2D.Float maxBounds = new Rectangle2D.Float((float) vmlShape.getShape().getLeft(), (float) vmlShape.getShape().getTop(), vmlShape.getShape().getWidth(), vmlShape.getShape().getHeight());
        int maxSize = TextFitter.fitFontSize(this.fontFamily, this.text, maxBounds, cc);
        if (maxSize == -1) {
            return new ArrayList();
        }
        style.setSizeMode(maxSize);
        style.setName(this.fontFamily);
        line.setFormat(style);
        Paragraph paragraph = new Paragraph();
        ElementStyle pp = new ElementStyle();
        pp.setFillId(pp.hashCode());
        paragraph.setProperties(pp);
        paragraph.appendLine(line);
        ArrayList paragraphs = new ArrayList();
        paragraphs.add(paragraph);
        return paragraphs;
    }

    public boolean isWatermark() {
        return this.watermark;
    }
}
