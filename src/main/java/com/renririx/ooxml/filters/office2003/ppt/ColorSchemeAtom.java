/*
 * Reads three 32-bit colors, skips one byte, then takes three bit flags from the next byte,
 * consuming 14 bytes in all.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class ColorSchemeAtom extends ShapeRecord2 {
	public int backgroundColor;
	public int textColor;
	public int shadowColor;
	public boolean flag1;
	public boolean flag2;
	public boolean flag4;
	public ColorSchemeAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

		 backgroundColor = (int) stream.readUnsignedInt();
		 textColor =  (int) stream.readUnsignedInt();
		 shadowColor = (int) stream.readUnsignedInt();
		 // This byte is read only to advance the stream, so the flag byte that follows lines up.
		 stream.readUnsignedByte();
		 int bits = stream.readUnsignedByte();

		 flag1 = ByteUtils.isFlagSet(bits, 1); // 0x00000001
		 flag2 = ByteUtils.isFlagSet(bits, 2); // 0x00000002
		 flag4 = ByteUtils.isFlagSet(bits, 4); // 0x00000004
	}
}
