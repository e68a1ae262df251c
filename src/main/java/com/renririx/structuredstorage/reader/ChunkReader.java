package com.renririx.structuredstorage.reader;

/**
 * Reads blocks of bytes from a stream.
 */
public interface ChunkReader {

	byte[] readBytes(int count);
}
