package com.renririx.ooxml.filters.office2003.ppt;

import java.util.ArrayList;
import java.util.HashMap;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;

/**
 * The texts of the slide lists, by the slide list entry (RecordInfo) they follow: each text
 * header with its characters and styles linked to it.
 */
public class TextIndex {
	public HashMap textsByKey = new HashMap();

	public TextIndex(ArrayList slideLists) {
		for (int i = 0; i < slideLists.size(); i++) {
			ArrayList records = ((SlideListWithTextContainer) slideLists.get(i)).children;
			ArrayList texts = null;
			TextRecord text = null;
			for (int j = 0; j < records.size(); j++) {
				ShapeRecord2 r = (ShapeRecord2) records.get(j);
				if (r instanceof RecordInfo) {
					texts = new ArrayList();
					textsByKey.put(r, texts);
					text = null;
				} else if (r instanceof TextRecord && texts != null) {
					text = (TextRecord) r;
					texts.add(text);
				} else if (r instanceof TextAtom && text != null) {
					text.textAtom = (TextAtom) r;
				} else if (r instanceof StyleTextRecord && text != null) {
					((StyleTextRecord) r).link(text);
				}
			}
		}
	}
}
