/*
 * A RecordContainer subtype with no parsing of its own; the constructor only hands its header
 * values to RecordContainer.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class ExEmbedContainer extends RecordContainer {

	public ExEmbedContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

	}
}
