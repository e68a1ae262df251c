/*
 * Plain mutable holder pairing an int record type with a ChildContainer; it has no behavior.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ChildContainer;

public final class DrawingRecordEntry {
	public int recordType;
	public ChildContainer container;
}
