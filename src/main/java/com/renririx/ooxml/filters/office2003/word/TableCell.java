/*
 * Reads a 6-byte table cell record at the reader's current position: a 4-byte start position and a
 * 2-byte bit field. It then seeks back and rereads the same 6 bytes as the record's raw data.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class TableCell extends RecordBase {
	public int startCp;
	public byte level;
	public boolean topBorderSet;
	public boolean bottomBorderSet;
	
	public TableCell(LittleEndianReader reader, int offset){
		super(reader, new Integer(offset));
		long marker = super.reader.getStream().getPosition();
		
		startCp = super.reader.readInt();
		short bitFields = super.reader.readShort();
		// Bits 0-3 give the level (0 to 15), and bits 4 and 5 are the top and bottom border flags.
		level = (byte)(bitFields & 0b00001111);
		topBorderSet = ByteUtils.isFlagSet(bitFields, 0b00010000);
		bottomBorderSet = ByteUtils.isFlagSet(bitFields, 0b00100000);
		if(bottomBorderSet){
		}
		
		super.reader.getStream().seek(marker, 0);
		super.data = super.reader.readBytes(6);
	}
}
