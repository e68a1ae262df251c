/*
 * A RecordContainer subtype with no parsing of its own; PPDrawingContainer groups these by
 * instance and collects their RecordInfo children.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class SlideListWithTextContainer extends RecordContainer {

	public SlideListWithTextContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

	}
}
