/*
 * Reads an object's data block from a stream, at the offset found from a run's picture reference.
 * The block starts with a 4-byte total size and a 2-byte header size. After 62 more header bytes,
 * the rest of the block, total minus header, becomes data.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import java.io.ByteArrayOutputStream;

import com.renririx.ooxml.filters.office2003.word.PictureDescriptor;
import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;

public class OleObjectReader {

	public byte[] data;
	public int headerSize;
	public int totalSize;

	public OleObjectReader(ToggleFlagRecord run, StreamReader stream) {
		int offset = PictureDescriptor.findPictureOffset(run);
		// With a negative offset nothing is read, and data stays null.
		if (offset >= 0)
			readObjectData(stream, offset);
	}

	private void readObjectData(StreamReader stream, int offset) {
		stream.seek(offset, 0);
		LittleEndianReader reader = new LittleEndianReader(stream);
		totalSize = reader.readInt();
		headerSize = reader.readUnsignedShort();
		// skip the rest of the header
		reader.readBytes(62);

		// A total of 100 and a header of 68 give 32 bytes. A total not above the header gives an
		// empty array.
		int length = totalSize - headerSize;
		data = length > 0 ? readData(reader, length) : new byte[0];
	}

	private static byte[] readData(LittleEndianReader reader, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bytes are copied through a buffer of at most 4096 until length bytes have been read.
		byte[] buf = new byte[Math.min(length, 4096)];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			reader.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

}
