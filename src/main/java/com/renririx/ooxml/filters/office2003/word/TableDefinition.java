/*
 * Reads a fixed 16-byte table definition: a start position, eight skipped bytes, three one-byte
 * fields and a padding byte. It then rereads those 16 bytes into data.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;

public class TableDefinition extends ListInstance {
	public int startCp;
	public byte cellCount;
	public byte tableWidth;
	public byte tableFlags;
	
	public TableCell[] cells;
	
	public TableDefinition(LittleEndianReader reader, int offset){
		super(reader, new Integer(offset));
		long marker = super.reader.getStream().getPosition();
		
		startCp = super.reader.readInt();
		definitionId = startCp;
		// skip 8 bytes
		super.reader.readBytes(8);
		cellCount = super.reader.readByte();
		tableWidth = super.reader.readByte();
		
		tableFlags = super.reader.readByte();
		super.reader.readByte();
		
		// cells is only sized here; TableDefinitionList fills it once every definition has been
		// read.
		cells = new TableCell[cellCount];
		super.reader.getStream().seek(marker, 0);
		super.data = super.reader.readBytes(16);
	}
}
