package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;

/**
 * The style sheet of a Word binary file (at fcStshf in the table stream): a header (STSHI) and
 * one style definition per style index, null for unused indexes.
 */
public class StyleTable {

	public Header header = new Header();
	public ArrayList styles = new ArrayList();

	public static final class Header {
		public int count;
		public int baseSize;
		/** the default fonts: ASCII, East Asian, other and complex script */
		public int[] fontIndexes = new int[4];
	}

	public StyleTable(FileInformationBlock fib, StreamReader tableStream, StreamReader dataStream) {
		if (fib.lcbEntry1 <= 0)
			return;
		LittleEndianReader r = new LittleEndianReader(tableStream);
		tableStream.seek(fib.fcEntry1, 0);
		int headerSize = r.readUnsignedShort();
		long headerStart = r.getPosition();
		header.count = r.readUnsignedShort();
		header.baseSize = r.readUnsignedShort();
		r.readBytes(8);
		header.fontIndexes[0] = r.readUnsignedShort();
		header.fontIndexes[1] = r.readUnsignedShort();
		header.fontIndexes[2] = r.readUnsignedShort();
		if (headerSize >= 20)
			header.fontIndexes[3] = r.readUnsignedShort();
		tableStream.seek(headerStart + headerSize, 0);
		for (int i = 0; i < header.count; i++) {
			int size = r.readUnsignedShort();
			if (size == 0) {
				styles.add(null);
				continue;
			}
			byte[] std = r.readBytes(size);
			styles.add(new StyleDefinition(std, header.baseSize));
		}
	}
}
