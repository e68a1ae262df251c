package com.renririx.ooxml.flowmodel;

/**
 * A field item whose text is worked out during layout: the field code (such as a note id) and the
 * text shown for it.
 */
public class SpecialText {
	private final String code;
	private final String text;

	public SpecialText(String code, String text) {
		this.code = code;
		this.text = text == null ? "" : text;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
