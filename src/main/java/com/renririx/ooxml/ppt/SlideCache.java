package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.PptDocument;

import java.util.HashMap;

/**
 * Keys entries by record address so each slide and each body text shape is parsed only once. The
 * context passed on the first request is the one used to build the entry.
 */
public class SlideCache {
	protected HashMap slides = new HashMap();
	protected HashMap shapes = new HashMap();

	public SlideCache() {
		// empty
	}

	public SlideHolder getSlide(long sheetAddr, PresentationContext context) {
		SlideHolder slide = null;
		// Parse the slide on the first request
		slide = (SlideHolder) slides.get(new Long(sheetAddr));
		// Only a cache miss builds a SlideHolder, which also resets the context's color scheme and
		// lookup tables.
		if (slide == null) {
			PptDocument document = context.getPresentation();
			slide = new SlideHolder(document.getRecordById(sheetAddr), context);
			// Cache it.
			slides.put(new Long(sheetAddr), slide);
		}

		return slide;
	}

	// Get the shape text from the cache, parse it first if necessary
	public BodyTextShape getShape(long addr, PresentationContext context) {
		BodyTextShape shape = null;
		shape = (BodyTextShape) shapes.get(new Long(addr));
		if (shape == null) {
			PptDocument document = context.getPresentation();
			shape = new BodyTextShape(document.getRecordById(addr), context);
			shapes.put(new Long(addr), shape);
		}

		return shape;
	}
}
