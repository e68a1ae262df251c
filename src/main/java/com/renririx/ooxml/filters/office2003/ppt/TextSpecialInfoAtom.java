/*
 * Reads two bytes: the first, unsigned, as charCount (0 to 255), and the second as a signed byte
 * into levelFlags, so 0xFF gives -1.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class TextSpecialInfoAtom extends ShapeRecord2 {
	public int charCount;
	public byte levelFlags;

	public TextSpecialInfoAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

		 charCount = stream.readUnsignedByte();  // 0
		 levelFlags = stream.readByte(); //1
	}
}
