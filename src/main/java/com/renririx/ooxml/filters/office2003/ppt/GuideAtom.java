/*
 * Reads a guide's direction, lock state and position as three 32-bit values, taken from reader
 * itself rather than from stream.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class GuideAtom extends ShapeRecord2 {
	public int direction;
	public int position;
	public boolean locked;

	public GuideAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

		 direction = (int) reader.readUnsignedInt();
		 // Only the low 8 bits reach toBoolean, so a stored value of 0x100 passes the byte 0.
		 locked =ByteUtils.toBoolean((byte) (int) reader.readUnsignedInt());
		 position =(int) reader.readUnsignedInt();
	}
}
