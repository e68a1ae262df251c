package com.renririx.ooxml.wml;

/**
 * A run of paragraph text under one style name, recorded for table of contents entries: the
 * paragraph id, and the caption kind of the paragraph (1 table, 2 figure, -1 none).
 */
public class NamedValue {
	private String name;
	private String value;
	private int id = -1;
	private int index = -1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
