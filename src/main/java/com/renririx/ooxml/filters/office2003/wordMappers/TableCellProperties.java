/*
 * Holds one cell's entry from a row's table data. TableCellMapper reads indent for vertical
 * alignment and start for the cell alignment.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.BorderRecord;

public class TableCellProperties{
    public byte format;
    public int kind;
    public int indent;
    public short width;
    public int level;
    public int start;
    public boolean keepNext;
    public boolean visible;
    public boolean keepLines;
    public BorderRecord borderTop,borderLeft,borderBottom,borderRight;
}
