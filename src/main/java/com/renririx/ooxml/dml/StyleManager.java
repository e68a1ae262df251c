package com.renririx.ooxml.dml;

import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.util.HashMap;

/**
 * Holds default and per-level (1 to 9) paragraph properties for a list style, optionally layered
 * over a parent's.
 */
public class StyleManager implements Cloneable {
    private static final String DRAWINGML_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";

	private ParagraphProperties defaultProperties = null;
    private HashMap levelProperties = new HashMap(); // paragraph properties for levels 1 to 9 

    public StyleManager(XmlElement styleElement,PresentationContext context,HashMap spColor) {
        parseStyles(styleElement,context,null,spColor);
    }

    /**
     * Entries are inherited as clones of the parent's, so parsing here never changes the parent.
     */
    public StyleManager(StyleManager parent,XmlElement styleElement,PresentationContext context,HashMap spColor) {
        parseStyles(styleElement,context,parent,spColor);
    }

    /**
     * Parses the styles from an XML element and stores them internally
     * for later use. The XML element is assumed to contain child
     * elements from the DrawingML vocabulary for the list of style
     * settings.
     * @param styleElement The XML element.
     * @param context The presentation context providing access to various
     * services.
     */
    private void parseStyles(XmlElement styleElement,PresentationContext context,StyleManager parent,HashMap spColor) {
        // A null element leaves both default and level properties empty, even when a parent is
        // given.
        if (styleElement == null) {
            if (context != null)
                context.getStream().log(1,"dml.StyleManager parse(XmlElement,Context): xmlElement is null");
            return;
        }
        // get the default paragraph properties
        XmlElement elem;

        // clone parent properties (if available)
        if (parent!=null && parent.getDefaultProperties()!=null)
            defaultProperties = (ParagraphProperties)parent.getDefaultProperties().clone();

        // defPPr is parsed on top of the cloned parent default, so its attributes override the
        // parent's.
        elem = styleElement.getChild(DRAWINGML_NS,"defPPr");
        if (elem != null) {
            if (defaultProperties==null)
                defaultProperties = new ParagraphProperties(0);
            defaultProperties.parse(elem,context,this,spColor);
        }
        // get the individual paragraph properties for each level
        for (int i=1; i<=9; i++) {
            ParagraphProperties pprops = null ;
            // clone parent (if available)
            if (parent!=null && parent.getLevelProperties(i)!=null)
                pprops = (ParagraphProperties) parent.getLevelProperties(i).clone();
            // Elements lvl1pPr to lvl9pPr are read and stored under Integer keys 1 to 9.
            elem = styleElement.getChild(DRAWINGML_NS,"lvl"+i+"pPr");
            if (elem != null) {
                if (pprops == null)
                    pprops = new ParagraphProperties(i-1);
                pprops.parse(elem,context,this,spColor);

                // A bullet level left at 0 on levels above 1 is set to i-1, e.g. lvl3pPr gets 2.
                if(pprops.getBulletProps() != null && pprops.getBulletProps().getLevel() == 0 && i > 1)
                {
                	pprops.setLevelNumber(i-1);
                	pprops.getBulletProps().setLevel(i-1);
                }
            }

            // A level with neither a parent entry nor an element is not stored, and
            // getLevelProperties returns null for it.
            if (pprops != null)
                levelProperties.put(new Integer(i),pprops);
        }
    }

    public ParagraphProperties getDefaultProperties() { return this.defaultProperties ; }
    public ParagraphProperties getLevelProperties(int level) { return (ParagraphProperties)levelProperties.get(new Integer(level)); }

    /**
     * Clones the text style and returns the copy.
     * @return The clone.
     */
    @Override
    public Object clone() {
        StyleManager obj = null ;
        try {
            obj = (StyleManager)super.clone();
            if (defaultProperties != null)
                obj.defaultProperties = (ParagraphProperties)this.defaultProperties.clone();
            if (levelProperties != null)
                obj.levelProperties =  (HashMap)this.levelProperties.clone();
        } catch (CloneNotSupportedException e) { }
        // Null only if super.clone threw, which Cloneable rules out.
        return obj ;
    }
}
