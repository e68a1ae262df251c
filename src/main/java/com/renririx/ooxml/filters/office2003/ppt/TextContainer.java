/*
 * A RecordContainer subtype whose constructor adds no parsing; it does not set tagData, which
 * stays null.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class TextContainer extends RecordContainer {

	public TextContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

	}

	public BinaryTagDataBlob tagData;
}
