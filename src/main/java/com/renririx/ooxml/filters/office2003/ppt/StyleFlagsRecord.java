/*
 * Decodes a run of text style properties. A 32-bit flag word says which optional fields follow,
 * and the constructor reads only those, in a fixed order. The has methods each test one mask of
 * that word, and getIndentLevel derives a level from textStyleValue.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

public class StyleFlagsRecord {
	public boolean hasBit24() {
		return (flagWord & 0x00800000) != 0;
	}

	public boolean hasFontSize() {
		return (flagWord & 0x00020000) != 0;
	}

	public boolean hasBit20() {
		return (flagWord & 0x00080000) != 0;
	}

	public boolean hasColor() {
		return (flagWord & 0x00040000) != 0;
	}

	public boolean hasFont() {
		return (flagWord & 0x00010000) != 0;
	}

	public boolean hasBit22() {
		return (flagWord & 0x00200000) != 0;
	}

	public boolean hasBit23() {
		return (flagWord & 0x00400000) != 0;
	}

	public int reserved;
	/** the number of characters the properties apply to */
	public int id;
	public int flagWord;
	public int textStyleValue;
	public int fontStyleValue;
	public int colorValue;
	public int lineValue;
	public int fillValue;
	public int fontSize;
	public int levelValue;
	public Border color;

	/**
	 * True when any of the low 16 bits is set; these bits decide whether textStyleValue is read.
	 */
	public boolean hasLowWordFlags() {
		return (flagWord & 0x0000FFFF) != 0;
	}

	/**
	 * Returns -1 when textStyleValue was not read; otherwise it returns bits 10 to 13 of that
	 * value, e.g. 0x0C00 gives 3.
	 */
	public int getIndentLevel() {
		if (!hasLowWordFlags()) {
			return -1;
		} else {
			int mask = 0x3C00;
			return (textStyleValue & mask) >> 10;
		}
	}

	public StyleFlagsRecord(LittleEndianReader reader) {
		try {
			// E.g. a flag word of 0x00030001 reads textStyleValue, fontStyleValue and fontSize, 6
			// bytes after the flag word; fields that are not read stay 0 and color stays null.
			this.flagWord = (int) reader.readUnsignedInt();
			// The read order differs from the bit order: low word, 0x10000, 0x200000, 0x400000,
			// 0x800000, 0x20000, 0x40000 (a Border), then 0x80000. Reordering these reads shifts
			// every later field.
			if (hasLowWordFlags()) {
				this.textStyleValue = reader.readUnsignedShort();
			}
			if(hasFont()) {
				this.fontStyleValue = reader.readUnsignedShort();
			}
			if(hasBit22()) {
				this.colorValue = reader.readUnsignedShort();
			}
			if(hasBit23()) {
				this.lineValue = reader.readUnsignedShort();
			}
			if(hasBit24()) {
				this.fillValue = reader.readUnsignedShort();
			}
			if(hasFontSize()) {
				this.fontSize = reader.readUnsignedShort();
			}
			if(hasColor()) {
				this.color = new Border(reader);
			}
			if(hasBit20()) {
				this.levelValue = reader.readUnsignedShort();
			}
		} catch(Exception ex) {
			throw ex;
		}
	}
}
