/*
 * A ShapeRecord2 subtype that reads nothing beyond what the ShapeRecord2 constructor reads.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class MasterListAtom extends ShapeRecord2 {

	public MasterListAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

	}
}
