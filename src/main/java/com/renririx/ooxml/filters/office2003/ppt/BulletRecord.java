package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The PowerPoint 9 properties of a paragraph run: whether its bullet is an automatic number
 * (flags 1) and the numbering scheme (low 16 bits of charData) and start number (high 16 bits).
 */
public class BulletRecord {
	public int flags;
	public int charData;
	public int pictureIndex = -1;

	public BulletRecord(LittleEndianReader reader) {
		int mask = reader.readInt();
		if ((mask & 0x800000) != 0)
			pictureIndex = reader.readShort();
		if ((mask & 0x2000000) != 0)
			flags = reader.readUnsignedShort();
		if ((mask & 0x1000000) != 0)
			charData = reader.readInt();
		// the character properties (mask, run id) and the special properties that follow
		int cfMask = reader.readInt();
		if ((cfMask & 0x100000) != 0)
			reader.readInt();
		int siMask = reader.readInt();
		if ((siMask & 0x1) != 0)
			reader.readShort();
		if ((siMask & 0x2) != 0)
			reader.readShort();
		if ((siMask & 0x4) != 0)
			reader.readShort();
		if ((siMask & 0x40) != 0)
			reader.readShort();
		if ((siMask & 0x20) != 0)
			reader.readInt();
		if ((siMask & 0x200) != 0) {
			int count = reader.readInt();
			reader.readBytes(4 * count);
		}
	}
}
