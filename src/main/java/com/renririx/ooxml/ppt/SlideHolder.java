/*
 * Parses one slide container into a shape list in mode 2. It first sets the slide's color scheme
 * and placeholder style map in the shared context. This ensures that building the style map and
 * collecting the shapes both see this slide's tables.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.SlideContainer;

public class SlideHolder extends ShapeListBuilder {
	protected ColorScheme shape;
	PlaceholderStyleMap placeholders;

	public SlideHolder(SlideContainer slideContainer, PresentationContext context) {
		super.mode = 2;
		shape = new ColorScheme(slideContainer.findChildrenOfClass(com.renririx.ooxml.filters.office2003.ppt.ColorTableAtom.class));
		context.setColorScheme(shape);
		placeholders = new PlaceholderStyleMap(slideContainer, context);
		context.setLookupTables(placeholders);

		collectShapes(slideContainer, null, context);
	}

	public ColorScheme getShape() {
		return shape;
	}

	public PlaceholderStyleMap getPlaceholders() {
		return placeholders;
	}
}
