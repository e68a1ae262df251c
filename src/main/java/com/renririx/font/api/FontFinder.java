package com.renririx.font.api;

import java.awt.Font;

/**
 * Locates the font file for a font; null when there is none.
 */
public interface FontFinder {
	String getFontPathForJ2DFont(Font font);

	/** The style is null, "bold", "italic" or "bold italic". */
	String getFontPath(String fontName, String style);
}
