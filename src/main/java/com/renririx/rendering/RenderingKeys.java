package com.renririx.rendering;

import java.awt.RenderingHints;

/**
 * Rendering hints that a page renderer passes to the Graphics2D it draws on: the key of the image
 * being drawn (Integer) and the extra word spacing of a text run (Float).
 */
public class RenderingKeys {
	public static final RenderingHints.Key IMAGE_REFERENCE_KEY = new Key(1, Integer.class);
	public static final RenderingHints.Key WORD_SPACING_KEY = new Key(2, Float.class);

	private static class Key extends RenderingHints.Key {
		private final Class valueClass;

		Key(int id, Class valueClass) {
			super(id);
			this.valueClass = valueClass;
		}

		public boolean isCompatibleValue(Object value) {
			return value == null || valueClass.isInstance(value);
		}
	}
}
