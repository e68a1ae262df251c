/*
 * Decodes a border description from an 8-byte or a 4-byte buffer into public fields. A buffer that
 * passes the sum check is only flagged invalid, and any other length throws WordParseException.
 */
package com.renririx.ooxml.filters.office2003.word;

public class BorderRecord {

	public int lineStyle;
	public byte borderType;
	public byte colorIndex;
	public long spacing;
	public int width;
	public boolean shadow;
	public boolean frame;
	public boolean invalid;

	public BorderRecord() {
	}

	public BorderRecord(byte[] data) {
		// Checked before the length, so a matching buffer of any length is flagged invalid instead
		// of throwing, and all other fields keep their defaults.
		if (com.renririx.util.ByteUtils.sum(data) == data.length * (-1))
			invalid = true;
		else if (data.length == 8) {
			this.lineStyle = com.renririx.util.ByteUtils.readInt(data, 0);
			this.spacing = 0;
			this.borderType = data[4];
			this.colorIndex = data[5];
			short bitField = com.renririx.util.ByteUtils.readShort(data, 6);
			// The low five bits hold the width (0 to 31), and masks 32 and 64 in the same short
			// give shadow and frame.
			this.width = bitField & 0x1f;
			this.shadow = com.renririx.util.ByteUtils.isFlagSet(bitField, 32);
			this.frame = com.renririx.util.ByteUtils.isFlagSet(bitField, 64);
		} else if (data.length == 4) {
			char value = com.renririx.util.ByteUtils.readChar(data, 0);
			// The low byte of the first char is the border type and the high byte is the color
			// index, e.g. 0x0A05 gives type 5 and color 10.
			this.borderType = (byte) (value & 0xff);
			this.colorIndex = (byte) ((value & 0xff00) >> 8);
			value = com.renririx.util.ByteUtils.readChar(data, 2);
			this.spacing = value & 0xff;
			// In the second char the low byte is the spacing and bits 8 to 12 are the width, e.g.
			// 0x0304 gives spacing 4 and width 3.
			this.width = (value & 0x1f00) >> 8;
		} else {
			throw new WordParseException(
					"Cannot parse the struct BRC, the length of the struct doesn't match");
		}
	}
}
