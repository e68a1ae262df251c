/*
 * Collects error bits in one int, 4 for drawing and 16 for layout, until clearFlags resets it to
 * zero.
 */
package com.renririx.ooxml;

public class StateFlags {
  private int flags = 0;
  
  public void setDrawError() {
    flags |= 4;
  }
  
  public void setLayoutError() {
    flags |= 16;
  }
  
  public int getFlags() {
    return flags;
  }
  
  public void clearFlags() {
    flags = 0;
  }
}
