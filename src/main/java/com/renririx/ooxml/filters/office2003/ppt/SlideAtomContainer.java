package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The atom of a slide (0x03EF): its master and flags.
 */
public class SlideAtomContainer extends ShapeRecord2 {
	/** the id of the master of the slide, 0 for none */
	public long reference;
	/** 1 the master's objects show, 2 the master's color scheme applies, 4 the master's background */
	public int flags;

	public SlideAtomContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		stream.readBytes(12);
		reference = stream.readUnsignedInt();
		stream.readInt();
		flags = stream.readUnsignedShort();
	}

}
