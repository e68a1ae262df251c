package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

import com.renririx.structuredstorage.reader.StreamReader;

/**
 * The property modifiers (Sprm) of a paragraph mark, table row or style, in file order. Large
 * paragraph properties kept in the data stream were already read in by ComplexDocumentPart.
 */
public class SprmList {

	public ArrayList items;

	public SprmList(SprmContainer props, StreamReader dataStream) {
		items = props == null ? new ArrayList() : props.sprms;
	}
}
