package com.renririx.wmf;

import java.io.IOException;

/**
 * Reads the header of a placeable Windows metafile.
 */
public class WmfReader {

	/**
	 * @throws IOException when the data is no placeable metafile or its bounding box is empty
	 */
	public static WmfImage parse(byte[] data) throws IOException {
		if (data.length < 22 || (data[0] & 0xff) != 0xD7 || (data[1] & 0xff) != 0xCD || (data[2] & 0xff) != 0xC6
				|| (data[3] & 0xff) != 0x9A)
			throw new IOException("Not a placeable windows metafile");
		int left = (short) word(data, 6);
		int top = (short) word(data, 8);
		int right = (short) word(data, 10);
		int bottom = (short) word(data, 12);
		int unitsPerInch = word(data, 14);
		if (unitsPerInch == 0 || right == left || bottom == top)
			throw new IOException("Empty windows metafile");
		return new WmfImage(data, Math.abs(right - left) * 72f / unitsPerInch, Math.abs(bottom - top) * 72f / unitsPerInch);
	}

	private static int word(byte[] b, int at) {
		return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
	}
}
