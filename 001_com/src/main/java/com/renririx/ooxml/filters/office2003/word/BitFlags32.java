package com.renririx.ooxml.filters.office2003.word;

import com.renririx.util.ByteUtils;

public class BitFlags32 {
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
	
	public BitFlags32(int data){
		
		flagBit1 = ByteUtils.hasFlag(data, 1);
		flagBit2 = ByteUtils.hasFlag(data, 2);
		flagBit3 = ByteUtils.hasFlag(data, 4);
		flagBit4 = ByteUtils.hasFlag(data, 8);
		flagBit5 = ByteUtils.hasFlag(data, 16);
		flagBit6 = ByteUtils.hasFlag(data, 32);
		flagBit7 = ByteUtils.hasFlag(data, 64);
		flagBit8 = ByteUtils.hasFlag(data, 128);
		flagBit9 = ByteUtils.hasFlag(data, 256);
		flagBit10 = ByteUtils.hasFlag(data, 512);
		flagBit11 = ByteUtils.hasFlag(data, 1024);
		flagBit12 = ByteUtils.hasFlag(data, 2048);
		flagBit13 = ByteUtils.hasFlag(data, 4096);
		flagBit14 = ByteUtils.hasFlag(data, 8192);
		flagBit15 = ByteUtils.hasFlag(data, 16384);
		flagBit16 = ByteUtils.hasFlag(data, 32768);
		
		flagBit17 = ByteUtils.hasFlag(data, 65536);
		flagBit18 = ByteUtils.hasFlag(data, 131072);
		flagBit19 = ByteUtils.hasFlag(data, 262144);
		flagBit20 = ByteUtils.hasFlag(data, 524288);
		flagBit21 = ByteUtils.hasFlag(data, 1048576);
		flagBit22 = ByteUtils.hasFlag(data, 2097152);
		flagBit23 = ByteUtils.hasFlag(data, 4194304);
		flagBit24 = ByteUtils.hasFlag(data, 8388608);

		flagBit25 = ByteUtils.hasFlag(data, 16777216);
		flagBit26 = ByteUtils.hasFlag(data, 33554432);
		flagBit27 = ByteUtils.hasFlag(data, 67108864);
		flagBit28 = ByteUtils.hasFlag(data, 134217728);
		flagBit29 = ByteUtils.hasFlag(data, 268435456);
		flagBit30 = ByteUtils.hasFlag(data, 536870912);
		flagBit31 = ByteUtils.hasFlag(data, 1073741824);
		flagBit32 = ByteUtils.hasFlag(data, 0x80000000);
	}
}
