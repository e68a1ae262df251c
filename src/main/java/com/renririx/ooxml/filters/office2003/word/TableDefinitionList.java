/*
 * Builds the list only when tableDefinitionSize is positive: an int count at
 * tableDefinitionOffset, then that many 16-byte definitions, then their cells.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;

public class TableDefinitionList extends ArrayList {
	public TableDefinitionList(FileInformationBlock fib, StreamReader reader)
	{
		if(fib.tableDefinitionSize > 0)
		{
			LittleEndianReader ler = new LittleEndianReader(reader);
			ler.getStream().seek(fib.tableDefinitionOffset, 0);
			int entryCount = ler.readInt();
			
			for(int i=0;i<entryCount;i++)
			{		
				super.add(new TableDefinition(ler, 16));
			}
			
			// All cells come after all definitions in the stream, so they are read in a second
			// pass, in definition order, with each definition taking cellCount cells.
			for(int i=0;i<entryCount;i++)
			{
				for(int j=0;j<((TableDefinition)get(i)).cellCount;j++)
				{
					((TableDefinition)get(i)).cells[j] = new TableCell(ler, 6);
				}
			}
		}
	}
}
