package com.renririx.ooxml.filters.office2003.OfficeDrawing;

/**
 * Holds an index and its offset
 *
 *
 *
 */
public final class OffsetEntry {

  public boolean flag1;
  public boolean flag2;
  public int index;
  public long offset;
  public byte[] data;

  @Override
  public String toString(){
      return "" + this.index + "  -->  " + this.offset;
  }

}
