package app.lzw;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.document.DocumentPanel;

/**
 * TIFF LZW compression of one strip (codes of 9 to 12 bits, most significant bit first, the code
 * width growing one code early as TIFF readers expect; a clear code starts the strip and follows a
 * full table, an end code closes it).
 */
public class LzwCompressor {

	private static final int CLEAR = 256, EOI = 257, FIRST = 258, MAX_CODE = 4095, HSIZE = 5021;

	private final int[] hashKeys = new int[HSIZE];
	private final short[] hashCodes = new short[HSIZE];
	private OutputStream out;
	private int bitBuffer, bitCount, nbits, freeCode;

	/** Compresses rows x rowBytes bytes of data from offset into the file at path. */
	public void compress(byte[] data, int offset, int width, int rows, int[] bitsPerSample, int rowBytes,
			String path, DocumentPanel panel, String name) throws Exception {
		OutputStream o = new FileOutputStream(path);
		try {
			encode(data, offset, rows * rowBytes, o);
		} finally {
			o.close();
		}
	}

	/** Compresses rows x rowBytes bytes of data from offset and returns the strip. */
	public byte[] compress(byte[] data, int offset, int width, int rows, int[] bitsPerSample, int rowBytes,
			DocumentPanel panel, String name) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		encode(data, offset, rows * rowBytes, o);
		return o.toByteArray();
	}

	private void encode(byte[] data, int offset, int length, OutputStream o) throws Exception {
		out = o;
		bitBuffer = 0;
		bitCount = 0;
		clearTable();
		putCode(CLEAR);
		if (length > 0) {
			int ent = data[offset] & 0xff;
			for (int i = offset + 1; i < offset + length; i++) {
				int c = data[i] & 0xff;
				int key = (ent << 8) | c;
				int h = find(key);
				if (hashKeys[h] == key) {
					ent = hashCodes[h];
					continue;
				}
				putCode(ent);
				ent = c;
				hashKeys[h] = key;
				hashCodes[h] = (short) freeCode++;
				nextCode();
			}
			putCode(ent);
			freeCode++;
			nextCode();
		}
		putCode(EOI);
		if (bitCount > 0) out.write((bitBuffer << (8 - bitCount)) & 0xff);
		out.flush();
	}

	/** After a code is added: a full table is cleared, else the width grows past its largest code. */
	private void nextCode() throws Exception {
		if (freeCode == MAX_CODE - 1) {
			putCode(CLEAR);
			clearTable();
		} else if (freeCode > (1 << nbits) - 1) {
			nbits++;
		}
	}

	private void clearTable() {
		for (int i = 0; i < HSIZE; i++) hashKeys[i] = -1;
		freeCode = FIRST;
		nbits = 9;
	}

	/** The slot of key in the hash table: where it stands, or the free slot it would take. */
	private int find(int key) {
		int h = (key * 31 + (key >>> 8)) % HSIZE;
		if (h < 0) h += HSIZE;
		int step = 1 + key % (HSIZE - 2);
		while (hashKeys[h] != -1 && hashKeys[h] != key) {
			h -= step;
			if (h < 0) h += HSIZE;
		}
		return h;
	}

	private void putCode(int code) throws Exception {
		bitBuffer = (bitBuffer << nbits) | code;
		bitCount += nbits;
		while (bitCount >= 8) {
			out.write((bitBuffer >> (bitCount - 8)) & 0xff);
			bitCount -= 8;
		}
		bitBuffer &= (1 << bitCount) - 1;
	}
}
