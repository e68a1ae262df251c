package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.textsearch.Word;

import java.util.ArrayList;

/**
 * The text of one laid-out paragraph and the glyph runs that show it, for text search.
 */
public class TextContent {
	private final String text;
	private final ArrayList glyphs = new ArrayList();

	public TextContent(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void addGlyph(TextRun2 glyph) {
		glyphs.add(glyph);
	}

	public boolean containsGlyph(TextRun2 glyph) {
		return glyphs.contains(glyph);
	}

	/** The words of the text, split at white space; word ends are inclusive indexes. */
	public ArrayList splitWords() {
		ArrayList words = new ArrayList();
		int start = -1;
		for (int i = 0; i <= text.length(); i++) {
			boolean space = i == text.length() || Character.isWhitespace(text.charAt(i));
			if (!space && start < 0)
				start = i;
			else if (space && start >= 0) {
				words.add(new Word(text.substring(start, i), start, i - 1));
				start = -1;
			}
		}
		return words;
	}

	/** The glyph runs that show any character from start to end (inclusive). */
	public ArrayList getGlyphsInRange(int start, int end) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < glyphs.size(); i++) {
			TextRun2 glyph = (TextRun2) glyphs.get(i);
			// a run covers getStart() up to, not including, getEnd()
			if (glyph.getStart() <= end && start < glyph.getEnd())
				result.add(glyph);
		}
		return result;
	}
}
