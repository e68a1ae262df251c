/*
 * Unpacks a 32-bit int into thirty-two public booleans, one per bit, all set once in the
 * constructor. Each field flagBitN gets ByteUtils.isFlagSet with the single-bit mask 2^(N-1), so
 * the fields run from the least significant bit up to the sign bit.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.util.ByteUtils;

public class BitFlags32 {
	/**
	 * The fields come in groups of eight, each group covering one byte of the int; this first
	 * group covers the lowest byte, masks 1 to 128.
	 */
	public boolean flagBit1;
	public boolean flagBit2;
	public boolean flagBit3;
	public boolean flagBit4;
	public boolean flagBit5;
	public boolean flagBit6;
	public boolean flagBit7;
	public boolean flagBit8;
	
	public boolean flagBit9;
	public boolean flagBit10;
	public boolean flagBit11;
	public boolean flagBit12;
	public boolean flagBit13;
	public boolean flagBit14;
	public boolean flagBit15;
	public boolean flagBit16;

	public boolean flagBit17;
	public boolean flagBit18;
	public boolean flagBit19;
	public boolean flagBit20;
	public boolean flagBit21;
	public boolean flagBit22;
	public boolean flagBit23;
	public boolean flagBit24;

	public boolean flagBit25;
	public boolean flagBit26;
	public boolean flagBit27;
	public boolean flagBit28;
	public boolean flagBit29;
	public boolean flagBit30;
	public boolean flagBit31;
	public boolean flagBit32;
	
	/**
	 * Each mask is double the one before it; for example flagBit9 tests 256, which is 2^8, the
	 * lowest bit of the second byte.
	 */
	public BitFlags32(int data){
		
		flagBit1 = ByteUtils.isFlagSet(data, 1);
		flagBit2 = ByteUtils.isFlagSet(data, 2);
		flagBit3 = ByteUtils.isFlagSet(data, 4);
		flagBit4 = ByteUtils.isFlagSet(data, 8);
		flagBit5 = ByteUtils.isFlagSet(data, 16);
		flagBit6 = ByteUtils.isFlagSet(data, 32);
		flagBit7 = ByteUtils.isFlagSet(data, 64);
		flagBit8 = ByteUtils.isFlagSet(data, 128);
		flagBit9 = ByteUtils.isFlagSet(data, 256);
		flagBit10 = ByteUtils.isFlagSet(data, 512);
		flagBit11 = ByteUtils.isFlagSet(data, 1024);
		flagBit12 = ByteUtils.isFlagSet(data, 2048);
		flagBit13 = ByteUtils.isFlagSet(data, 4096);
		flagBit14 = ByteUtils.isFlagSet(data, 8192);
		flagBit15 = ByteUtils.isFlagSet(data, 16384);
		flagBit16 = ByteUtils.isFlagSet(data, 32768);
		
		flagBit17 = ByteUtils.isFlagSet(data, 65536);
		flagBit18 = ByteUtils.isFlagSet(data, 131072);
		flagBit19 = ByteUtils.isFlagSet(data, 262144);
		flagBit20 = ByteUtils.isFlagSet(data, 524288);
		flagBit21 = ByteUtils.isFlagSet(data, 1048576);
		flagBit22 = ByteUtils.isFlagSet(data, 2097152);
		flagBit23 = ByteUtils.isFlagSet(data, 4194304);
		flagBit24 = ByteUtils.isFlagSet(data, 8388608);

		flagBit25 = ByteUtils.isFlagSet(data, 16777216);
		flagBit26 = ByteUtils.isFlagSet(data, 33554432);
		flagBit27 = ByteUtils.isFlagSet(data, 67108864);
		flagBit28 = ByteUtils.isFlagSet(data, 134217728);
		flagBit29 = ByteUtils.isFlagSet(data, 268435456);
		flagBit30 = ByteUtils.isFlagSet(data, 536870912);
		flagBit31 = ByteUtils.isFlagSet(data, 1073741824);
		// This mask is written in hex because 2147483648 is not a valid decimal int literal;
		// 0x80000000 is the int sign bit, Integer.MIN_VALUE.
		flagBit32 = ByteUtils.isFlagSet(data, 0x80000000);
	}
}
