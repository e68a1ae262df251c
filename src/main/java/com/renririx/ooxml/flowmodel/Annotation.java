package com.renririx.ooxml.flowmodel;

/**
 * The marker put before the first line of a paragraph, such as a list number or bullet: its text,
 * its character format, its alignment and the indent of the text after it.
 */
public class Annotation {
	private String text;
	private ElementStyle2 style;
	private int alignment;
	private int indent;
	private boolean visible = true;

	public Annotation(String text, ElementStyle2 style, int alignment, int indent) {
		this.text = text;
		this.style = style == null ? new ElementStyle2() : style;
		this.alignment = alignment;
		this.indent = indent;
	}

	public String getText() {
		return text;
	}

	public ElementStyle2 getStyle() {
		return style;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/** The indent of the paragraph text after the marker. */
	public int getIndent() {
		return indent;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}

	public int getMargin() {
		return indent;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The number of characters of the marker. */
	public int getCount() {
		return text == null ? 0 : text.length();
	}

	/** Hides a marker that has no text, once the paragraph is read. */
	public void complete() {
		if (getCount() == 0)
			visible = false;
	}

	/** 1 when the marker is put before the first line, 0 when it is not shown. */
	public int getDropType() {
		return visible && getCount() > 0 ? 1 : 0;
	}

	/** A list marker is followed by a tab. */
	public boolean isFollowedByBreak() {
		return true;
	}
}
