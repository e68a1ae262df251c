/*
 * After the RecordBase constructor, reads one fixed record: five ints, a 16-bit flag word split
 * into booleans and bit fields, then a style index. The read order is the record layout, so moving
 * a read shifts every later field.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class FormatFlags extends RecordBase {

  public int shapeId, left, top, right, bottom;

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
    
    shapeId = this.reader.readInt();
    left = this.reader.readInt();
    top = this.reader.readInt();
    right = this.reader.readInt();
    bottom = this.reader.readInt();
    
    // The masks cover all 16 bits once: bit 0, bits 1 to 2 (6), 3 to 4 (24), 5 to 8 (480), 9 to 12
    // (7680), then bits 13, 14 and 15.
    char flags = this.reader.readChar();
    bold = ByteUtils.isFlagSet(flags, 1);
    level = ByteUtils.getMaskedValue(flags, 6);
    justification = ByteUtils.getMaskedValue(flags, 24);
    
    indentCode = (short) ByteUtils.getMaskedValue(flags, 480);
    
    spacing = (short) ByteUtils.getMaskedValue(flags, 7680);
    keepNext = ByteUtils.isFlagSet(flags, 8192);
    keepLines = ByteUtils.isFlagSet(flags, 16384);
    pageBreakBefore = ByteUtils.isFlagSet(flags, 32768);
    
    styleIndex = this.reader.readInt();
  }

}
