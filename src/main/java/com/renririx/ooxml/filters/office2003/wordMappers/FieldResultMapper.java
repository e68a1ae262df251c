/*
 * Turns one field instruction string into output content. It builds a text run whose formatting
 * comes from the field's property record, merged with the document defaults and the run defaults,
 * and then matches the upper-cased instruction against known field names. Most matches tag the run
 * with a kind-15 item that carries the field name or the whole instruction, and append the run to
 * elementsBlocks. A few send output elsewhere: a table-of-contents paragraph goes to bodyBuilder,
 * and a symbol marker goes straight into the list. Two separate if-chains run in turn, so one
 * instruction is tested against both.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import java.awt.Color;
import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.wml.DocumentBodyBuilder;
import com.renririx.ooxml.wml.Paragraph;
import com.renririx.ooxml.wml.ParagraphProperties;
import com.renririx.ooxml.wml.RunProperties;
import com.renririx.ooxml.wml.TextRun;

public class FieldResultMapper {

	static void addFieldResult(ArrayList elementsBlocks,
			String fieldInstruction, WordDocumentReader reader,
			ToggleFlagRecord sprmContainer2, int cpStart, int offsetFCend,
			DocumentBodyBuilder bodyBuilder, ElementStyle2 style) {
		// Formatting comes first from the field's own property record. The two merges that follow,
		// each passing false, fill in from the document defaults and then from the run defaults.
		TextRun run = new TextRun();
		run.setFormat(RunPropertiesMapper.buildRunProperties(reader,
				sprmContainer2));
		run.getFormat().mergeFrom(
				reader.getWmlRoot().getDocumentDefaults().getRunProperties(),
				false);
		run.getFormat().mergeFrom(
				reader.getWmlRoot().getRunDefaults(), false);
		// A size mode still at -1 after both merges falls back to 10.
		if (run.getFormat().getSizeMode() == -1)
			run.getFormat().setSizeMode(10);
		// EMBED is looked for anywhere in the instruction, and that case only hands the range to
		// FieldRangeMapper; the run is not added here. HYPERLINK and FORMTEXT must follow exactly
		// one leading space.
		if (fieldInstruction.toUpperCase().indexOf("EMBED") != -1) {
			FieldRangeMapper
					.applyFieldRange(reader, sprmContainer2, cpStart);
		} else if (fieldInstruction.toUpperCase().startsWith(" HYPERLINK")) {
			run.addItem(new ContentItem(15, "HYPERLINK"));
			elementsBlocks.add(run);
		} else if (fieldInstruction.toUpperCase().startsWith(" FORMTEXT")) {
			run.addItem(new ContentItem(15, "FORMTEXT"));
			elementsBlocks.add(run);
		}
		/*
		 * The following instructions are checked independently of the
		 * branches above.
		 */
		if (fieldInstruction.toUpperCase().startsWith(" PAGEREF")) {
			// A page reference adds the run with a Skip marker instead of the field name.
			run.addItem(new ContentItem(15, "Skip"));
			elementsBlocks.add(run);
		} else if (fieldInstruction.toUpperCase()
				.startsWith(" FORMCHECKBOX")) {
			// The end offset is mapped to a character position s. The first run in the range [s,
			// s+1) is taken as the check box's record, and its data block is read from the
			// reader's data stream.
			int s = reader.styleSheetReader.mapCharPosition(offsetFCend);
			ToggleFlagRecord rec = (ToggleFlagRecord) reader.getRunsInRange(s,
					s + 1).get(0);
			OleObjectReader oleReader = new OleObjectReader(rec,
					reader.dataStream);
			boolean checked = FormFieldHelper.isCheckBoxChecked(oleReader.data);
			int fontSize = FormFieldHelper.getFontSize(oleReader.data);
			// The merged formatting is replaced by empty run properties, so the check box carries
			// only the size and checked state held in its shading item.
			run.setFormat(new RunProperties());
			com.renririx.ooxml.flowmodel.Shading shading2 = new com.renririx.ooxml.flowmodel.Shading(
					fontSize, checked, Color.LIGHT_GRAY, true);
			run.addItem(new ContentItem(16, shading2));
			elementsBlocks.add(run);
		} else if (fieldInstruction.toUpperCase().startsWith(" TOC")) {
			// A TOC field gets its own paragraph, with the field start position as fill id, and
			// that paragraph is added to bodyBuilder as a kind-1 block rather than to
			// elementsBlocks. With no bodyBuilder the field is dropped.
			if (null != bodyBuilder) {
				run.addItem(new ContentItem(15,
						fieldInstruction));
				run.setFormat(new ElementStyle2());
				Paragraph tocParagraph = new Paragraph(reader.getWmlDoc());
				tocParagraph.applyStyle(new ParagraphProperties(), null);
				tocParagraph.addRun(run);
				tocParagraph.getProperties().setFillId(cpStart);

				bodyBuilder.addBlock(new BlockContent(1,
						tocParagraph));
			}
		} else if (fieldInstruction.trim().toUpperCase().split("\\s+")[0].equals("NUMPAGES")) {
			run.addItem(new ContentItem(15, "NUMPAGES"));
			elementsBlocks.add(run);
		} else if (fieldInstruction.toUpperCase().indexOf("PAGE ") > -1 || fieldInstruction.trim().equalsIgnoreCase("PAGE")) {
			run.addItem(new ContentItem(15, "PAGE"));
			elementsBlocks.add(run);
		} else if (fieldInstruction.trim().equalsIgnoreCase("TITLE")) {
			run.addItem(new ContentItem(15, "TITLE"));
			elementsBlocks.add(run);
		} else if (fieldInstruction.trim().equalsIgnoreCase("SUBJECT")) {
			run.addItem(new ContentItem(15, "SUBJECT"));
			elementsBlocks.add(run);
		} else if (fieldInstruction.trim().equalsIgnoreCase("AUTHOR")) {
			run.addItem(new ContentItem(15, "AUTHOR"));
			elementsBlocks.add(run);
		} else if (fieldInstruction.trim().equalsIgnoreCase("COMPANY")) {
			run.addItem(new ContentItem(15, "COMPANY"));
			elementsBlocks.add(run);
		} else if (fieldInstruction.toUpperCase().startsWith("DATE")) {
			run.addItem(new ContentItem(15,
					fieldInstruction));
			elementsBlocks.add(run);
		} else if (fieldInstruction.toUpperCase().trim().startsWith("SYMBOL")) {
			if (fieldInstruction.toUpperCase().indexOf("\\F") != -1
					&& fieldInstruction.toUpperCase().indexOf("\\S") != -1) {
				// Splitting on single spaces expects the layout 'SYMBOL 183 \f "F" \s 10'. Token 1
				// gives code 183, token 3 gives the font name F with its quotes removed, and token
				// 5 gives size 10.
				String[] ins = fieldInstruction.trim().split(" ");
				// A missing token or a non-numeric value throws and is swallowed, so nothing is
				// added. On success the marker goes into elementsBlocks in place of a run.
				try {
					int unicode = Integer.parseInt(ins[1]);
					int bSize = Integer.parseInt(ins[5]);

					String fName = ins[3].replaceAll("\"", " ").trim();
					Object listMarker = ListMarkerMapper.createMarker(fName,
							(char) unicode, bSize);
					elementsBlocks.add(listMarker);
				} catch (Exception e) {

				}
			}
		}
		/*
		 * CONTROL FORMS instructions name form controls; a hidden one marks
		 * the reader.
		 */
		else if (fieldInstruction.toUpperCase().indexOf("CONTROL FORMS") != -1) {
			String str[] = { "", "CheckBox", "TextBox", "CommandButton",
					"OptionButton", "ListBox", "ComboBox", "SpinButton",
					"ToggleButton", "ScrollBar", "Image", "HTMLCONTROL Forms" };
			// Index 0 is skipped because the empty string is found in every instruction. Hidden.1
			// is matched case-sensitively.
			for (int i = 1; i < str.length; i++) {
				if (fieldInstruction.toUpperCase().indexOf(
						str[i].toUpperCase()) > -1) {
					if (fieldInstruction.indexOf("Hidden.1") > -1) {
						reader.setInitialized(true);
					}
				}
			}
		}
		else if (fieldInstruction.toUpperCase().indexOf("SECTIONPAGES") != -1) {
			run.addItem(new ContentItem(15,
					"SECTIONPAGES"));
			elementsBlocks.add(run);
		}
		else if (fieldInstruction.toUpperCase().indexOf("STYLEREF") != -1) {
			run.addItem(new ContentItem(15,
					fieldInstruction));
			elementsBlocks.add(run);
		}
	}

}
