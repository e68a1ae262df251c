/*
 * Reads little-endian ints from the table stream and turns consecutive pairs of them into six
 * parallel range lists. Each range is an IntPair of an absolute start and a length. The start is
 * the value plus a shared base offset, and the length is the difference to the next value. An
 * empty range is stored as null, so index i lines up across all six lists.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

import com.renririx.structuredstorage.reader.DataReader;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class ColumnRangeTable {
	public ArrayList sectionRanges;
	public ArrayList headerRanges;
	public ArrayList footerRanges;
	public ArrayList footnoteRanges;
	public ArrayList endnoteRanges;
	public ArrayList commentRanges;
	
	public ColumnRangeTable(WordDocumentReader reader){
	
		DataReader ler = new LittleEndianReader(reader.tableStream);
		
		sectionRanges = new ArrayList();
		headerRanges = new ArrayList();
		footerRanges = new ArrayList();
		footnoteRanges = new ArrayList();
		endnoteRanges = new ArrayList();
		commentRanges = new ArrayList();

		// plcfSize is a byte count, so dividing it by four gives the number of ints; the seek is
		// done before the first readInt.
		int[] pieceTable = new int[reader.fib.plcfSize / 4];
		reader.tableStream.seek(reader.fib.plcfOffset, 0);
		for(int i=0;i<pieceTable.length;i++){
			pieceTable[i] = ler.readInt();
		}


		// Each pass uses six values. For 20 ints, ranges is (20 - 8) / 6 = 2 and the highest index
		// read is 6 + 6 * 2 = 18, so the k + 1 lookups stay inside the array.
		int ranges = (pieceTable.length - 8) / (4 + 2);
		
		int baseOffset = reader.fib.plcfBaseOffset + reader.fib.plcfBaseDelta;
		
		// the ranges start after the first six entries
		int k = 6;
		
		// The lists are filled in the order header, footer, endnote, comment, section, footnote,
		// which is not the order the fields are declared in.
		for(int i=0;i<ranges;i++){
			if(pieceTable[k] == pieceTable[k + 1])
				headerRanges.add(null);
			else{
				headerRanges.add(new IntPair(baseOffset + pieceTable[k], 
					pieceTable[k + 1] - pieceTable[k]));
			}
			k++;

			if(pieceTable[k] == pieceTable[k + 1])
				footerRanges.add(null);
			else{
				footerRanges.add(new IntPair(baseOffset + pieceTable[k], 
					pieceTable[k + 1] - pieceTable[k]));
			}
			k++;
			
			if(pieceTable[k] == pieceTable[k + 1])
				endnoteRanges.add(null);
			else{
				endnoteRanges.add(new IntPair(baseOffset + pieceTable[k], 
					pieceTable[k + 1] - pieceTable[k]));
			}
			k++;
			
			if(pieceTable[k] == pieceTable[k + 1])
				commentRanges.add(null);
			else{
				commentRanges.add(new IntPair(baseOffset + pieceTable[k], 
					pieceTable[k + 1] - pieceTable[k]));
			}
			k++;
			
			if(pieceTable[k] == pieceTable[k + 1])
				sectionRanges.add(null);
			else{
				sectionRanges.add(new IntPair(baseOffset + pieceTable[k], 
					pieceTable[k + 1] - pieceTable[k]));
			}
			k++;
			
			if(pieceTable[k] == pieceTable[k + 1])
				footnoteRanges.add(null);
			else{
				footnoteRanges.add(new IntPair(baseOffset + pieceTable[k], 
					pieceTable[k + 1] - pieceTable[k]));
			}
			k++;

		}
	}
}
