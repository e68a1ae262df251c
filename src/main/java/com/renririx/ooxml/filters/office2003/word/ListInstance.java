package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A list of a Word binary file that paragraphs refer to, based on the list definition of
 * definitionId.
 */
public abstract class ListInstance extends RecordBase {
	public int definitionId;

	public ListInstance(LittleEndianReader reader, Integer offset) {
		super(reader, offset);
	}
}
