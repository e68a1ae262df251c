/*
 * Keeps one shared table from record type number to the class that ShapeRecord2.readRecord builds
 * for that type. The static block fills it with the drawing types and the presentation types when
 * the class is loaded. put can add or replace entries later, and classOf is the lookup. Several
 * types share one class, such as the five picture types read as BinaryRecord.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.util.Hashtable;

import com.renririx.ooxml.filters.office2003.ppt.*;

/**
 * The classes of the Office drawing and presentation records by record type.
 */
public class RecordTypes {

	/**
	 * Keys are Integer record types and values are Class objects; Hashtable synchronizes each get
	 * and put.
	 */
	private static final Hashtable classes = new Hashtable();

	static {
		// Each class here needs a public constructor taking (LittleEndianReader, Long, Long, Long,
		// Long), because readRecord looks it up by exactly that signature through reflection and
		// fails otherwise.
		put(0xF000, DrawingContainer.class);
		put(0xF001, GroupShapeContainer.class);
		put(0xF002, ChildContainer.class);
		put(0xF003, IndexedShapeContainer.class);
		put(0xF004, PropertyListContainer.class);
		// Like 0xF000, the 0xF005 type is read as a plain DrawingContainer, which reads its
		// children through RecordContainer.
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
		// presentation records
		put(0x03E8, PPDrawingContainer.class);
		put(0x03E9, DocumentAtomContainer.class);
		// Three types, 0x03EE, 0x03F0 and 0x0FC9, all map to SlideContainer.
		put(0x03EE, SlideContainer.class);
		put(0x03EF, SlideAtomContainer.class);
		put(0x03F0, SlideContainer.class);
		put(0x03F2, SlidePersistContainer.class);
		put(0x03F3, RecordInfo.class);
		put(0x03F8, SectionProperties.class);
		put(0x03F9, SlideShowSlideInfoAtom.class);
		put(0x0409, ExObjListContainer.class);
		put(0x040B, SlideDrawingRecord.class);
		put(0x040C, ShapeContainer.class);
		put(0x07D0, RunProperties.class);
		put(0x07D5, NestedShapeContainer.class);
		put(0x07F0, ColorTableAtom.class);
		put(0x0BC3, ParagraphSettingsRecord.class);
		put(0x0F9E, TextReferenceRecord.class);
		put(0x0F9F, TextRecord.class);
		put(0x0FA0, TextCharsRecord.class);
		put(0x0FA1, StyleTextRecord.class);
		put(0x0FA3, TextStyleRecord.class);
		put(0x0FA6, TextStyleAtom.class);
		put(0x0FA8, TextBytesRecord.class);
		put(0x0FAC, BulletListRecord.class);
		put(0x0FAE, BulletContainer.class);
		put(0x0FAF, SlideKeyRecord.class);
		put(0x0FB7, PptStringRecord.class);
		put(0x0FC3, ExOleObjAtomContainer.class);
		put(0x0FC8, KinsokuContainer.class);
		put(0x0FC9, SlideContainer.class);
		put(0x0FCC, ExEmbedContainer.class);
		put(0x0FD8, SlideNumberMCAtom.class);
		put(0x0FDF, TextSpan.class);
		put(0x0FEE, ExControlContainer.class);
		put(0x0FF0, SlideListWithTextContainer.class);
		put(0x0FF5, TextRulerAtom.class);
		put(0x0FF6, SlideHeaderAtom.class);
		put(0x1388, TagListContainer.class);
		put(0x138A, ExtendedStringRecord.class);
		put(0x138B, TagDataContainer.class);
		put(0x1772, PersistDirectoryBlock.class);
	}

	/**
	 * Adds or replaces the class of a record type.
	 */
	public static void put(int type, Class recordClass) {
		// A second put for the same type overwrites the first, so the last registration wins.
		classes.put(new Integer(type), recordClass);
	}

	/**
	 * @return the class of the record type, or null when it has none of its own
	 */
	public static Class classOf(int type) {
		// The int is boxed as in put, so keys match by value. On null, readRecord reads a version
		// 0xF record as a RecordContainer and any other record as a plain ShapeRecord2.
		return (Class) classes.get(new Integer(type));
	}
}
