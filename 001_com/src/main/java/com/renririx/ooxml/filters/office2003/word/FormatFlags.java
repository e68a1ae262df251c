package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class FormatFlags extends RecordBase {

  public int firstInt, secondInt, thirdInt, fourthInt, fifthInt;

  public boolean bold;
  
  public int level;
  
  public int justification;
  
  public int indentCode;
  
  public int spacing;
  
  public boolean keepNext;
  
  public boolean keepLines;
  public boolean pageBreakBefore;
  
  public int styleIndex;

  public FormatFlags(LittleEndianReader reader, int offset) {
    super(reader, new Integer(offset));
    
    firstInt = this.reader.readInt();
    secondInt = this.reader.readInt();
    thirdInt = this.reader.readInt();
    fourthInt = this.reader.readInt();
    fifthInt = this.reader.readInt();
    
    char flags = this.reader.readChar();
    bold = ByteUtils.isSet(flags, 1);
    level = ByteUtils.getBits(flags, 6);
    justification = ByteUtils.getBits(flags, 24);
    
    indentCode = (short) ByteUtils.getBits(flags, 480);
    
    spacing = (short) ByteUtils.getBits(flags, 7680);
    keepNext = ByteUtils.isSet(flags, 8192);
    keepLines = ByteUtils.isSet(flags, 16384);
    pageBreakBefore = ByteUtils.isSet(flags, 32768);
    
    styleIndex = this.reader.readInt();
  }

}
