package com.renririx.font;

import com.renririx.font.api.FontFinder;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the font names of a document to fonts. With a font finder, font files are loaded from
 * the paths it gives; otherwise, and for fonts it does not find, the fonts installed in the JRE
 * are used. Fonts are kept by name at size 1 and derived to the size asked for.
 */
public class FontManager {
	private static FontFinder fontFinder = null;
	private static final HashMap loadedFonts = new HashMap();
	private static final ArrayList families = new ArrayList();
	private static String[] installedFamilies = null;

	public static synchronized void setFontFinder(FontFinder finder) {
		fontFinder = finder;
	}

	public static synchronized FontFinder getFontFinder() {
		return fontFinder;
	}

	/** Drops the loaded fonts. */
	public static synchronized void release() {
		loadedFonts.clear();
		families.clear();
	}

	/**
	 * When the font finder has a file of its own for the bold and/or italic face of the family,
	 * the name under which that face is loaded; otherwise null, and the style has to be derived.
	 */
	public static synchronized String findStyledFamily(String name, boolean bold, boolean italic) {
		if (name == null || (!bold && !italic) || fontFinder == null)
			return null;
		String style = bold && italic ? "bold italic" : (bold ? "bold" : "italic");
		String key = name + " " + style;
		if (loadedFonts.containsKey(key))
			return loadedFonts.get(key) != null ? key : null;
		Font font = loadFile(fontFinder.getFontPath(name, style));
		// A finder may give the regular file for a missing face; that one is no styled face.
		if (font != null) {
			String faceName = font.getFontName().toLowerCase();
			if ((bold && faceName.indexOf("bold") < 0) || (italic && faceName.indexOf("italic") < 0 && faceName.indexOf("oblique") < 0))
				font = null;
		}
		loadedFonts.put(key, font);
		return font != null ? key : null;
	}

	/** The name under which the family is loaded: the document's name, or a JRE family. */
	public static synchronized String resolveFamily(String name) {
		if (name == null)
			return Font.SERIF;
		if (loadedFonts.get(name) != null)
			return name;
		if (fontFinder != null && !loadedFonts.containsKey(name)) {
			Font font = loadFile(fontFinder.getFontPath(name, null));
			loadedFonts.put(name, font);
			if (font != null)
				return name;
		}
		if (isInstalled(name))
			return name;
		// Names of the usual serif families fall back to the JRE's serif font, others to sans serif.
		String lower = name.toLowerCase();
		if (lower.indexOf("times") >= 0 || lower.indexOf("roman") >= 0 || lower.indexOf("cambria") >= 0 || lower.indexOf("georgia") >= 0
				|| lower.indexOf("garamond") >= 0 || lower.indexOf("serif") >= 0 && lower.indexOf("sans") < 0)
			return Font.SERIF;
		if (lower.indexOf("courier") >= 0 || lower.indexOf("mono") >= 0 || lower.indexOf("consolas") >= 0)
			return Font.MONOSPACED;
		return Font.SANS_SERIF;
	}

	/** The font loaded under the name (see resolveFamily) at the size; null for a size below 1. */
	public static synchronized Font loadFont(String name, int size) {
		if (size < 1 || name == null)
			return null;
		Font font = (Font) loadedFonts.get(name);
		if (font != null)
			return font.deriveFont((float) size);
		return new Font(name, Font.PLAIN, size);
	}

	public static Font deriveStyle(Font font, int style) {
		return font.deriveFont(style);
	}

	/** The style, and superscript (1) or subscript (-1) unless that is 0. */
	public static Font deriveFont(Font font, int style, int superscript) {
		Font styled = font.deriveFont(style);
		if (superscript == 0)
			return styled;
		Map attributes = new HashMap();
		attributes.put(TextAttribute.SUPERSCRIPT, new Integer(superscript));
		return styled.deriveFont(attributes);
	}

	/** A number for the family, for findFont. */
	public static synchronized int findFamily(String name) {
		String family = resolveFamily(name);
		int index = families.indexOf(family);
		if (index < 0) {
			families.add(family);
			index = families.size() - 1;
		}
		return index;
	}

	public static synchronized Font findFont(int family, int size) {
		if (family < 0 || family >= families.size())
			return null;
		return loadFont((String) families.get(family), size);
	}

	private static Font loadFile(String path) {
		if (path == null || !new File(path).isFile())
			return null;
		try {
			return Font.createFont(Font.TRUETYPE_FONT, new File(path)).deriveFont(1f);
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isInstalled(String name) {
		if (installedFamilies == null)
			installedFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int i = 0; i < installedFamilies.length; i++)
			if (installedFamilies[i].equalsIgnoreCase(name))
				return true;
		return false;
	}
}
