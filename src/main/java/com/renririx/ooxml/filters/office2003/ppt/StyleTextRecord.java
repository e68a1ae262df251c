package com.renririx.ooxml.filters.office2003.ppt;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The styles of a text (0x0FA1): runs of paragraph properties, then runs of character
 * properties, each run giving the number of characters it covers. The runs are read once the
 * record is linked to its text, whose length (with the closing paragraph mark) they cover.
 */
public class StyleTextRecord extends ShapeRecord2 {
	public ArrayList paragraphStyles = new ArrayList();
	public ArrayList runStyles = new ArrayList();
	private boolean linked;

	public StyleTextRecord(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
	}

	public void link(TextRecord text) {
		text.styleData = this;
		if (linked)
			return;
		linked = true;
		int length = (text.textAtom == null ? 0 : text.textAtom.text.length()) + 1;
		stream.seek(0, 0);
		try {
			for (int covered = 0; covered < length && stream.getLength() - stream.getPosition() >= 6;) {
				int count = stream.readInt();
				int level = stream.readShort();
				TextParagraphProperties pf = new TextParagraphProperties(stream);
				pf.id = count;
				pf.level = level;
				paragraphStyles.add(pf);
				covered += Math.max(count, 1);
			}
			for (int covered = 0; covered < length && stream.getLength() - stream.getPosition() >= 8;) {
				int count = stream.readInt();
				StyleFlagsRecord cf = new StyleFlagsRecord(stream);
				cf.id = count;
				runStyles.add(cf);
				covered += Math.max(count, 1);
			}
		} catch (IndexOutOfBoundsException e) {
			// a damaged run list keeps the runs read before it
		}
	}
}
