package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The header of an entry of the PowerPoint 9 outline text properties (0x0FAF): the slide and
 * the text type the bullets that follow belong to.
 */
public class SlideKeyRecord extends ShapeRecord2 {
	public int masterId;
	public int slideId;

	public SlideKeyRecord(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		masterId = stream.readInt();
		slideId = stream.readInt();
	}
}
