/*
 * Builds a shape list for a body placeholder: it sets mode to 3, resolves the placeholder's style
 * id through StyleReference, then collects shapes from the matching master slide.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.SlideContainer;

public class BodyTextShape extends ShapeListBuilder {

	/** Constructor */
	public BodyTextShape(SlideContainer placeholderData, PresentationContext context) {
		super();
		mode = 3;
		Object readOnlyStyles = null;
		
		StyleReference styleData = new StyleReference(placeholderData, context);
		SlideCache masterSlide = context.getMasterStyles();
		
		collectShapes(placeholderData, masterSlide.getSlide(styleData.getStyleId(), context), context);
	}
}
