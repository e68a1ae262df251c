/*
 * Keeps one SlideLayout per file name and builds it on first request.
 */
package com.renririx.ooxml.pml;

import java.util.HashMap;

/**
 * Caches slide layouts by their file name.
 */
public class SlideLayoutManager {
	protected HashMap slideLayouts = null;

	public SlideLayoutManager() {
		super();
		slideLayouts = new HashMap();
	}

	public SlidePart getSlideLayout(String key, PresentationContext context) {
		SlideLayout sl =null;
		if (key == null || key.trim().equals("")) {
			if (context != null)
				context.getStream().log(
					1,
					"SlideLayoutManager  getSlideLayout(String,Context) : string path is null or empty");
			return null;

		}
		String path = key;
		

		// The key is the part after the last slash, so ../slideLayouts/slideLayout2.xml is stored
		// as slideLayout2.xml, while the full path goes to the constructor.
		int index = path.lastIndexOf("/");
		if (index > -1)
			path = path.substring(index + 1);
		sl = (SlideLayout) slideLayouts.get(path);
		if (sl == null) {
			sl = new SlideLayout(key, context);
			slideLayouts.put(path, sl);
		}
		return sl;
	}

}
