package com.renririx.util;

import com.renririx.util.datatypes.BitField;

/**
 * Bit and byte helpers for the binary Office formats. Multi-byte values are little-endian.
 */
public class ByteUtils {

	/** True when any bit of the mask is set in the value. */
	public static boolean isFlagSet(long value, long mask) {
		return (value & mask) != 0;
	}

	/** The bits of the mask, shifted down so the lowest bit of the mask becomes bit 0. */
	public static int getMaskedValue(long value, long mask) {
		if (mask == 0)
			return 0;
		return (int) ((value & mask) >>> Long.numberOfTrailingZeros(mask));
	}

	public static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8) | ((data[offset + 2] & 0xff) << 16)
				| ((data[offset + 3] & 0xff) << 24);
	}

	public static long getUInt(byte[] data, int offset) {
		return readInt(data, offset) & 0xffffffffL;
	}

	public static short readShort(byte[] data, int offset) {
		return (short) ((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8));
	}

	public static int readUnsignedShort(byte[] data, int offset) {
		return readShort(data, offset) & 0xffff;
	}

	public static char readChar(byte[] data, int offset) {
		return (char) readUnsignedShort(data, offset);
	}

	public static byte[] toBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static byte lowByte(int value) {
		return (byte) value;
	}

	public static byte highByte(int value) {
		return (byte) (value >> 8);
	}

	/** A shape adjust value: the low 32 bits of a property value, signed. */
	public static int toAdjustValue(long value) {
		return (int) value;
	}

	public static boolean toBoolean(long value) {
		return value != 0;
	}

	public static int sum(byte[] data) {
		int total = 0;
		for (int i = 0; i < data.length; i++)
			total += data[i];
		return total;
	}

	/** Two upper-case hex digits. */
	public static String toHexString(byte value) {
		String hex = Integer.toHexString(value & 0xff).toUpperCase();
		return hex.length() == 1 ? "0" + hex : hex;
	}

	public static String toHexString(byte[] data) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			text.append(toHexString(data[i]));
		return text.toString();
	}

	/** The count bits from start. */
	public static BitField bitRange(BitField bits, int start, int count) {
		return bits.range(start, count);
	}

	public static long toLong(BitField bits) {
		return bits.toLong();
	}
}
