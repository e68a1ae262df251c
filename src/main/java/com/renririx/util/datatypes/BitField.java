package com.renririx.util.datatypes;

/**
 * A run of bits read from little-endian bytes; bit 0 is the lowest bit of the first byte.
 */
public class BitField {
	private final boolean[] bits;

	public BitField(int length, byte[] data) {
		bits = new boolean[length];
		for (int i = 0; i < length && i / 8 < data.length; i++)
			bits[i] = (data[i / 8] & (1 << (i % 8))) != 0;
	}

	private BitField(boolean[] bits) {
		this.bits = bits;
	}

	public int length() {
		return bits.length;
	}

	public boolean isSet(int index) {
		return bits[index];
	}

	/** The bits from start, count of them. */
	public BitField range(int start, int count) {
		boolean[] part = new boolean[count];
		System.arraycopy(bits, start, part, 0, count);
		return new BitField(part);
	}

	/** The bits as an unsigned number, bit 0 lowest. */
	public long toLong() {
		long value = 0;
		for (int i = bits.length - 1; i >= 0; i--)
			value = (value << 1) | (bits[i] ? 1 : 0);
		return value;
	}
}
