package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The slide show settings of a slide (0x03F9); only whether the slide is hidden is kept.
 */
public class SlideShowSlideInfoAtom extends ShapeRecord2 {
	public boolean hidden;

	public SlideShowSlideInfoAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		stream.readBytes(10);
		hidden = (stream.readUnsignedShort() & 0x4) != 0;
	}

}
