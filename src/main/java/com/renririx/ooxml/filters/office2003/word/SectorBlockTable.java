/*
 * Parses 512-byte blocks of the word stream into sector ids and per-entry records. loadBlocks
 * reads each block's page number from the table stream and builds one SectorBlockTable per page. A
 * block holds count + 1 ints, then count 13-byte entries, with the count itself stored in the last
 * byte.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

import com.renririx.structuredstorage.reader.StreamReader;
import com.renririx.util.ByteUtils;

public class SectorBlockTable extends SectorChain {
	
	private SectorIndexEntry[] entries;
	public ComplexDocumentPart[] records;
	
	public SectorBlockTable(StreamReader data, int startIndex, StreamReader dataStream, byte[] buffer){
		mode = Mode.ALTERNATE;
		data.read(buffer, 0, 512, startIndex);
		
		sectorCount = buffer[511];
		// The count is a signed byte and must fit before byte 511. For example, 29 entries need
		// 120 + 377 = 497 bytes and pass, while 30 need 514 bytes and throw.
		if(sectorCount < 0 || 4 * (sectorCount + 1) + 13 * sectorCount > buffer.length - 1)
			throw new WordParseException("Cannot parse the sector block, the entry count doesn't fit the block");
		
		int pos = 0;
		
		sectorIds = new int[sectorCount + 1];

		for(int i=0;i<sectorIds.length;i++){
			sectorIds[i] = ByteUtils.readInt(buffer, pos);
			pos += 4;
		}
		entries = new SectorIndexEntry[sectorCount];
		records = new ComplexDocumentPart[sectorCount];
		int headerOffset = 4 * (sectorCount + 1);
		for(int i=0;i<entries.length;i++){
			byte[] nameBuffer = new byte[12];
			System.arraycopy(buffer, headerOffset + 1, nameBuffer, 0, nameBuffer.length);
			SectorIndexEntry entry = new SectorIndexEntry();
			byte[] indexBuffer = new byte[2];
			indexBuffer[0] = buffer[headerOffset];
			indexBuffer[1] = 0;
			entry.sectorIndex = ByteUtils.readChar(indexBuffer,0);

			entries[i] = entry;
			headerOffset += nameBuffer.length + 1;
			if(entry.sectorIndex == 0) {
				records[i] = new ComplexDocumentPart();
			}
			else {
				//read the record, its offset is given in words
				int length = 0xff & (buffer[entry.sectorIndex * 2]);
				// The index is doubled to give a byte offset. If the length byte there is zero,
				// the next byte is used as the length and the record starts one byte later. For
				// index 100 with bytes 0 and 5, the record is the 10 bytes starting at 202. If
				// both bytes are zero, records[i] stays null.
				boolean deltaLength = false;
				if(length == 0){
					length = 0xff & (buffer[entry.sectorIndex * 2 + 1]);
					deltaLength = true;
				}
				if(length != 0){
					int recordStart = entry.sectorIndex * 2 + (deltaLength ? 1 : 0) + 1;
					if(recordStart + length * 2 > buffer.length)
						throw new WordParseException("Cannot parse the sector block, a record exceeds the block");
					// The record is copied out because the same buffer is reused for every block
					// that loadBlocks reads.
					byte[] recordBuffer = new byte[length * 2];
					System.arraycopy(buffer, recordStart, recordBuffer, 0, recordBuffer.length);
					records[i] = new ComplexDocumentPart(recordBuffer, dataStream);
				}
			}
		}
	}
	
	public static ArrayList loadBlocks(FileInformationBlock fib, StreamReader word, StreamReader table, StreamReader data){
		ArrayList ret = new ArrayList();
		byte[] tableBuffer = new byte[fib.sectorTableSize];
		table.read(tableBuffer, 0, tableBuffer.length, fib.sectorTableOffset);
		
		//skip the positions that precede the page numbers
		int startOffset = (fib.sectorTableSize - 4) / 8 + 1;
		byte[] buffer = new byte[512];
		
		// The table holds count + 1 positions and then count page numbers, so its size is 8 *
		// count + 4. A 36-byte table gives startOffset 5 and four page numbers, and each page
		// number times 512 is a byte offset.
		for(int i=startOffset * 4;i<tableBuffer.length;i+=4){
			int bufferOffset = ByteUtils.readInt(tableBuffer, i) * 512;
			ret.add(new SectorBlockTable(word, bufferOffset, data, buffer));
		}
		buffer = null;
		return ret;
	}
	
	
	private final static class SectorIndexEntry{
		public char sectorIndex;
	}
}
