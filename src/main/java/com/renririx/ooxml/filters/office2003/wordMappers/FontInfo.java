/*
 * Parses a packed binary record into public fields, reading in a fixed order with pos advancing
 * past each field. The record holds a 4-byte marker, a 16-bit flag word split into bit fields, two
 * 16-bit values and one or two length-prefixed strings. An index follows, and whether it is
 * present depends on the pitch field.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.util.ByteUtils;
import com.renririx.util.StackTraces;

public class FontInfo {
	public int marker;
	public int pitch;
	public int kind;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	public int spacing;
	public int alignment;
	public boolean strike;
	public boolean hidden;
	public int weight;
	public int fontSize;
	public String name;
	public String altName;
	public int index;

	public FontInfo(byte[] fontInfo) {
		int pos = 0;
		this.marker = ByteUtils.readInt(fontInfo, pos);
		// Only a marker of 0xffffffff is parsed further. Any other marker leaves every other field
		// at its default.
		if (this.marker != 0xffffffff) {
			return;
		}
		pos += 4;

		char flags = ByteUtils.readChar(fontInfo, pos);

		this.pitch = ByteUtils.getMaskedValue(flags, 0x0003);
		this.kind = ByteUtils.getMaskedValue(flags, 0x007c);
		this.bold = ByteUtils.isFlagSet(flags, 0x0080);
		this.italic = ByteUtils.isFlagSet(flags, 0x0100);
		this.underline = ByteUtils.isFlagSet(flags, 0x0200);
		this.spacing = ByteUtils.getMaskedValue(flags, 0x0400);
		this.alignment = ByteUtils.getMaskedValue(flags, 0x3800);
		this.strike = ByteUtils.isFlagSet(flags, 0x4000);
		this.hidden = ByteUtils.isFlagSet(flags, 0x8000);
		pos += 2;

		this.weight = ByteUtils.readChar(fontInfo, pos);
		pos += 2;

		this.fontSize = ByteUtils.readChar(fontInfo, pos);
		pos += 2;

		this.name = StackTraces.readString(fontInfo, pos);
		// The name is skipped by its 16-bit count times 2, plus 2 bytes for the count, and then 2
		// more bytes. A count of 5 moves pos on by 14.
		pos += ByteUtils.readChar(fontInfo, pos) * 2 + 2;
		pos += 2;

		// Pitch 0 brings a second string, while pitch 1 or 2 brings the 16-bit index instead.
		if (this.pitch == 0) {
			this.altName = StackTraces.readString(fontInfo, pos);
			pos += this.altName.length() * 2;
			pos += 2;
			pos += 2;
		}
		if (this.pitch == 1 || this.pitch == 2) {
			this.index = ByteUtils.readChar(fontInfo, pos);
			pos += 2;
		}
	}
}
