/*
 * Builds the ShapeProperties of one slide shape from its non-visual properties, optional style
 * reference and shape properties element, in that order. parse reads the hidden flag and
 * placeholder identity, copies inherited properties from the matching placeholder shape of the
 * parent slide, applies line and fill styles picked by index from the presentation, and then lets
 * the explicit shape properties override them. The resulting object is read back through getShape,
 * and parse must run before getShape returns anything but null.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.ooxml.pml.SlidePart;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;
import java.util.ArrayList;

public class ShapeBuilder {
    /** PresentationML main namespace. */
    private static final String PRESENTATIONML_NS = "http://schemas.openxmlformats.org/presentationml/2006/main";

    /**
     * Stays null until parse builds it; a hidden shape that is not a placeholder returns early and
     * leaves it unchanged.
     */
    protected ShapeProperties shape = null;
        /** A reference to the PresentationContext */
    protected PresentationContext context = null;
    /**
     * Taken from the first slide passed to parse and kept for later calls, since it is only
     * assigned while still null.
     */
    protected OpcPackage2 part = null;	
    protected boolean hidden = false;
    protected boolean locked = false;

    public ShapeBuilder() {
    }


    public ShapeProperties getShape() {
        return shape;
        }


    /**
     * Returns false when either element is missing or the non-visual part has no cNvPr child, and
     * true once the shape is built or skipped as hidden; a null slide raises NullPointerException
     * instead.
     */
    public boolean parse(XmlElement shapeProps, XmlElement spLocks, XmlElement style, int shapeId, SlidePart slide) {
        if (shapeProps == null || spLocks == null)
            return false;
        if (slide == null) {
            throw new NullPointerException("SlideTemplate is null");
        } 
        context = slide.getPresentation();
        if (part == null)
            part = slide.getRelations();
        XmlElement ph = null;
        ShapeBuilder placehldrShp = null;
        String phType = "";
        long phIdx = 0;
        
        XmlElement cNvPr = spLocks.getChild(null, "cNvPr");
        if (cNvPr == null)
            return false;
        if (cNvPr.hasAttribute(null, "hidden"))
            hidden = cNvPr.getBooleanAttribute(null, "hidden", false);

        
        XmlElement nvPr = null;
        nvPr = spLocks.getChild(PRESENTATIONML_NS, "nvPr");
        if (nvPr != null)
            ph = nvPr.getChild(PRESENTATIONML_NS, "ph");
        
        // A hidden shape with no placeholder has nothing for other shapes to inherit, so it is
        // accepted without building properties.
        if (ph == null && hidden) {
            return true;
        }
        
        if (ph != null) {
            if (ph.hasAttribute(null, "type"))
                phType = mapPlaceholderType(ph.getAttribute(null, "type", true));
            if (ph.hasAttribute(null, "idx"))
                phIdx = ph.getLongAttribute(null, "idx", 0L);
            // A placeholder with neither type nor idx falls back to the type "obj" for the parent
            // lookup.
            if (phType == "" && phIdx == 0)
                phType = "obj";
            // Inheritance goes through the parent slide; without a parent, or when no placeholder
            // matches idx and type, the shape starts from defaults.
            SlidePart parent = slide.getParent();
            if (parent != null)
                placehldrShp = parent.findPlaceholder(phIdx, phType);
        }
        if (placehldrShp == null)
            shape = new ShapeProperties(context, shapeId, part, slide.getColorMap());
        else
            shape = new ShapeProperties(context, shapeId, part, placehldrShp.getShape(), slide.getColorMap());
        // Placeholder identity is recorded only when a type or non-zero idx was found, so plain
        // shapes keep idx 0 and an empty type.
        if (phType.length() > 0 || phIdx != 0)
            shape.setPlaceholder(phIdx, phType);
        // Style references are applied before parseShapeProperties so that explicit spPr values
        // replace the style values.
        if (style != null) {
            XmlElement lnRef = style.getChild(ShapeProperties.DRAWINGML_NS, "lnRef");
            if (lnRef != null) {
                int idx = lnRef.getIntAttribute(null, "idx", 0);
                LineStyle lnStyle = context.getPresentation().getLineStyle(idx);
                if (lnStyle != null)
                    shape.applyStyleRef(lnStyle);
                // Colour children of lnRef replace the colour taken from the line style.
                if (lnRef.hasChildren())
                    shape.setLineColor(shape.parseColor(lnRef));
            }
            XmlElement fillRef = style.getChild(ShapeProperties.DRAWINGML_NS, "fillRef");
            if (fillRef != null) {
                int idx = fillRef.getIntAttribute(null, "idx", 0);
                FillBase fll = context.getPresentation().getFillStyle(idx);
                // The fill style is used only when fillRef carries a colour; that colour is
                // written into the solid fill, or into the first and last gradient stops, and
                // setFill stores a clone.
                if (fll != null && fillRef.hasChildren()) {
                    // 1: solid fill, 4: gradient fill
                    if (fll.getTypeIndex() == 1) {
                        ((SolidColorFill)fll).parse(fillRef, context.getPresentation(), slide.getColorMap());
                    }else if (fll.getTypeIndex() == 4) {
                        ArrayList stops = ((GradientFill)fll).getStops();
                        ((GradientFill.GradientStop)stops.get(0)).color.parse(fillRef, context.getPresentation(), slide.getColorMap());
                        ((GradientFill.GradientStop)stops.get(stops.size() - 1)).color.parse(fillRef, context.getPresentation(), slide.getColorMap());
                    }
                    shape.setFill(fll);
                }
            }
        }
        shape.parseShapeProperties(shapeProps);
        return true;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    private String mapPlaceholderType(String phType) {
        if (phType.equalsIgnoreCase("ctrTitle"))
            return "title";

        return phType;
    }

}
