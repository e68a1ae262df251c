/*
 * Holds the mode, signed entry count and id array that ChainedSector fills.
 */
package com.renririx.ooxml.filters.office2003.word;

public class SectorChain {

  public int mode;
  public byte sectorCount;
  public int[] sectorIds;

  public static final class Mode {
    public static int NORMAL = 0, ALTERNATE = 1;
  }
  
}
