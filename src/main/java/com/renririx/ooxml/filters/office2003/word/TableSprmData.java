/*
 * Parses a table definition operand into cell boundaries and per-cell properties. A short operand
 * is not an error: only as many boundaries and whole cells are read as its bytes hold.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.filters.office2003.wordMappers.TableCellProperties;
import com.renririx.util.ByteUtils;

/**
 * The operand of the table definition (0xD608): the cell count, the cell boundaries in twips and
 * one 20-byte cell descriptor per cell (flags, width and four borders).
 */
public class TableSprmData {

	public short[] cellBoundaries;
	public TableCellProperties[] cells;

	public TableSprmData(byte[] operand) {
		// An empty operand gives a count of 0, so both arrays come out empty.
		int count = operand.length > 0 ? operand[0] & 0xff : 0;
		int pos = 1;
		// count cells need count + 1 boundaries, capped by the bytes left; e.g. count 3 with 5
		// bytes after the count byte reads min(4, 5 / 2) = 2 boundaries.
		cellBoundaries = new short[Math.max(0, Math.min(count + 1, (operand.length - pos) / 2))];
		for (int i = 0; i < cellBoundaries.length; i++, pos += 2)
			cellBoundaries[i] = ByteUtils.readShort(operand, pos);
		cells = new TableCellProperties[count];
		// A cell that does not fit whole in the remaining bytes stays null in cells.
		for (int i = 0; i < count && pos + 20 <= operand.length; i++, pos += 20) {
			TableCellProperties tc = new TableCellProperties();
			// Bits 0-1 are the kind, 2-4 the level, 5-6 the start, 7-8 the indent, 9-11 the format
			// and 12-14 the three flags. Bit 15 is not read.
			int flags = ByteUtils.readShort(operand, pos) & 0xffff;
			tc.kind = flags & 0x3;
			tc.level = (flags >> 2) & 0x7;
			tc.start = (flags >> 5) & 0x3;
			tc.indent = (flags >> 7) & 0x3;
			tc.format = (byte) ((flags >> 9) & 0x7);
			tc.keepNext = (flags & 0x1000) != 0;
			tc.visible = (flags & 0x2000) != 0;
			tc.keepLines = (flags & 0x4000) != 0;
			tc.width = ByteUtils.readShort(operand, pos + 2);
			tc.borderTop = new BorderRecord(copy(operand, pos + 4));
			tc.borderLeft = new BorderRecord(copy(operand, pos + 8));
			tc.borderBottom = new BorderRecord(copy(operand, pos + 12));
			tc.borderRight = new BorderRecord(copy(operand, pos + 16));
			cells[i] = tc;
		}
	}

	/**
	 * Returns the 4 bytes from at onward; the loop's pos + 20 <= length check keeps every border
	 * copy inside the operand.
	 */
	private static byte[] copy(byte[] b, int at) {
		byte[] r = new byte[4];
		System.arraycopy(b, at, r, 0, 4);
		return r;
	}
}
