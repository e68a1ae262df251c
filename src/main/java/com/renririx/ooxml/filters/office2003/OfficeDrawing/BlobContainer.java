package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The client text box of a shape (0xF00D). A document keeps the index of the text box story in
 * the bytes (blob); a presentation keeps the text records in it (children).
 */
public class BlobContainer extends RecordContainer {

	public byte[] blob;

	public BlobContainer(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
		stream.seek(0, 0);
		blob = stream.readBytes((int) stream.getLength());
	}
}
