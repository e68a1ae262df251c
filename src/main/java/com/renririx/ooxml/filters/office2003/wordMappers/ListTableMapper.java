package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.ListLevel;
import com.renririx.ooxml.common.ValueMap;
import com.renririx.ooxml.filters.office2003.word.ListDefinitionList;
import com.renririx.ooxml.filters.office2003.word.ListInstance;
import com.renririx.ooxml.filters.office2003.word.StyleSheetEntry;
import com.renririx.ooxml.filters.office2003.word.TableRow;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.wml.NumberingOverride;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps the list tables of a Word binary document: each list definition gives its levels (start
 * number, number format, level text, paragraph and run properties), and each list override, named
 * by paragraphs with its position counted from 1, numbers the paragraphs with the levels of the
 * definition it refers to.
 */
public class ListTableMapper {

	/** Puts the lists, by number as a string, into lists. */
	public static void map(ListDefinitionList definitions, ArrayList overrides, WordDocumentReader reader,
			HashMap lists) {
		if (definitions == null || overrides == null)
			return;
		for (int i = 0; i < overrides.size(); i++) {
			ListInstance override = (ListInstance) overrides.get(i);
			int index = NumberingOverride.indexOfRow(definitions, override.definitionId);
			if (index == -1)
				continue;
			TableRow definition = (TableRow) definitions.get(index);
			HashMap levels = new HashMap();
			for (int l = 0; l < definition.cells.length; l++)
				if (definition.cells[l] != null)
					levels.put(new Integer(l), buildLevel(definition.cells[l], l, reader));
			NumberingOverride list = new NumberingOverride(definitions, i + 1, override, new HashMap());
			ValueMap values = new ValueMap();
			values.setEntries(levels);
			list.setLevels(values);
			lists.put(String.valueOf(i + 1), list);
		}
	}

	private static ListLevel buildLevel(StyleSheetEntry entry, int index, WordDocumentReader reader) {
		ListLevel level = new ListLevel();
		level.setLevel(index);
		level.setStart(entry.startCp);
		level.setRestart(entry.startCp);
		level.setFormat(toFormat(entry.shadingIndex & 0xff));
		// the level text: characters 0 to 8 stand for the numbers of levels 1 to 9
		if (entry.styleName != null) {
			StringBuffer pattern = new StringBuffer();
			for (int i = 0; i < entry.styleName.length(); i++) {
				char c = entry.styleName.charAt(i);
				if (c < 9)
					pattern.append('%').append((char) ('1' + c));
				else
					pattern.append(c);
			}
			level.setPattern(pattern.toString());
		}
		if (entry.styleData != null)
			level.getLevelProps().mergeFrom(ParagraphMapper2.createParagraph(reader, entry.styleData), true);
		if (entry.properties != null)
			level.getFontProps().mergeFrom(RunPropertiesMapper.buildRunProperties(reader, entry.properties), true);
		return level;
	}

	/** The number format codes of NumberFormatter for a number format of the file. */
	private static int toFormat(int nfc) {
		switch (nfc) {
		case 0:
			return 2;
		case 1:
			return 7;
		case 2:
			return 6;
		case 3:
			return 5;
		case 4:
			return 4;
		case 5:
			return 8;
		case 6:
			return 10;
		case 7:
			return 9;
		case 22:
			return 13;
		case 23:
			return 3;
		case 255:
			return 1;
		default:
			return 2;
		}
	}
}
