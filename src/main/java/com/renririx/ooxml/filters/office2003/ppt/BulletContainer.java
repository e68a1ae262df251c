package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The outline text properties of PowerPoint 9 (0x0FAE): for each text, its slide and text type and its bullets.
 */
public class BulletContainer extends RecordContainer {
	public BulletContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
	}
}
