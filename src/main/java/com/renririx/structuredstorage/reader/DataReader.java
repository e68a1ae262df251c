package com.renririx.structuredstorage.reader;

/**
 * Reads numbers from a stream.
 */
public interface DataReader {

	int readInt();
}
