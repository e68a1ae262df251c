/*
 * Reads a shape id and a 4-byte flag word from the body and splits the flag word into one boolean
 * for each of bits 0x1 to 0x800. The shape type comes from the header instance rather than the
 * body and is turned into a ShapeType preset.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ShapeType;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The shape record (0xF00A): shape id and flags; the instance is the shape type.
 */
public class ShapeRecord extends ShapeRecord2 {

	public int shapeId;
	public long flags;
	public boolean isGroup;
	public boolean isChild;
	public boolean isPatriarch;
	public boolean isDeleted;
	public boolean isOleShape;
	public boolean hasMaster;
	public boolean flipHorizontal;
	public boolean flipVertical;
	public boolean isConnector;
	public boolean hasAnchor;
	public boolean isBackground;
	public boolean hasShapeType;
	/** the preset of the shape type, null when the type has none (custom shapes, connectors) */
	public ShapeType shapeType;

	public ShapeRecord(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
		shapeId = stream.readInt();
		// The value is read unsigned so that all 32 bits fit in the long; only the low twelve bits
		// are decoded below.
		flags = stream.readUnsignedInt();
		isGroup = (flags & 0x1) != 0;
		isChild = (flags & 0x2) != 0;
		isPatriarch = (flags & 0x4) != 0;
		isDeleted = (flags & 0x8) != 0;
		isOleShape = (flags & 0x10) != 0;
		hasMaster = (flags & 0x20) != 0;
		flipHorizontal = (flags & 0x40) != 0;
		flipVertical = (flags & 0x80) != 0;
		isConnector = (flags & 0x100) != 0;
		hasAnchor = (flags & 0x200) != 0;
		isBackground = (flags & 0x400) != 0;
		hasShapeType = (flags & 0x800) != 0;
		// forId builds a new object on each call and returns null for numbers it has no case for.
		// Instance 1 gives a RectangleShapeType, while instance 0 gives null.
		shapeType = ShapeType.forId(this.instance);
	}

	/**
	 * Returns the raw instance, which stays available even when shapeType is null.
	 */
	public long getShapeTypeCode() {
		return this.instance;
	}
}
