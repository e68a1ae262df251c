package com.renririx.ooxml.filters.office2003.ppt;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The master text styles of a text type (0x0FA3, the instance is the text type): for each
 * outline level its paragraph and character properties.
 */
public class TextStyleRecord extends ShapeRecord2 {
	public int textType;
	public int levelCount;
	public ArrayList paragraphStyles = new ArrayList();
	public ArrayList runStyles = new ArrayList();

	public TextStyleRecord(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		textType = this.instance;
		levelCount = stream.readUnsignedShort();
		for (int i = 0; i < levelCount; i++) {
			int level = i;
			if (textType >= 5)
				level = stream.readShort();
			TextParagraphProperties pf = new TextParagraphProperties(stream);
			pf.level = level;
			paragraphStyles.add(pf);
			runStyles.add(new StyleFlagsRecord(stream));
		}
	}
}
