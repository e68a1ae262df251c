package com.renririx.ooxml.filters.office2003.OfficeDrawing;

/**
 * Holds a shape property's id and its value
 *
 *
 *
 */
public final class OffsetEntry {

  public boolean flag1;
  public boolean complex;
  public int propertyId;
  public long value;
  public byte[] data;

  @Override
  public String toString(){
      return "" + this.propertyId + "  -->  " + this.value;
  }

}
