package com.renririx.structuredstorage.reader;

/**
 * One stream of a compound file, held in memory, with a read position. Reads past the end give
 * fewer bytes (read) or fail (readAt, seek past the end is allowed).
 */
public class StreamReader {

	protected String name;
	protected byte[] data;
	protected long position = 0;

	public StreamReader(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public StreamReader(byte[] data) {
		this(null, data);
	}

	public String getName() {
		return name;
	}

	public long getLength() {
		return data.length;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	/**
	 * @param origin 0 from the start, 1 from the current position, 2 from the end
	 * @return the new position
	 */
	public long seek(long offset, int origin) {
		if (origin == 1)
			offset += position;
		else if (origin == 2)
			offset += data.length;
		if (offset < 0)
			throw new IndexOutOfBoundsException("Seek before the start of " + name);
		position = offset;
		return position;
	}

	/**
	 * Reads up to len bytes at the current position.
	 * @return the number of bytes read, 0 at the end
	 */
	public int read(byte[] buffer, int offset, int len) {
		if (position >= data.length)
			return 0;
		int n = (int) Math.min(len, data.length - position);
		System.arraycopy(data, (int) position, buffer, offset, n);
		position += n;
		return n;
	}

	public int read(byte[] buffer) {
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Moves to position, then reads len bytes; the position ends after them.
	 * @return the number of bytes read
	 */
	public int read(byte[] buffer, int offset, int len, int position) {
		seek(position, 0);
		return read(buffer, offset, len);
	}

	/**
	 * As read(buffer, offset, len, position), but all len bytes must be there.
	 */
	public void readAt(byte[] buffer, int offset, int len, int position) {
		if (position < 0 || (long) position + len > data.length)
			throw new IndexOutOfBoundsException("Read past the end of " + name + ": " + position + "+" + len);
		read(buffer, offset, len, position);
	}

	/**
	 * @return the next byte (0..255), or -1 at the end
	 */
	public int read() {
		if (position >= data.length)
			return -1;
		return data[(int) position++] & 0xff;
	}
}
