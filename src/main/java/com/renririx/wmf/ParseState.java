package com.renririx.wmf;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the little-endian values of a Windows metafile. The whole input is read at once; position
 * is the offset of the next byte. Reads past the end give 0.
 */
public class ParseState {

	private byte[] data;
	public int position;

	public ParseState(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} catch (IOException e) {
		}
		data = out.toByteArray();
	}

	public int getPosition() {
		return position;
	}

	public void seek(int position) {
		this.position = position;
	}

	public void skip(int count) {
		position += count;
	}

	/** @return the next byte, 0..255 */
	public int readByte() {
		if (position < 0 || position >= data.length) {
			position++;
			return 0;
		}
		return data[position++] & 0xff;
	}

	/** @return the next 16-bit word, unsigned */
	public int readWord() {
		int lo = readByte();
		return lo | (readByte() << 8);
	}

	/** @return the next 16-bit value, signed */
	public int readShort() {
		return (short) readWord();
	}

	public int readInt() {
		int lo = readWord();
		return lo | (readWord() << 16);
	}

	/** Reads a COLORREF: red, green, blue and a reserved byte. */
	public Color readColor() {
		int r = readByte();
		int g = readByte();
		int b = readByte();
		readByte();
		return new Color(r, g, b);
	}
}
