/*
 * Keeps one SlideMaster per file name and builds it on first request, the same way layouts are
 * cached.
 */
package com.renririx.ooxml.pml;

import java.util.HashMap;

/**
 * Caches slide masters by their file name.
 */
public class SlideMasterManager {
	protected HashMap slideMasters = null;

	public SlideMasterManager() {
		super();
		slideMasters = new HashMap();
	}

	public SlidePart getSlideMaster(String key, PresentationContext context) {
		SlideMaster sm = null;
		if (key == null || key.trim().equals("")) {
			if (context != null)
				context.getStream().log(
					1,
					"SlideMasterManager  getSlideMaster(String,Context) : string path is null or empty");
			return null;

		}
		String path = key;

		// Masters with the same file name in different folders share one entry, and a master whose
		// part could not be read stays cached.
		int index = path.lastIndexOf("/");
		if (index > -1)
			path = path.substring(index + 1);
		sm = (SlideMaster) slideMasters.get(path);
		if (sm == null) {
			sm = new SlideMaster(key, context);
			slideMasters.put(path, sm);
		}
		return sm;
	}
}
