/*
 * Builds frame properties from a paragraph's property modifiers when any of them is a frame
 * opcode, and returns null otherwise. A first pass only looks for such an opcode. A second pass
 * applies each known opcode's operand, mostly 16-bit values divided by 20, and a final step sets
 * the alignments and attaches the output document. applyWrapType and applyFramePosition decode
 * single-byte operands for the wrap and relative-position opcodes.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.ComplexDocumentPart;
import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.SprmContainer;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.wml.FrameProperties;
import com.renririx.util.ByteUtils;

public class FrameMapper {

	static FrameProperties buildFrameProperties(WordDocumentReader reader,
			ComplexDocumentPart comp) {
		FrameProperties props = null;

		// Setting i to the list size ends the loop at the first frame opcode found; the break only
		// leaves the switch.
		for (int i = 0; i < ((SprmContainer) comp).sprms.size(); i++) {
			Sprm sprm = (Sprm) ((SprmContainer) comp).sprms.get(i);
			switch (sprm.opcode) {
			case 0x2423:
			case 0x261B:
			case 0x442B:
			case 0x4622:
			case 0x8418:
			case 0x8419:
			case 0x841A:
			case 0x842E:
				props = new FrameProperties();
				i = ((SprmContainer) comp).sprms.size();
				break;
			}

		}

		if (props != null) {
			for (int i = 0; i < ((SprmContainer) comp).sprms.size(); i++) {
				Sprm sprm = (Sprm) ((SprmContainer) comp).sprms.get(i);
				switch (sprm.opcode) {
				case 0x2423:
					applyWrapType(props, sprm);
					break;
				case 0x261B:
					applyFramePosition(props, sprm);
					break;

				case 0x8418:
					// -16, -12, -8 and -4 are the alignments outside, inside, right and center (5 to
					// 2). Any other value is the position in twips, divided by 20, so 240 gives 12.
					switch (ByteUtils.readShort(sprm.operand, 0)) {
					case -16:
						props.setAnchorX(5);
						break;
					case -12:
						props.setAnchorX(4);
						break;
					case -8:
						props.setAnchorX(3);
						break;
					case -4:
						props.setAnchorX(2);
						break;
					default:
						props.setWrapLeft((short) (ByteUtils
								.readShort(sprm.operand, 0) / 20));
					}

					break;

				case 0x8419:
					props.setWrapTop((short) (ByteUtils.readShort(
							sprm.operand, 0) / 20));
					break;
				case 0x442B: // the height
					// An operand below 20 divides to 0 or less and is stored as -1, while 400
					// gives 20.
					short w = (short) (ByteUtils.readShort(sprm.operand, 0) / 20);
					props.setHeight(w > 0 ? w : -1.0F);
					break;
				case 0x841A: // the width
					short h = (short) (ByteUtils.readShort(sprm.operand, 0) / 20);
					props.setWidth(h > 0 ? h : -1.0F);
					break;

				case 0x842E:
					short x = (short) (ByteUtils.readShort(sprm.operand, 0) / 20);
					props.setX(x);
					break;
				case 0x842F:
					short y = (short) (ByteUtils.readShort(sprm.operand, 0) / 20);
					props.setY(y);
				}
			}
		}

		if (props != null) {

			if ((props.getX() == -1))
				props.setVerticalAlign(2);
			else
				props.setVerticalAlign(1);
			if ((props.getY() == -1))
				props.setHorizontalAlign(2);
			else
				props.setHorizontalAlign(1);

			props.setDocument(reader.getWmlDoc());
		}

		return props;
	}

	public static void applyWrapType(FrameProperties props, Sprm sprm) {
		// Operand byte 1 sets wrap type 2, and byte 2 sets wrap type 1. Any other byte leaves the
		// wrap type unset.
		switch (sprm.operand[0]) {
		case 0x01:
			props.setWrapType(2);
			break;
		case 0x02:
			props.setWrapType(1);
			break;
		}
	}

	public static void applyFramePosition(FrameProperties props, Sprm sprm) {
		// bits 4-5 hold the horizontal, bits 6-7 the vertical relation
		int x = (sprm.operand[0] & 0x30) >> 4;
		int y = (sprm.operand[0] & 0xC0) >> 6;

		// Values 0 and 3 both give horizontal relation 3. For example, operand 0x60 gives x = 2
		// and y = 1, so the horizontal relation is 1 and the vertical relation is 3.
		switch (x) {
		case 0:
			props.setHorizontalRelation(3);
			break;
		case 1:
			props.setHorizontalRelation(2);
			break;
		case 2:
			props.setHorizontalRelation(1);
			break;
		case 3:
			props.setHorizontalRelation(3);
			break;
		}

		// Vertical values 0, 1 and 2 give relations 1, 3 and 2, and 3 gives 3.
		switch (y) {
		case 0:
			props.setVerticalRelation(1);
			break;
		case 1:
			props.setVerticalRelation(3);
			break;
		case 2:
			props.setVerticalRelation(2);
			break;
		case 3:
			props.setVerticalRelation(3);
			break;
		}
	}
}
