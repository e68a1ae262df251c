/*
 * Decodes the record body as a UTF-16LE string, reading at most the declared length and never past
 * the bytes left in stream.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

import java.io.UnsupportedEncodingException;

public class CStringAtom extends ShapeRecord2 {
	public String text;

	public CStringAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

		 long available = stream.getLength() - stream.getPosition();
		 // E.g. a length of 20 with only 12 bytes left reads 12 bytes, which is six characters; an
		 // odd trailing byte decodes to a replacement character.
		 int size = (int) Math.max(0, Math.min(length.longValue(), available));
		 byte[] temp = new byte[size];
		 stream.read(temp, 0, size);
		 try {
			text = new String(temp, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
		}
	}
}
