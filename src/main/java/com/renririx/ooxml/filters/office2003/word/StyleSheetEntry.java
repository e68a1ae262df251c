/*
 * Parses one style sheet entry starting at the reader's current position. It reads fixed fields
 * first, then a sprm blob, a property blob and a UTF-16 name. Finally it keeps a copy of every
 * byte it consumed in data.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.io.UnsupportedEncodingException;

import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.util.ByteUtils;

public class StyleSheetEntry extends RecordBase {
	public int startCp;
	public byte shadingIndex;
	public byte alignment;
	public boolean hasBorders;
	public boolean hasShading;
	public boolean keepNext;
	public boolean keepLines;
	public boolean pageBreakBefore;
	
	public byte[] borderCodes;
	
	public int leftIndent;
	public int rightIndent;
	public int firstLineIndent;
	
	private int propertiesSize;
	private int styleNameSize;
	
	public byte baseStyleIndex;
	public byte nextStyleIndex;
	public ToggleFlagRecord properties;
	public ComplexDocumentPart styleData;
	public String styleName;

	public StyleSheetEntry(LittleEndianReader reader, int offset){
		super(reader, new Integer(offset));
		long marker = super.reader.getStream().getPosition();
		
			startCp = super.reader.readInt();
		shadingIndex = super.reader.readByte();
		
			byte flags = super.reader.readByte();
			// The low two bits give an alignment from 0 to 3 and bits 2 to 6 give the five flags;
			// bit 7 is not read.
			alignment = (byte)(flags & 0b00000011);
			hasBorders = ByteUtils.isFlagSet(flags, 0b00000100);
			hasShading = ByteUtils.isFlagSet(flags, 0b00001000);
			keepNext = ByteUtils.isFlagSet(flags,0b00010000);
			keepLines = ByteUtils.isFlagSet(flags,0b00100000);
			pageBreakBefore = ByteUtils.isFlagSet(flags,0b01000000);
		
		borderCodes = new byte[9];
			for(int i=0;i<9;i++)
			{
				borderCodes[i] = super.reader.readByte();
			}
		
		leftIndent = super.reader.readByte();
		rightIndent = super.reader.readInt();
		
		firstLineIndent = super.reader.readInt();
		
			// sizes are stored as unsigned bytes
			propertiesSize = super.reader.readByte();
			styleNameSize = super.reader.readByte();
			// A size byte of 0xC8 reads as -56 and is corrected to 200 here, so each size falls in
			// the range 0 to 255.
			if(propertiesSize < 0)
				propertiesSize += 256;
			if(styleNameSize < 0)
				styleNameSize += 256;

			baseStyleIndex = super.reader.readByte();
			nextStyleIndex = super.reader.readByte();
				SprmContainer styleSprms = new SprmContainer(super.reader.readBytes(styleNameSize));
				styleData = new ComplexDocumentPart();
				((SprmContainer) styleData).sprms = styleSprms.sprms;
		
			properties = new ToggleFlagRecord(super.reader.readBytes(propertiesSize));
		// nameLength counts UTF-16 code units, which is why the byte count is doubled. If the
		// charset is unavailable, the exception is swallowed and styleName stays null.
		short nameLength = super.reader.readShort();
		
			try {
				styleName = new String(super.reader.readBytes(nameLength * 2), "UnicodeLittle");
			} catch (UnsupportedEncodingException e) {
				//do nothing
			}
			// keep the raw bytes of the whole entry
			long markerEnd = super.reader.getStream().getPosition();
			// Rereading from the saved start fills data and leaves the stream where parsing
			// stopped, so the next entry is read from the right place.
			super.reader.getStream().seek(marker, 0);
			super.data = super.reader.readBytes((int)(markerEnd - marker));
	}
}
