package com.renririx.ooxml.filters.office2003.ppt;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The PowerPoint 9 styles of a text (0x0FAC): one BulletRecord per paragraph run.
 */
public class BulletListRecord extends ShapeRecord2 {
	public ArrayList bullets = new ArrayList();

	public BulletListRecord(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		try {
			while (stream.getLength() - stream.getPosition() >= 12)
				bullets.add(new BulletRecord(stream));
		} catch (IndexOutOfBoundsException e) {
			// a damaged list keeps the runs read before it
		}
	}
}
