/*
 * Base for records that keep their raw bytes. The constructor reads offset bytes, then seeks back
 * by the same count, so subclasses read the record again from its start. toString prints the
 * captured bytes in hex.
 */
package com.renririx.ooxml.filters.office2003.word;

public abstract class RecordBase {
	protected int offset;
	protected com.renririx.structuredstorage.reader.LittleEndianReader reader;

	public RecordBase(com.renririx.structuredstorage.reader.LittleEndianReader reader, Integer offset) {
		this.reader = reader;
		this.offset = offset;
		// Integer.MAX_VALUE skips the capture, so data stays null and the stream is not moved.
		if (this.offset != Integer.MAX_VALUE) {
			this.data = this.reader.readBytes(this.offset);
			// step back so the record's bytes can be read again by subclasses
			this.reader.getStream().seek(this.offset * (-1), 1);
		}
	}

	protected byte[] data;

	@Override
	public String toString() {
		return com.renririx.util.ByteUtils.toHexString(data);
	}
}
