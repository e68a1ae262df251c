package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.util.ArrayList;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * One shape (0xF004): its ShapeRecord, property tables, anchor and client records.
 */
public class PropertyListContainer extends DrawingContainer {

	/** position among the children of the enclosing drawing or group */
	public int index;

	public PropertyListContainer(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
	}

	/**
	 * @return the OffsetEntry properties of all property tables of the shape, in record order
	 */
	public ArrayList getProperties() {
		ArrayList props = new ArrayList();
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof PropertyTable)
				props.addAll(((PropertyTable) children.get(i)).entries);
		return props;
	}
}
