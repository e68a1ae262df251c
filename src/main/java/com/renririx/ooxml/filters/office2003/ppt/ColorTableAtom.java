/*
 * Copies the whole record body, bodySize bytes, into data and then takes eight 32-bit colors from
 * that copy at offsets 0 through 28.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class ColorTableAtom extends ShapeRecord2 {
	public int color1;
	public int color2;
	public int color3;
	public int color4;
	public int color5;
	public int color6;
	public int color7;
	public int color8;
	public byte[] data;

	public ColorTableAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		 // All eight reads need data to hold at least 32 bytes; the trailing comments give each
		 // color's index, and its byte offset is that index times 4, so color8 starts at 28.
		 data =  stream.readBytes((int) bodySize);
		 color1 = ByteUtils.readInt(data, 0 ); // 0
		 color2 = ByteUtils.readInt(data, 4 ); // 1
		 color3 = ByteUtils.readInt(data, 8 ); // 2
		 color4 = ByteUtils.readInt(data, 12 ); // 3
		 color5 = ByteUtils.readInt(data, 16 ); // 4
		 color6 = ByteUtils.readInt(data, 20 ); // 5
		 color7 = ByteUtils.readInt(data, 24 ); // 6
		 color8 = ByteUtils.readInt(data, 28 ); // 7
	}

}
