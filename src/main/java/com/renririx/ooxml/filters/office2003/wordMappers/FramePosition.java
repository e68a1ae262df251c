/*
 * Holds a frame's vertical and horizontal position values, each paired with a type that defaults
 * to "absolute".
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

public class FramePosition {

          public String verticalType = "absolute";
          public String verticalValue;
          public String horizontalType = "absolute";
          public String horizontalValue;
}
