/*
 * A RecordContainer subtype that, once RecordContainer has built its children, walks them and
 * reads each one's recordType.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class SlidePersistContainer extends RecordContainer {

	public SlidePersistContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

		for (int i = 0; i < children.size(); i++) {
			// Every child must be a ShapeRecord2, otherwise this cast throws ClassCastException.
			switch((int) ((ShapeRecord2) children.get(i)).recordType) {
			default:
				// no record type is handled here
			}
		}
	}
}
