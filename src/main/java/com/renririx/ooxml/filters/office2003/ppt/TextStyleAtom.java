/*
 * Parses a style record that begins with a 32-bit flag word and continues with optional fields,
 * each present only when its bit is set. The constructor reads the flag word, turns bits 1 to 4096
 * into thirteen booleans, then reads each field whose bit is set from the same inherited stream.
 * The record's size therefore varies: four bytes for the flags, two for each short, plus whatever
 * ParagraphInfo consumes.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class TextStyleAtom extends ShapeRecord2 {

	/**
	 * Fields whose bit is clear keep their default of 0 or null. For example, flags 0x0003 reads
	 * value1 and then value2, eight bytes in all.
	 */
	public TextStyleAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);


		 // Only the thirteen low bits of flags select optional fields; higher bits are ignored.
		 flags= (int) stream.readUnsignedInt(); // 0
		 flag1 = ByteUtils.isFlagSet(flags,1);
		 flag2 = ByteUtils.isFlagSet(flags,2);
		 flag4 = ByteUtils.isFlagSet(flags,4);
		 flag8 = ByteUtils.isFlagSet(flags,8);
		 flag16 = ByteUtils.isFlagSet(flags,16);
		 flag32 = ByteUtils.isFlagSet(flags,32);
		 flag64 = ByteUtils.isFlagSet(flags,64);
		 flag128 = ByteUtils.isFlagSet(flags,128);
		 flag256 = ByteUtils.isFlagSet(flags,256);
		 flag512 = ByteUtils.isFlagSet(flags,512);
		 flag1024= ByteUtils.isFlagSet(flags,1024);
		 flag2048= ByteUtils.isFlagSet(flags,2048);
		 flag4096= ByteUtils.isFlagSet(flags,4096);

		 // Optional fields are read in this fixed order, not in bit order. Mask 2 comes before
		 // mask 1, and masks 256 to 4096 are interleaved between 8 and 128. Each value is a signed
		 // 16-bit read, so it ranges from -32768 to 32767.
		 if (flag2) {
			 value1 = stream.readShort();//1
		 }
		 if (flag1) {
			 value2 = stream.readShort(); //2
		 }
		 if (flag4) {
			 // ParagraphInfo reads from the same stream, so the bytes it consumes decide where
			 // value3 and every later field start.
			 paragraph = new ParagraphInfo(stream); //3
		 }
		 if (flag8) {
			 value3 = stream.readShort(); //4
		 }
		 if (flag256) {
			 value8 = stream.readShort(); //5
		 }
		if (flag16) {
			 value4 = stream.readShort(); //6
		}
		if (flag512) {
			 value9 = stream.readShort(); //7
		}
		if (flag32) {
			 value5 = stream.readShort(); //8
		}
		if (flag1024) {
			 value12 = stream.readShort(); //9
		}
		if (flag64) {
			 value6 = stream.readShort(); //10
		}
		if (flag2048) {
			 value10 = stream.readShort(); //11
		}
		 if (flag128) {
			 value7 = stream.readShort(); //12
		 }
		 if (flag4096) {
			 value11 = stream.readShort(); //13
		 }
	}

	/**
	 * Holds the whole word as read, including any high bits that select nothing.
	 */
	public int flags;
	public boolean flag1;
	public boolean flag2;
	public boolean flag4;
	public boolean flag8;
	public boolean flag16;
	public boolean flag32;
	public boolean flag64;
	public boolean flag128;
	public boolean flag256;
	public boolean flag512;
	public boolean flag1024;
	public boolean flag2048;
	public boolean flag4096;
	/**
	 * The value numbers follow neither bit order nor read order; for example, value12 comes from
	 * mask 1024 and value8 from mask 256.
	 */
	public int value1;
	public int value2;
	public ParagraphInfo paragraph;
	public int value3;
	public int value4;
	public int value5;
	public int value6;
	public int value7;
	public int value8;
	public int value9;
	public int value10;
	public int value11;
	public int value12;

}
