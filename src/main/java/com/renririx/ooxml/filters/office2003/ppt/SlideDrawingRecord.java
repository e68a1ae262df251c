package com.renririx.ooxml.filters.office2003.ppt;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The drawing group of a presentation (0x040B): its drawing group container, which holds the
 * picture store.
 */
public class SlideDrawingRecord extends RecordContainer {
	public ArrayList drawings;

	public SlideDrawingRecord(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		drawings = children;
	}
}
