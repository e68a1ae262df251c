/*
 * Reads a 28-byte table row record from the reader's current position: start and end positions,
 * nine cell boundaries, a flag byte and an extra byte. It then rereads all 28 bytes as raw data.
 * The cells array is only sized here, with one slot for a single-cell row and nine otherwise, so
 * its entries stay null.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class TableRow extends ListDefinition {
	
	public StyleSheetEntry[] cells;
	public int startCp;
	public int endCp;
	public short[] cellBoundaries;
	public boolean singleCell;
	public boolean keepTogether;
	public boolean headerRow;
	public boolean cantSplit;
	public boolean autoFit;
	public byte extraFlags;
	
	public TableRow(LittleEndianReader reader, int offset){
		super(reader, new Integer(offset));
		long marker = super.reader.getStream().getPosition();
		
			startCp = super.reader.readInt();
			id = startCp;
			endCp = super.reader.readInt();
			
			cellBoundaries = new short[9];
			for(int i=0;i<9;i++){
				cellBoundaries[i] = super.reader.readShort();
			}
			byte flags = super.reader.readByte();
			singleCell = ByteUtils.isFlagSet(flags, 0b00000001);
			if(singleCell)
				cells = new StyleSheetEntry[1];
			else
				cells = new StyleSheetEntry[9];
			keepTogether = ByteUtils.isFlagSet(flags, 0b00000010);
			headerRow = ByteUtils.isFlagSet(flags, 0b00000100);
			cantSplit = ByteUtils.isFlagSet(flags, 0b00001000);
			autoFit = ByteUtils.isFlagSet(flags, 0b00010000);

			extraFlags = super.reader.readByte();
			// keep the raw bytes of the record
			super.reader.getStream().seek(marker, 0);
			// 28 is 4 + 4 + 9 * 2 + 1 + 1, the bytes read above, so the stream ends just past the
			// record again.
			super.data = super.reader.readBytes(28);
	}
}
