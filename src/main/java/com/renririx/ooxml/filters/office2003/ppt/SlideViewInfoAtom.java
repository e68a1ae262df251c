/*
 * Reads two bytes. The first gives flag1 and flag2 through isFlagSet with 1 and 2, and the second
 * is kept whole as extraValue.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class SlideViewInfoAtom extends ShapeRecord2 {
	public boolean flag1;
	public boolean flag2;
	public int extraValue;

	public SlideViewInfoAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		int bits = stream.readUnsignedByte(); //0
		flag1 = ByteUtils.isFlagSet(bits, 1); // 0x00000001
		flag2 = ByteUtils.isFlagSet(bits, 2); // 0x00000002
		extraValue = stream.readUnsignedByte(); //1
	}
}
