/*
 * Wraps one float, fixed by the constructor and readable only through getValue.
 */
package com.renririx.ooxml.flowmodel;

public class Measure {
	protected float value = -1;
	public Measure(float value) {
		this.value = value;
	}
	public float getValue(){
		return value;
	}
}
