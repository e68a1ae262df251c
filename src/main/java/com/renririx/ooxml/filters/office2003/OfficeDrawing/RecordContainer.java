package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.util.ArrayList;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A record whose body is a sequence of records, read into children.
 */
public class RecordContainer extends ShapeRecord2 {

	public ArrayList children = new ArrayList();

	public RecordContainer(LittleEndianReader reader, long size, long type, long version, long instance) {
		super(reader, size, type, version, instance);
		while (stream.getLength() - stream.getPosition() >= HEADER_SIZE) {
			ShapeRecord2 child = readRecord(stream);
			child.parent = this;
			children.add(child);
		}
	}

	public RecordContainer(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		this(reader, size.longValue(), type.longValue(), version.longValue(), instance.longValue());
	}

	/**
	 * @return the first direct child of that class, or null
	 */
	public Object findChildOfClass(Class c) {
		for (int i = 0; i < children.size(); i++)
			if (c.isInstance(children.get(i)))
				return children.get(i);
		return null;
	}

	/**
	 * @return the direct children of that class
	 */
	public ArrayList findChildrenOfClass(Class c) {
		ArrayList found = new ArrayList();
		for (int i = 0; i < children.size(); i++)
			if (c.isInstance(children.get(i)))
				found.add(children.get(i));
		return found;
	}
}
