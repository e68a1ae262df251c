package com.renririx.structuredstorage.reader;

import java.io.UnsupportedEncodingException;

/**
 * Reads little-endian values at the position of a StreamReader, moving it on. A read past the
 * end of the stream throws IndexOutOfBoundsException.
 * The naming follows the file formats: readShort/readInt16 are signed 16 bit, readChar and
 * readUnsignedShort/readUInt16 unsigned 16 bit, readInt/readInt32 signed 32 bit,
 * readLong/readUnsignedInt/readUInt32 unsigned 32 bit, readInt64 signed 64 bit.
 */
public class LittleEndianReader implements DataReader, ChunkReader {

	protected StreamReader stream;

	public LittleEndianReader(StreamReader stream) {
		this.stream = stream;
	}

	/**
	 * Reads the bytes in memory, from the start.
	 */
	public LittleEndianReader(byte[] data) {
		this(new StreamReader(data));
	}

	public StreamReader getStream() {
		return stream;
	}

	public long getPosition() {
		return stream.getPosition();
	}

	public long getLength() {
		return stream.getLength();
	}

	public long seek(long offset, int origin) {
		return stream.seek(offset, origin);
	}

	public int read(byte[] buffer, int offset, int len) {
		return stream.read(buffer, offset, len);
	}

	public void readFully(byte[] buffer, int offset, int len) {
		if (stream.read(buffer, offset, len) != len && len > 0)
			throw new IndexOutOfBoundsException("Read past the end of " + stream.getName());
	}

	public byte[] readBytes(int count) {
		if (count < 0)
			throw new IndexOutOfBoundsException("Negative length " + count);
		byte[] b = new byte[count];
		readFully(b, 0, count);
		return b;
	}

	private int next() {
		int b = stream.read();
		if (b < 0)
			throw new IndexOutOfBoundsException("Read past the end of " + stream.getName());
		return b;
	}

	public byte readByte() {
		return (byte) next();
	}

	public int readUnsignedByte() {
		return next();
	}

	public boolean readBoolean() {
		return next() != 0;
	}

	public int readUnsignedShort() {
		int lo = next();
		return lo | (next() << 8);
	}

	public char readChar() {
		return (char) readUnsignedShort();
	}

	public short readShort() {
		return (short) readUnsignedShort();
	}

	public int readInt() {
		int lo = readUnsignedShort();
		return lo | (readUnsignedShort() << 16);
	}

	public long readUnsignedInt() {
		return readInt() & 0xffffffffL;
	}

	public long readLong() {
		return readUnsignedInt();
	}

	public long readInt64() {
		long lo = readUnsignedInt();
		return lo | ((long) readInt() << 32);
	}

	public long readUInt64() {
		return readInt64();
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() {
		return Double.longBitsToDouble(readInt64());
	}

	/**
	 * Reads a 32-bit character count, then that many UTF-16LE characters; trailing NULs are dropped.
	 */
	public String readUnicodeString() {
		int count = readInt();
		String s;
		try {
			s = new String(readBytes(count * 2), "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == 0)
			end--;
		return s.substring(0, end);
	}
}
