/*
 * Reads up to 56 bytes at fib.fibInfoOffset from the table stream. Only when all 56 are present
 * does it unpack language, encoding, document type, section count, last page and a second flag
 * word from fixed byte positions. A shorter block leaves every field at zero.
 */
package com.renririx.ooxml.filters.office2003.word;

public class FibInfo
{
	public int documentType;
	public int languageId;
	public int encodingId;
	public boolean hasPictures;
	public int sectionCount;
	public int lastPage;
	public int flags2;

	/**
	 * Number of leading bytes of the structure that are interpreted.
	 */
	private static final int INFO_SIZE = 56;

	public FibInfo(FileInformationBlock fib, com.renririx.structuredstorage.reader.StreamReader tableStream)
	{
		// Clamped to 0..56: a stored length of 80 reads 56 bytes, and a negative one reads
		// nothing, so the fields stay zero.
		int length = Math.max(0, Math.min(fib.fibInfoLength, INFO_SIZE));
		byte [] data = new byte [length];
		tableStream.read(data, 0, length, fib.fibInfoOffset);
		if (data.length >= INFO_SIZE)
		{
			sectionCount = (int)com.renririx.util.ByteUtils.toLong(
					com.renririx.util.ByteUtils.bitRange(new com.renririx.util.datatypes.BitField(16, new byte [] { data[52], data[53] }), 0, 2));
			// The upper six bits of byte 52, e.g. 0x0C gives 3. A result of zero is stored as -1.
			lastPage = (data[52] & 0xFC) >> 2;
			if (lastPage == 0) { lastPage = -1; }
			flags2 = (int)com.renririx.util.ByteUtils.toLong(
					com.renririx.util.ByteUtils.bitRange(new com.renririx.util.datatypes.BitField(16, new byte[] { data[54], data[55] }), 0, 2));

			com.renririx.util.datatypes.BitField bf = 
					new com.renririx.util.datatypes.BitField(16, new byte[]{data[2], data[3]});
			languageId = (int)com.renririx.util.ByteUtils.toLong(
					com.renririx.util.ByteUtils.bitRange(bf, 0, 2));
			encodingId = (int)com.renririx.util.ByteUtils.toLong(
					com.renririx.util.ByteUtils.bitRange(bf, 2, 14));
			// Bits 1 and 2 of byte 2, giving 0 to 3; e.g. byte 0x06 gives 3.
			documentType = (data[2] & 0x6) >> 1;
		}
	}
}
