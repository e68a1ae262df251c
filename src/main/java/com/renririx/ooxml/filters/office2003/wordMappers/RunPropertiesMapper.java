package com.renririx.ooxml.filters.office2003.wordMappers;

import java.awt.Color;

import com.renririx.ooxml.filters.office2003.word.ShortTextRecord;
import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.SprmContainer;
import com.renririx.ooxml.filters.office2003.word.StyleDefinition;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.filters.office2003.word.WordValueConverter;
import com.renririx.ooxml.wml.RunProperties;
import com.renririx.util.ByteUtils;

/**
 * Builds the run properties of a Word binary run from its character property modifiers, with the
 * meaning the Word XML reader gives the same fields. A toggle that inverts the style's value
 * becomes 2.
 */
public class RunPropertiesMapper {

	public static RunProperties buildRunProperties(WordDocumentReader reader, SprmContainer chpx) {
		RunProperties props = new RunProperties();
		if (chpx == null)
			return props;
		for (int i = 0; i < chpx.sprms.size(); i++) {
			Sprm sprm = (Sprm) chpx.sprms.get(i);
			byte[] op = sprm.operand;
			if (op.length == 0)
				continue;
			switch (sprm.opcode) {
			case 0x0835: // bold
				props.setBold(toggle(op[0]));
				break;
			case 0x0836: // italic
				props.setItalic(toggle(op[0]));
				break;
			case 0x0837: // strike through
				props.setUnderline(toggle(op[0]));
				break;
			case 0x083B: // caps
				if (toggle(op[0]) == 1)
					props.setAlign(1);
				break;
			case 0x083C: // hidden
				props.setOrder(toggle(op[0]) == 1 ? 0 : 1);
				break;
			case 0x2A3E: // underline kind
				props.setStrike(op[0] == 0 ? 0 : 1);
				break;
			case 0x2A48: // superscript 1, subscript 2
				props.setLevel(op[0] == 1 ? 1 : op[0] == 2 ? -1 : 0);
				break;
			case 0x4A43: // size in half points
				props.setSizeMode(ByteUtils.readUnsignedShort(op, 0) / 2);
				break;
			case 0x4A61: // complex script size
				props.setRowSpan(ByteUtils.readUnsignedShort(op, 0) / 2);
				break;
			case 0x4A4F: // ASCII font
				props.setName(fontName(reader, op));
				break;
			case 0x4A50: // East Asian font
				props.setTooltip(fontName(reader, op));
				break;
			case 0x4A51: // other font
				props.setLabel(fontName(reader, op));
				break;
			case 0x4A5E: // complex script font
				props.setHint(fontName(reader, op));
				break;
			case 0x2A42: // color index
				props.setBorderColor(WordValueConverter.indexedColor(op[0]));
				break;
			case 0x6870: // color as red, green, blue
				if (op.length >= 3 && op.length < 4 || (op.length >= 4 && op[3] == 0))
					props.setBorderColor(new Color(op[0] & 0xff, op[1] & 0xff, op[2] & 0xff));
				break;
			case 0x2A0C: // highlight index
				if (op[0] != 0)
					props.setFillColor(WordValueConverter.indexedColor(op[0]));
				break;
			case 0x4A30: // character style
				int istd = ByteUtils.readUnsignedShort(op, 0);
				if (reader.listTableReader != null && istd < reader.listTableReader.styles.size()
						&& reader.listTableReader.styles.get(istd) != null)
					props.setRStyle(DocumentBodyMapper.getStyleName((StyleDefinition) reader.listTableReader.styles.get(istd)));
				break;
			}
		}
		return props;
	}

	/** @return 0 off, 1 on, 2 the opposite of the style's value, -1 the style's value */
	private static int toggle(byte value) {
		switch (value & 0xff) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 0x81:
			return 2;
		default:
			return -1;
		}
	}

	private static String fontName(WordDocumentReader reader, byte[] op) {
		int index = ByteUtils.readUnsignedShort(op, 0);
		if (reader.listBlockTable == null || index >= reader.listBlockTable.entries.size())
			return null;
		return ((ShortTextRecord) reader.listBlockTable.entries.get(index)).firstString;
	}
}
