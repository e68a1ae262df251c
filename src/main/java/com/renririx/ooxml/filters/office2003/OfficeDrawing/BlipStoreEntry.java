package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * An entry of the picture store (0xF007). The instance is the picture type (2 EMF, 3 WMF, 4 PICT,
 * 5 JPEG, 6 PNG, 7 DIB, 17 TIFF, 18 CMYK JPEG). The picture is either embedded after the entry
 * (blip) or kept at offset in the delay stream (the WordDocument or Pictures stream).
 */
public class BlipStoreEntry extends ShapeRecord2 {

	public int typeWin32;
	public int typeMac;
	public byte[] uid;
	public int tag;
	public long blipSize;
	public long refCount;
	/** position of the picture record in the delay stream */
	public long offset;
	public String name;
	/** the picture record embedded in this entry, or null */
	public ShapeRecord2 blip;

	public BlipStoreEntry(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
		typeWin32 = stream.readUnsignedByte();
		typeMac = stream.readUnsignedByte();
		uid = stream.readBytes(16);
		tag = stream.readUnsignedShort();
		blipSize = stream.readUnsignedInt();
		refCount = stream.readUnsignedInt();
		offset = stream.readUnsignedInt();
		stream.readUnsignedByte();
		int nameLength = stream.readUnsignedByte();
		stream.readUnsignedByte();
		stream.readUnsignedByte();
		if (nameLength > 0) {
			byte[] n = stream.readBytes(nameLength);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i + 1 < n.length; i += 2) {
				char c = (char) ((n[i] & 0xff) | ((n[i + 1] & 0xff) << 8));
				if (c != 0)
					sb.append(c);
			}
			name = sb.toString();
		}
		if (stream.getLength() - stream.getPosition() >= HEADER_SIZE)
			blip = readRecord(stream);
	}
}
