/*
 * Reads a main master as a SlideContainer; the constructor only forwards the header, so all
 * parsing and the info field come from that class.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A main master (0x03F8).
 */
public class SectionProperties extends SlideContainer {
	public SectionProperties(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
	}
}
