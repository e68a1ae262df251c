/*
 * Reads one record as three shorts after RecordBase has captured and rewound its raw bytes. The
 * shorts are a start offset, a flags word and an option word. The option word's low byte is the
 * level, and its bits 8 to 12 are visible, bold, italic, underline and strike.
 */
package com.renririx.ooxml.filters.office2003.word;

public class FormattedRange extends RecordBase {

	public FormattedRange(com.renririx.structuredstorage.reader.LittleEndianReader reader, Integer offset) {
		super(reader, offset);
		startOffset = (int) reader.readShort();
		// The end starts equal to the start, because no separate end value is read here.
		endOffset = startOffset;
		flags = (int) reader.readShort();
		short opt = reader.readShort();
		level = com.renririx.util.ByteUtils.getMaskedValue(opt, 0xff);
		visible = com.renririx.util.ByteUtils.isFlagSet(opt, 0x100);
		bold = com.renririx.util.ByteUtils.isFlagSet(opt, 0x200);
		italic = com.renririx.util.ByteUtils.isFlagSet(opt, 0x400);
		underline = com.renririx.util.ByteUtils.isFlagSet(opt, 0x800);
		strike = com.renririx.util.ByteUtils.isFlagSet(opt, 0x1000);
	}

	public int startOffset;
	public int endOffset;
	public int flags;
	public int level;
	public boolean visible;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	public boolean strike;

}
