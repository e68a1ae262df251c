package com.renririx.ooxml.wml;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the document flow parser collects: the sections in order, the styled text blocks of the
 * paragraphs (NamedValue) and the section each paragraph id belongs to.
 */
public class NoteLists {
	private ArrayList sections = new ArrayList();
	private ArrayList blocks = new ArrayList();
	private HashMap sectionByParagraph = new HashMap();

	public ArrayList getSections() {
		return sections;
	}

	public void setSections(ArrayList sections) {
		this.sections = sections;
	}

	public ArrayList getBlocks() {
		return blocks;
	}

	public void setBlocks(ArrayList blocks) {
		this.blocks = blocks;
	}

	/** Paragraph id (Integer) to its section (FlowBox). */
	public HashMap getSectionByParagraph() {
		return sectionByParagraph;
	}

	public void setSectionByParagraph(HashMap sectionByParagraph) {
		this.sectionByParagraph = sectionByParagraph;
	}
}
