/*
 * Gives a slide's drawing its own RecordContainer type; the constructor only forwards the header,
 * so children are read as the superclass reads them.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The drawing of a slide (0x040C).
 */
public class ShapeContainer extends RecordContainer {
	public ShapeContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
	}
}
