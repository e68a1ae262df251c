package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.util.ArrayList;
import java.util.Hashtable;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The properties of a shape (0xF00B, and the secondary 0xF121 and tertiary 0xF122 tables). The
 * instance is the number of properties; each is a 2-byte id with flags and a 4-byte value. The
 * data of complex properties follows the list, in list order, the value giving its length.
 */
public class PropertyTable extends ShapeRecord2 {

	public ArrayList entries = new ArrayList();
	/** Integer property id to OffsetEntry */
	public Hashtable entriesById = new Hashtable();

	public PropertyTable(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
		int count = this.instance;
		for (int i = 0; i < count && stream.getLength() - stream.getPosition() >= 6; i++) {
			int id = stream.readUnsignedShort();
			OffsetEntry entry = new OffsetEntry();
			entry.propertyId = id & 0x3FFF;
			entry.flag1 = (id & 0x4000) != 0;
			entry.complex = (id & 0x8000) != 0;
			entry.value = stream.readUnsignedInt();
			entries.add(entry);
		}
		for (int i = 0; i < entries.size(); i++) {
			OffsetEntry entry = (OffsetEntry) entries.get(i);
			if (entry.complex) {
				long left = stream.getLength() - stream.getPosition();
				entry.data = stream.readBytes((int) Math.max(0, Math.min(entry.value, left)));
			}
			entriesById.put(new Integer(entry.propertyId), entry);
		}
	}
}
