/*
 * Reads a string table from the table stream at offset, in one of two layouts chosen by kind. Kind
 * 2 reads counted entries, each prefixed by a size byte. Any other kind reads counted strings,
 * each followed by a fixed number of extra bytes. Reading stops after count items or once the
 * position reaches offset plus length.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;

/**
 * A string table of the table stream (STTB). Kind 1 holds strings (names), kind 2 the font
 * table, whose entries are font descriptions (entries) prefixed by a one-byte size.
 */
public class RunProperties {

	public ArrayList names = new ArrayList();
	public ArrayList entries = new ArrayList();

	public RunProperties(int kind, StreamReader tableStream, long offset, long length) {
		// A zero or negative length leaves both lists empty and does not move the stream.
		if (length <= 0)
			return;
		LittleEndianReader r = new LittleEndianReader(tableStream);
		tableStream.seek(offset, 0);
		long end = offset + length;
		if (kind == 2) {
			int count = r.readUnsignedShort();
			// The second header word is read and not used.
			r.readUnsignedShort();
			for (int i = 0; i < count && r.getPosition() < end; i++) {
				int size = r.readUnsignedByte();
				long start = r.getPosition();
				entries.add(new ShortTextRecord(r, new Integer(size)));
				// Seeking to start plus size keeps the next entry aligned, however many bytes
				// ShortTextRecord consumed.
				tableStream.seek(start + size, 0);
			}
			return;
		}
		// A first word of 0xFFFF marks 16-bit characters; otherwise that word was the count, so
		// the stream goes back to offset to read it again.
		boolean extended = r.readUnsignedShort() == 0xFFFF;
		if (!extended)
			tableStream.seek(offset, 0);
		int count = r.readUnsignedShort();
		int extra = r.readUnsignedShort();
		// The end bound is checked only before each item, not inside it.
		for (int i = 0; i < count && r.getPosition() < end; i++) {
			StringBuilder sb = new StringBuilder();
			if (extended) {
				int chars = r.readUnsignedShort();
				for (int c = 0; c < chars; c++)
					sb.append(r.readChar());
			} else {
				int chars = r.readUnsignedByte();
				for (int c = 0; c < chars; c++)
					sb.append((char) r.readUnsignedByte());
			}
			names.add(sb.toString());
			r.readBytes(extra);
		}
	}
}
