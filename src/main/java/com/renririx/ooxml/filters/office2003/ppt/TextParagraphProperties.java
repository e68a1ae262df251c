/*
 * Parses paragraph properties selected by a mask. Each field is read only when its bit is set, in
 * the fixed order of the reads below, not in bit order. The has methods test the same bits, so a
 * caller can tell an absent field from a zero. The reader is left just past the last selected
 * field; StyleTextRecord and TextStyleRecord read the character properties from that position
 * next.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The paragraph properties of a text run or text style level (a TextPFException): a mask, then
 * the fields it selects, in file order. id is the number of characters the properties apply to.
 */
public class TextParagraphProperties {
	public int id;
	/**
	 * Not read here: StyleTextRecord and TextStyleRecord set it after construction.
	 */
	public int level;
	public int mask;
	public int bulletFlags;
	public char bulletChar;
	public int bulletFont;
	public int bulletSize;
	/**
	 * Stays null unless bit 0x20 is set.
	 */
	public Border bulletColor;
	public int alignment;
	public int lineSpacing;
	public int spaceBefore;
	public int spaceAfter;
	public int leftMargin;
	public int indent;
	public int defaultTabSize;
	public ParagraphInfo tabStops;
	public int superscript;
	public int wrapFlags;
	public int textDirection;

	public TextParagraphProperties(LittleEndianReader reader) {
		mask = reader.readInt();
		// Any of the four low bits brings in one shared word, so a mask of 0x01 alone still
		// consumes two bytes.
		if ((mask & 0x0F) != 0)
			bulletFlags = reader.readUnsignedShort();
		// 0x80 is read before 0x10, 0x40 and 0x20; changing this order misaligns every later
		// field.
		if ((mask & 0x80) != 0)
			bulletChar = reader.readChar();
		if ((mask & 0x10) != 0)
			bulletFont = reader.readUnsignedShort();
		if ((mask & 0x40) != 0)
			bulletSize = reader.readShort();
		if ((mask & 0x20) != 0)
			bulletColor = new Border(reader);
		if ((mask & 0x800) != 0)
			alignment = reader.readUnsignedShort();
		if ((mask & 0x1000) != 0)
			lineSpacing = reader.readShort();
		if ((mask & 0x2000) != 0)
			spaceBefore = reader.readShort();
		if ((mask & 0x4000) != 0)
			spaceAfter = reader.readShort();
		// Left margin (0x100) and indent (0x400) come after the spacing fields, although their
		// bits are lower.
		if ((mask & 0x100) != 0)
			leftMargin = reader.readShort();
		if ((mask & 0x400) != 0)
			indent = reader.readShort();
		if ((mask & 0x8000) != 0)
			defaultTabSize = reader.readShort();
		// Variable length: a count, then four bytes per stop, so everything after it depends on
		// that count.
		if ((mask & 0x100000) != 0)
			tabStops = new ParagraphInfo(reader);
		if ((mask & 0x10000) != 0)
			superscript = reader.readUnsignedShort();
		// Any of the three bits 0x20000, 0x40000 or 0x80000 brings in one shared word.
		if ((mask & 0xE0000) != 0)
			wrapFlags = reader.readUnsignedShort();
		if ((mask & 0x200000) != 0)
			textDirection = reader.readUnsignedShort();
	}

	/** @return the bullet flags (has bullet, has font, has color, has size) that the mask selects */
	public int getBulletFlags() {
		// Flags that the mask does not select are dropped: bulletFlags 0x0F with mask 0x05 gives
		// 0x05.
		return bulletFlags & mask & 0x0F;
	}

	public boolean hasAlignment() {
		return (mask & 0x800) != 0;
	}

	public boolean hasBulletChar() {
		return (mask & 0x80) != 0;
	}

	public boolean hasBulletFont() {
		return (mask & 0x10) != 0;
	}

	public boolean hasBulletSize() {
		return (mask & 0x40) != 0;
	}

	public boolean hasBulletColor() {
		return (mask & 0x20) != 0;
	}

	public boolean hasLineSpacing() {
		return (mask & 0x1000) != 0;
	}

	public boolean hasSpaceBefore() {
		return (mask & 0x2000) != 0;
	}

	public boolean hasSpaceAfter() {
		return (mask & 0x4000) != 0;
	}

	public boolean hasLeftMargin() {
		return (mask & 0x100) != 0;
	}

	public boolean hasIndent() {
		return (mask & 0x400) != 0;
	}

	public boolean hasSuperscript() {
		return (mask & 0x10000) != 0;
	}
}
