/*
 * Reads a record after the RecordBase constructor: a packed byte, a code, a flags byte, ten extra
 * bytes and six longs of offsets. One or two zero-terminated UTF-16 little-endian strings follow.
 * findStringEnd measures each string without consuming it, so the readBytes after it takes exactly
 * the string plus its terminator.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.io.UnsupportedEncodingException;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class ShortTextRecord extends RecordBase {
  
  /* string fields */
  public String firstString, secondString;

  /* other fields */
  public byte level;
  public boolean hasSecondString;
  public byte kind;
  public short code;
  public byte flags;
  
  public byte[] extra;

  /* offset info */
  public Offsets offsets;
  
  public static final class Offsets {
  
    public long first, second, third, fourth, fifth, sixth;
  
  }
  
  public ShortTextRecord(LittleEndianReader lis, Integer offset) {
    super(lis, offset);
    // Taken before any read, so the check before the second string counts the bytes this record
    // has used so far.
    long start = this.reader.getStream().getPosition();
    byte levelByte = this.reader.readByte();
    
    this.level = (byte) (levelByte << 6 >> 6);
    this.hasSecondString = ByteUtils.isFlagSet(levelByte, 4);
    this.kind = (byte) (levelByte << 1 >> 4);
    this.code = this.reader.readShort();
    
    this.flags = this.reader.readByte();
    this.reader.readByte(); // dump second flag
    
    this.extra = this.reader.readBytes(10);
    
    this.offsets = new Offsets();
    this.offsets.first = this.reader.readLong();
    this.offsets.second = this.reader.readLong();
    this.offsets.third = this.reader.readLong();
    this.offsets.fourth = this.reader.readLong();
    
    this.offsets.fifth = this.reader.readLong();
    this.offsets.sixth = this.reader.readLong();
    
    {
      /* read string 1 */
      long start1, end1;
      start1 = lis.getStream().getPosition();
      end1 = findStringEnd(this.reader);
      
      try {
        this.firstString = new String(this.reader.readBytes((int) (end1 - start1)), "UnicodeLittle");
      } catch (UnsupportedEncodingException e) {}
      
      // Drops the terminator the read included. Bytes 41 00 42 00 00 00 give a length of 6 and
      // decode to A, B and a zero char, which leaves AB.
      this.firstString = this.firstString.replaceFirst("\000", "");
    }
    
    // a second string follows only while the record has bytes left
    if (this.reader.getStream().getPosition() - start < this.offset) {
      /* read string 2 */
      long start2, end2;
      // Example: with start 100 and offset 80, a first string ending at 160 gives 60 < 80, so a
      // second string is read; ending at 180, secondString stays null.
      start2 = lis.getStream().getPosition();
      end2 = findStringEnd(this.reader);
      
      try {
        this.secondString = new String(this.reader.readBytes((int) (end2 - start2)), "UnicodeLittle");
      } catch (UnsupportedEncodingException e) {}
      
      this.secondString = this.secondString.replaceFirst("\000", "");
    }
    
  }
  
  // scans past the terminating zero, then returns to where the scan began
  private long findStringEnd(LittleEndianReader lis) {
    long start = lis.getStream().getPosition();
    // Each step consumes two bytes, including the zero pair, so the returned end lies just past
    // the terminator.
    while (lis.readShort() != 0) {}
    long end = lis.getStream().getPosition();
    lis.getStream().seek(start, 0);
    return end;
  }

}
