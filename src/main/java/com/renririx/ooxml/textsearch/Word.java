package com.renririx.ooxml.textsearch;

/**
 * A word of a text block: its text and the indexes of its first and last characters.
 */
public class Word {
	private final String text;
	private final int startIndex;
	private final int endIndex;

	public Word(String text, int startIndex, int endIndex) {
		this.text = text;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public String getText() {
		return text;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}
}
