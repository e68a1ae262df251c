/*
 * Reads fields at fixed positions from the record body, skipping two unnamed runs. It then decodes
 * four bit flags from one byte and finally moves stream to its end.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class ExHyperlinkFlagsAtom extends ShapeRecord2 {
	public int shapeType;
	public int shapeId;
	public int groupId;
	public boolean hasLinkFlag;
	public boolean hasActionFlag;
	public boolean hasNotesFlag;
	public boolean hasBackgroundFlag;
	public int flagsValue;

	public ExHyperlinkFlagsAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		 // Byte layout: 4 skipped, shapeType 4, shapeId 1, groupId 4, 5 skipped, flagsValue 1 and
		 // the flag byte 1, which is 20 bytes in all.
		 stream.readBytes(4);
		 shapeType = (int) stream.readUnsignedInt();
		 shapeId = stream.readUnsignedByte();
		 groupId = (int) stream.readUnsignedInt();
		 stream.readBytes(5);
		 flagsValue = stream.readUnsignedByte();
		 int bits = stream.readUnsignedByte();
		 // Masks 1, 2, 8 and 16 are checked; mask 4 is not read into any field.
		 hasLinkFlag = ByteUtils.isFlagSet(bits, 1);
		 hasActionFlag = ByteUtils.isFlagSet(bits, 2);
		 hasNotesFlag = ByteUtils.isFlagSet(bits, 8);
		 hasBackgroundFlag = ByteUtils.isFlagSet(bits, 16);

		 // Seeking to the stream length skips any bytes past the 20 read, so nothing after them is
		 // parsed here.
		 stream.seek(stream.getLength(), 0);
	}
}
