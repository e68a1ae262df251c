package com.renririx.ooxml.dml;

/**
 * The settings of a path gradient (a:path); copied with the gradient fill that holds them.
 */
public class GradientPath implements Cloneable {
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
