package com.renririx.ooxml.wml;

import java.util.HashMap;

/**
 * The styles of a binary Word document, filled style by style by the reader of the style table
 * rather than read from a styles part.
 */
public class StyleSheet extends StyleRegistry {
	private HashMap characterStyles = new HashMap();
	private ColorScheme colorScheme = new ColorScheme();

	public StyleSheet() {
	}

	public void addParagraphStyle(StyleDefinition style) {
		if (style.getName() == null)
			return;
		styles.put(style.getName(), style);
		if (style.getParentName() != null)
			basedOn.put(style.getName(), style.getParentName());
	}

	public void addCharacterStyle(StyleEntry style) {
		if (style.getName() != null)
			characterStyles.put(style.getName(), style);
	}

	public void addTableStyle(TableStyle style) {
		if (style.getName() != null)
			tableStyles.put(style.getName(), style);
		// the first table style of the style table (index 11) is the default one
		if (tableDefaults == null)
			tableDefaults = style.collectRunProperties(0);
	}

	/** The paragraph style of this name, or else the character style with its run properties. */
	public StyleDefinition getStyle(String name) {
		StyleDefinition style = super.getStyle(name);
		StyleEntry entry = name == null ? null : (StyleEntry) characterStyles.get(name);
		if (style == null && entry != null)
			return new StyleDefinition(name, null, entry.getType(), null);
		return style;
	}

	/**
	 * The run properties of the named style: a paragraph style first, then a character style.
	 * Kind 2 asks for properties in any case (empty ones when the style is unknown), kind 1 gives
	 * null then.
	 */
	public RunProperties getStyleProperties(String name, int kind) {
		StyleDefinition style = getStyle(name);
		if (style != null && style.getRunProperties() != null) {
			// a style gives only what differs from the styles it is based on
			RunProperties properties = (RunProperties) style.getRunProperties().clone();
			java.util.ArrayList chain = getStyleChain(name);
			for (int i = 0; i < chain.size(); i++) {
				StyleDefinition base = getStyle((String) chain.get(i));
				if (base != null && base.getRunProperties() != null)
					properties.mergeFrom(base.getRunProperties(), false);
			}
			return properties;
		}
		StyleEntry entry = name == null ? null : (StyleEntry) characterStyles.get(name);
		if (entry != null && entry.getType() != null)
			return entry.getType();
		return kind == 2 ? new RunProperties() : null;
	}

	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	/** The four default font names of the style table (ascii, far east, other, complex script). */
	public static class ColorScheme {
		private String[] names = new String[4];

		public void setAsciiFont(String name) { names[0] = name; }
		public void setEastAsianFont(String name) { names[1] = name; }
		public void setOtherFont(String name) { names[2] = name; }
		public void setComplexScriptFont(String name) { names[3] = name; }
	}
}
