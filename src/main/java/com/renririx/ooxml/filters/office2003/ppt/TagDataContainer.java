/*
 * Gives the data of a programmable tag its own RecordContainer type; the constructor adds no
 * reading, so its content is handled entirely by the superclass.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The binary data of a programmable tag (0x138B).
 */
public class TagDataContainer extends RecordContainer {
	public TagDataContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
	}
}
