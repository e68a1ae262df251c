/*
 * Builds the list only when tableRowSize is positive: a short count at tableRowOffset, then that
 * many rows, then the cells of each row.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;

public class TableRowList extends ListDefinitionList {
	public TableRowList(FileInformationBlock fib, StreamReader reader)
	{
		if(fib.tableRowSize > 0)
		{
			LittleEndianReader ler = new LittleEndianReader(reader);
			ler.getStream().seek(fib.tableRowOffset, 0);
			short entryCount = ler.readShort();
			
			for(int i=0;i<entryCount;i++)
			{		
				super.add(new TableRow(ler, Integer.MAX_VALUE));
			}
			
			// Cells are read after all rows, row by row. Each cell is parsed as a StyleSheetEntry,
			// whose final reread leaves the stream at the start of the next cell.
			for(int i=0;i<entryCount;i++)
			{
				TableRow row = (TableRow)get(i);
				for(int j=0;j<row.cells.length;j++)
				{
					row.cells[j] = new StyleSheetEntry(ler, Integer.MAX_VALUE);
				}
			}
		}
	}
}
