package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.wml.RunProperties;
import com.renririx.ooxml.wml.TextRun;

/**
 * Maps the automatically numbered footnote reference character of a Word binary story: the next
 * footnote number, raised.
 */
public class ParagraphMapper {

	static TextRun createRun(WordDocumentReader reader, ToggleFlagRecord chpx, int charPos) {
		TextRun run = new TextRun();
		RunProperties props = RunPropertiesMapper.buildRunProperties(reader, chpx);
		props.setLevel(1);
		run.setFormat(props);
		reader.footnoteCount++;
		run.addItem(new ContentItem(1, String.valueOf(reader.footnoteCount)));
		return run;
	}
}
