package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;

/**
 * A record of an Office drawing or PowerPoint stream: an 8-byte header (version and instance,
 * type, body size) and a body. Subclasses read their fields from stream, which holds the body
 * alone; while a subclass constructor runs, reader stands at the start of the body. readRecord
 * picks the class by the record type (RecordTypes; types without a class of their own are read
 * as ShapeRecord2 or, for version 0xF, RecordContainer) and leaves the reader after the record.
 */
public class ShapeRecord2 {

	public static final int HEADER_SIZE = 8;

	/** the reader the record was read from */
	protected LittleEndianReader reader;
	/** the body of the record */
	protected LittleEndianReader stream;

	public long recordType;
	public int version;
	public int instance;
	/** the instance, for shapes their shape type */
	public long typeCode;
	public long bodySize;
	/** position of the body in the reader */
	public long bodyOffset;

	protected RecordContainer parent;

	protected ShapeRecord2() {
	}

	public ShapeRecord2(LittleEndianReader reader, long size, long type, long version, long instance) {
		this.reader = reader;
		this.bodySize = size;
		this.recordType = type;
		this.version = (int) version;
		this.instance = (int) instance;
		this.typeCode = instance;
		this.bodyOffset = reader.getPosition();
		long available = reader.getLength() - bodyOffset;
		int n = (int) Math.max(0, Math.min(size, available));
		byte[] body = reader.readBytes(n);
		reader.seek(bodyOffset, 0);
		this.stream = new LittleEndianReader(body);
	}

	/**
	 * Reads the record at the reader's position and moves the reader after it.
	 */
	public static ShapeRecord2 readRecord(LittleEndianReader reader) {
		long start = reader.getPosition();
		int versionInstance = reader.readUnsignedShort();
		int type = reader.readUnsignedShort();
		long size = reader.readUnsignedInt();
		long version = versionInstance & 0x000F;
		long instance = versionInstance >> 4;
		if (start + HEADER_SIZE + size > reader.getLength())
			throw new IndexOutOfBoundsException("Record 0x" + Integer.toHexString(type) + " of " + size
					+ " bytes runs past the end of the stream");
		ShapeRecord2 record;
		Class c = RecordTypes.classOf(type);
		try {
			if (c == null)
				record = version == 0xF ? new RecordContainer(reader, size, type, version, instance)
						: new ShapeRecord2(reader, size, type, version, instance);
			else {
				Constructor ctor = c.getConstructor(new Class[] { LittleEndianReader.class, Long.class, Long.class,
						Long.class, Long.class });
				record = (ShapeRecord2) ctor.newInstance(new Object[] { reader, new Long(size), new Long(type),
						new Long(version), new Long(instance) });
			}
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			throw new RuntimeException(t);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Cannot read record 0x" + Integer.toHexString(type), e);
		}
		reader.seek(start + HEADER_SIZE + size, 0);
		return record;
	}

	public static ShapeRecord2 readRecord(StreamReader stream) {
		return readRecord(new LittleEndianReader(stream));
	}

	public RecordContainer getParent() {
		return parent;
	}

	/**
	 * @return the nearest enclosing record of that class, or null
	 */
	public ShapeRecord2 findParentOfClass(Class c) {
		for (ShapeRecord2 p = parent; p != null; p = p.parent)
			if (c.isInstance(p))
				return p;
		return null;
	}
}
