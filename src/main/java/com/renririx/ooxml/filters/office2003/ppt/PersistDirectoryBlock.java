package com.renririx.ooxml.filters.office2003.ppt;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The persist directory (0x1772): where each persist object starts in the document stream.
 */
public class PersistDirectoryBlock extends ShapeRecord2 {
	public ArrayList entries = new ArrayList();

	public PersistDirectoryBlock(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		while (stream.getLength() - stream.getPosition() >= 4)
			entries.add(new PersistDirectoryEntry(stream));
	}
}
