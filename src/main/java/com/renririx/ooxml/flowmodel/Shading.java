/*
 * Stores a shading index, visibility, colour and transparency flag, all fixed by the constructor;
 * only the index and visibility can be read back.
 */
package com.renririx.ooxml.flowmodel;

import java.awt.Color;

public class Shading {
	  private int index = -1;
	  private boolean visible = false;
	  private Color color = null;
	  private boolean transparent = false;
	  public Shading(int index, boolean visible, Color color, boolean transparent) {
		this.index = index;
		this.visible = visible;
		this.color = color;
		this.transparent = transparent;
	}
	   
	  public int getIndex() {
		return index;
	}
	public boolean isVisible() {
		return visible;
	}
}
