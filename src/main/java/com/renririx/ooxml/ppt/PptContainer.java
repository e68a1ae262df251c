/*
 * Builds the shape list for one slide record. StyleReference resolves the slide's master style,
 * and that style supplies the color scheme. The slide index, color scheme and placeholder lookup
 * tables are stored in the shared PresentationContext. Only then are the slide's shapes collected,
 * so anything read from the context during collection sees this slide's settings.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.ColorTableAtom;
import com.renririx.ooxml.filters.office2003.ppt.SlideContainer;
import com.renririx.ooxml.filters.office2003.ppt.SlideAtomContainer;

/**
 * Container that contains all entities in a Ppt Presentation.
 */
public class PptContainer extends ShapeListBuilder {

    /**
     * Constructor.Creates the container by building the entities inside.
     */
    public PptContainer(SlideContainer slideContainer, PresentationContext context) {
        super();

        mode = 1;

        Object clientData = null;
        Object clientData2 = null;

        StyleReference reference = new StyleReference(slideContainer, context);

        SlideHolder style = context.getMasterStyles().getSlide(reference.getStyleId(), context);
        ShapeListBuilder baseStyle;
        if (reference.getBaseStyleId() != -1) {
            //shapes are collected with the base style when there is one
            baseStyle = context.getMasterStyles().getShape(reference.getBaseStyleId(), context);
        } else {
            baseStyle = style;
        }

        context.setSlideIndex(slideContainer.instance);
        ColorScheme cs = style.getShape();
        // The slide's own color table atoms, when it has any, replace the scheme taken from the
        // master style.
        if (0 < slideContainer.findChildrenOfClass(ColorTableAtom.class).size()) {
            cs = new ColorScheme(slideContainer.findChildrenOfClass(ColorTableAtom.class));
        }

        // Bit 0x02 of the slide atom's flags makes the master's scheme win, even when the slide
        // carries its own table.
        if ((((SlideAtomContainer) slideContainer.findChildOfClass(SlideAtomContainer.class)).flags & 0x02) > 0) {
            context.setColorScheme(style.getShape());
        } else
            context.setColorScheme(cs);

        context.setLookupTables(style.getPlaceholders());
        collectShapes(slideContainer, baseStyle, context);
    }
}
