package com.renririx.ooxml.wml;

import java.util.ArrayList;

public class StyleDefinition {
	private String name;
	private ParagraphProperties format;
	private RunProperties kind;
	private String parentName;
	private ArrayList children = null;

	public StyleDefinition(final String name, final ParagraphProperties format,
			final RunProperties kind, final String parentName) {
		this.name = name;
		this.format = format;
		this.kind = kind;
		this.parentName = parentName;
	}

	public String getName() {
		return this.name;
	}

	public ParagraphProperties getParagraphProperties() {
		return this.format;
	}

	public RunProperties getRunProperties() {
		return this.kind;
	}

	public String getParentName() {
		return this.parentName;
	}

	/**
	 * Adding a child overwrites its parent name with this node's name.
	 */
	public void addChild(final StyleDefinition node) {
		node.parentName = this.name;
		if (this.children == null) {
			this.children = new ArrayList();
		}
		this.children.add(node);
	}

	public int getChildCount() {
		if (this.children == null) {
			return 0;
		}
		return this.children.size();
	}

	/**
	 * Returns null while no child was added; otherwise an index out of range throws.
	 */
	public Object getChild(final int index) {
		if (this.children == null) {
			return null;
		}
		return this.children.get(index);
	}
}
