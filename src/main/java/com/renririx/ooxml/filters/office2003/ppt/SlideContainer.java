package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A slide, notes page or handout (0x03EE, 0x03F0, 0x0FC9); info is its entry in the slide list.
 */
public class SlideContainer extends RecordContainer {
	public RecordInfo info;

	public SlideContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
	}
}
