package com.renririx.ooxml.filters.office2003.wordMappers;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.wml.DocumentBodyBuilder;
import com.renririx.ooxml.wml.Paragraph;
import com.renririx.ooxml.wml.RunProperties;
import com.renririx.ooxml.wml.TextRun;

/**
 * Maps the characters of a paragraph of a Word binary story into runs: text in runs of equal
 * character properties, the special characters (pictures, drawings, tabs, breaks, symbols) each
 * in its own run, and of a field the result, or what the field instruction gives when the field
 * has none or gives a page number.
 */
public class FieldCodeMapper {

	/**
	 * @param fields the file offsets where the character properties change in the range
	 */
	static void mapRange(WordDocumentReader document, ArrayList fields, int charPos, int charPos2,
			Paragraph paragraph, RunProperties styleProps, DocumentBodyBuilder story) {
		ArrayList runs = new ArrayList();
		ArrayList chars = new ArrayList();
		ToggleFlagRecord current = null;
		// per open field: the instruction, whether its result has started, its first character
		ArrayList instructions = new ArrayList();
		ArrayList inResult = new ArrayList();
		ArrayList starts = new ArrayList();
		// where the runs of the stored result of a page number field begin, or -1
		int pageResult = -1;
		int limit = Math.min(charPos2, document.getTextPieceCount());
		for (int cp = charPos; cp < limit; cp++) {
			char c = document.charAt(cp);
			ToggleFlagRecord chpx = runAt(document, cp);
			if (chpx != current && !chars.isEmpty()) {
				runs.add(TextRunBuilder.buildTextRun(chars, styleProps, current, document));
				chars = new ArrayList();
			}
			current = chpx;
			boolean instruction = !inResult.isEmpty() && !((Boolean) inResult.get(inResult.size() - 1)).booleanValue();
			if (c == 0x13) {
				flush(runs, chars, styleProps, current, document);
				instructions.add(new StringBuffer());
				inResult.add(Boolean.FALSE);
				starts.add(new Integer(cp));
				continue;
			}
			if (c == 0x14 && !inResult.isEmpty()) {
				flush(runs, chars, styleProps, current, document);
				inResult.set(inResult.size() - 1, Boolean.TRUE);
				if (inResult.size() == 1 && isPageNumber(instructions.get(0).toString()))
					pageResult = runs.size();
				continue;
			}
			if (c == 0x15 && !inResult.isEmpty()) {
				flush(runs, chars, styleProps, current, document);
				int last = inResult.size() - 1;
				boolean hadResult = ((Boolean) inResult.remove(last)).booleanValue();
				String text = instructions.remove(last).toString();
				int start = ((Integer) starts.remove(last)).intValue();
				if (instructions.isEmpty() && pageResult >= 0) {
					// the stored number is that of one page: each page draws its own
					runs.subList(pageResult, runs.size()).clear();
					hadResult = false;
					pageResult = -1;
				}
				if (!hadResult && instructions.isEmpty())
					FieldResultMapper.addFieldResult(runs, text, document, chpx, start,
							cp, story, styleProps);
				continue;
			}
			if (instruction) {
				((StringBuffer) instructions.get(instructions.size() - 1)).append(c);
				continue;
			}
			switch (c) {
			case 0x01:
			case 0x02:
			case 0x08:
			case 0x09:
			case 0x0B:
			case 0x0C:
				flush(runs, chars, styleProps, current, document);
				ParagraphRecordMapper.addParagraphsFor(c, document, runs, cp, chpx, styleProps);
				continue;
			case 0x28:
				if (hasSymbol(chpx)) {
					flush(runs, chars, styleProps, current, document);
					ParagraphRecordMapper.addParagraphsFor(40, document, runs, cp, chpx, styleProps);
					continue;
				}
				break;
			case 0x07:
				continue;
			}
			chars.add(new Character(c));
		}
		flush(runs, chars, styleProps, current, document);
		for (int i = 0; i < runs.size(); i++)
			if (runs.get(i) instanceof TextRun)
				paragraph.addRun((TextRun) runs.get(i));
	}

	private static void flush(ArrayList runs, ArrayList chars, RunProperties styleProps, ToggleFlagRecord chpx,
			WordDocumentReader document) {
		if (chars.isEmpty())
			return;
		runs.add(TextRunBuilder.buildTextRun(new ArrayList(chars), styleProps, chpx, document));
		chars.clear();
	}

	/** @return whether the field gives the number of the page it is drawn on, or their count */
	private static boolean isPageNumber(String instruction) {
		String s = instruction.toUpperCase();
		String w = s.trim().split("\\s+")[0];
		return w.equals("NUMPAGES") || w.equals("SECTIONPAGES") || w.equals("PAGE");
	}

	/** @return the character properties of the character at the text position */
	private static ToggleFlagRecord runAt(WordDocumentReader document, int cp) {
		int fc = document.styleSheetReader.mapCharPosition(cp);
		ArrayList found = document.getRunsInRange(fc, fc + 1);
		return found.isEmpty() ? null : (ToggleFlagRecord) found.get(found.size() - 1);
	}

	/** @return whether the character properties give a symbol character (sprmCSymbol) */
	private static boolean hasSymbol(ToggleFlagRecord chpx) {
		if (chpx == null)
			return false;
		for (int i = 0; i < chpx.sprms.size(); i++)
			if (((com.renririx.ooxml.filters.office2003.word.Sprm) chpx.sprms.get(i)).opcode == 0x6A09)
				return true;
		return false;
	}
}
