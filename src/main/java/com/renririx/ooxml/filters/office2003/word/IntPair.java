/*
 * A mutable holder for two int values that are set at construction.
 */
package com.renririx.ooxml.filters.office2003.word;

public class IntPair {
	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	public int first;
	public int second;
}
