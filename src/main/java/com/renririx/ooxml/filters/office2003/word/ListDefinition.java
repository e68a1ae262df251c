package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A list definition of a Word binary file, known by its list id.
 */
public abstract class ListDefinition extends RecordBase {
	public int id;

	public ListDefinition(LittleEndianReader reader, Integer offset) {
		super(reader, offset);
	}
}
