/*
 * Holds a spacing value and a multiple-spacing flag, either zeroed or read from a four-byte
 * buffer.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.util.ByteUtils;

public class LineSpacingDescriptor {
	public short lineSpacing;
	public boolean multipleSpacing;
	
	public LineSpacingDescriptor(){
		reset();
	}
	
	/**
	 * Any length other than four throws. Only a second short equal to one sets multipleSpacing;
	 * otherwise it keeps its false default.
	 */
	public LineSpacingDescriptor(byte[] buffer){
		if(buffer.length != 4)
			throw new WordParseException("Cannot parse the struct LSPD," +
					" the length of the struct doesn't match");
		lineSpacing = ByteUtils.readShort(buffer, 0);
		if(ByteUtils.readShort(buffer, 2) == 0x0001)
			multipleSpacing = true;
	}
	
	private void reset(){
		lineSpacing = 0;
		multipleSpacing = false;
	}
}
