/*
 * An XmlStreamRecord subtype whose constructor only passes its header values on to
 * XmlStreamRecord.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.XmlStreamRecord;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class ExOleObjAtomContainer extends XmlStreamRecord {

	public ExOleObjAtomContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

	}
}
