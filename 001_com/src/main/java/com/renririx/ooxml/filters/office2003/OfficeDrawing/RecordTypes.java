package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.util.Hashtable;

/**
 * The classes of the Office drawing records by record type.
 */
public class RecordTypes {

	private static final Hashtable classes = new Hashtable();

	static {
		put(0xF000, DrawingContainer.class);
		put(0xF001, BlipStore.class);
		put(0xF002, ChildContainer.class);
		put(0xF003, IndexedShapeContainer.class);
		put(0xF004, PropertyListContainer.class);
		put(0xF005, DrawingContainer.class);
		put(0xF007, BlipStoreEntry.class);
		put(0xF009, ClientAnchorRecord.class);
		put(0xF00A, ShapeRecord.class);
		put(0xF00B, PropertyTable.class);
		put(0xF00D, BlobContainer.class);
		put(0xF00F, RectangleRecord.class);
		put(0xF010, AnchorRecord.class);
		put(0xF011, PayloadContainer.class);
		put(0xF01A, DecompressedPicture.class);
		put(0xF01B, DecompressedPicture.class);
		put(0xF01C, DecompressedPicture.class);
		put(0xF01D, BinaryRecord.class);
		put(0xF01E, BinaryRecord.class);
		put(0xF01F, BinaryRecord.class);
		put(0xF029, BinaryRecord.class);
		put(0xF02A, BinaryRecord.class);
		put(0xF121, PropertyTable.class);
		put(0xF122, PropertyTable.class);
	}

	/**
	 * Adds or replaces the class of a record type.
	 */
	public static void put(int type, Class recordClass) {
		classes.put(new Integer(type), recordClass);
	}

	/**
	 * @return the class of the record type, or null when it has none of its own
	 */
	public static Class classOf(int type) {
		return (Class) classes.get(new Integer(type));
	}
}
