package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.IntSprmContainer;
import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.wml.SectionProperties;
import com.renririx.util.ByteUtils;

import java.util.ArrayList;

/**
 * Maps the sections of a Word binary document: page size, margins, header and footer distances,
 * the kind of break before the section and the title page, from the section property modifiers.
 * Values are in twips and kept as whole points; what a section does not give has the file
 * format's default (a letter page with margins of 1.25 inches left and right and 1 inch top and
 * bottom, headers and footers half an inch from the edge).
 */
public class SectionMapper {

	/** The sections (SectionProperties), in order; each one's cursor is its last position. */
	public static ArrayList buildSections(WordDocumentReader reader) {
		ArrayList sections = new ArrayList();
		for (int i = 0; i < reader.fonts.size(); i++) {
			IntSprmContainer sepx = (IntSprmContainer) reader.fonts.get(i);
			SectionProperties section = new SectionProperties();
			section.setRowIndex(i + 1);
			section.setCursor(sepx.getValue());
			section.setWidth(12240 / 20);
			section.setHeight(15840 / 20);
			section.setLeft(1800 / 20);
			section.setRight(1800 / 20);
			section.setTop(1440 / 20);
			section.setBottom(1440 / 20);
			section.setContentTop(720 / 20);
			section.setContentBottom(720 / 20);
			int top = 1440 / 20;
			int headerTop = 720 / 20;
			for (int s = 0; s < sepx.sprms.size(); s++) {
				Sprm sprm = (Sprm) sepx.sprms.get(s);
				switch (sprm.opcode) {
				case 0xB01F:
					section.setWidth(ByteUtils.readUnsignedShort(sprm.operand, 0) / 20);
					break;
				case 0xB020:
					section.setHeight(ByteUtils.readUnsignedShort(sprm.operand, 0) / 20);
					break;
				case 0xB021:
					section.setLeft(ByteUtils.readUnsignedShort(sprm.operand, 0) / 20);
					break;
				case 0xB022:
					section.setRight(ByteUtils.readUnsignedShort(sprm.operand, 0) / 20);
					break;
				case 0x9023:
					// a negative top or bottom margin is kept whatever the header or footer needs
					top = Math.abs(ByteUtils.readShort(sprm.operand, 0)) / 20;
					break;
				case 0x9024:
					section.setBottom(Math.abs(ByteUtils.readShort(sprm.operand, 0)) / 20);
					break;
				case 0xB017:
					headerTop = ByteUtils.readUnsignedShort(sprm.operand, 0) / 20;
					break;
				case 0xB018:
					section.setContentBottom(ByteUtils.readUnsignedShort(sprm.operand, 0) / 20);
					break;
				case 0x3009:
					// continuous, new column, new page, even page, odd page; a new page is the
					// default
					int kind = sprm.operand[0];
					section.setRowCount(kind == 0 ? 3 : kind == 3 ? 1 : kind == 4 ? 2 : 0);
					break;
				case 0x300A:
					section.setAnchorEnabled(sprm.operand[0] != 0);
					break;
				default:
					break;
				}
			}
			// as for a section read from a document part, the top margin is at least the header
			// distance
			section.setContentTop(headerTop);
			section.setTop(Math.max(top, headerTop));
			sections.add(section);
		}
		return sections;
	}
}
