package com.renririx.ooxml.filters.office2003.word;

/**
 * One property modifier of a Word binary file: a 2-byte opcode and its operand. The top three
 * bits of the opcode (spra) give the operand size; size 6 means variable, with a length byte
 * before the operand (two length bytes for the table definitions 0xD606 and 0xD608).
 */
public class Sprm {

	public int opcode;
	/** the operand, without the length prefix */
	public byte[] operand;

	/**
	 * @param op the opcode, the length prefix if any and the operand
	 */
	public Sprm(byte[] op) {
		opcode = (op[0] & 0xff) | ((op[1] & 0xff) << 8);
		int prefix = 0;
		if (spraSize((byte) (opcode >> 13)) == 255)
			prefix = (opcode == 0xD606 || opcode == 0xD608) ? 2 : 1;
		int start = Math.min(op.length, 2 + prefix);
		operand = new byte[op.length - start];
		System.arraycopy(op, start, operand, 0, operand.length);
	}

	/**
	 * @return the operand size for the spra (the top three bits of an opcode), 255 for variable
	 */
	public static int spraSize(byte spra) {
		switch (spra & 7) {
		case 0:
		case 1:
			return 1;
		case 2:
		case 4:
		case 5:
			return 2;
		case 3:
			return 4;
		case 7:
			return 3;
		default:
			return 255;
		}
	}
}
