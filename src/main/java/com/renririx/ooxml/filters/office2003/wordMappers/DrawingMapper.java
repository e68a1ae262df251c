/*
 * Turns a drawing object at a character position into a TextRun. It first finds the FormatFlags
 * entry for that position and uses its shapeId to get the shape's property container. It then
 * looks at the container's first child record and sends the work to ShapeBuilder, ShapeMapper or
 * FloatingShapeMapper2. It returns null when no FormatFlags entry exists for the position. The
 * lookup depends on doc.textLength, which the caller must set first.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientAnchorRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.ooxml.filters.office2003.word.FormatFlags;
import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.wml.TextRun;

/********************************************************************************
 * DrawingMapper
 * 
 * called to map a drawing object
 * 
 */
public class DrawingMapper
{

	/*******************************************************************************
	 * mapDrawingShape
	 */
	static TextRun mapDrawingShape(WordDocumentReader doc, ToggleFlagRecord toggleFlagRecord, int charPos)
	{

		int zIndex = 0;
		TextRun textRun = new TextRun();
		FormatFlags format;

		PropertyListContainer propListContainer = null;

		// When textLength is 1, the lookup is keyed by charPos itself; any other value uses a
		// position relative to the text after the main and footnote ranges.
		if (doc.textLength == 1)
		{

			FormatFlags flags = (FormatFlags) doc.footnoteRefs.findElement(charPos);

			// No entry at this position means there is no shape to map, so the caller gets null
			// instead of a run.
			if (flags == null)
				return null;

			propListContainer = doc.documentProperties.findShapeById(flags.shapeId);

			format = flags;

		}
		else
		{
			// The main and footnote lengths are subtracted from charPos, e.g. charPos 1250 with
			// mainLength 1000 and footnoteLength 200 gives 50.
			int textReference = charPos - doc.fib.mainLength - doc.fib.footnoteLength;

			format = (FormatFlags) doc.footnoteTexts.findElement(textReference);

			if (format == null)
				return null;

			propListContainer = doc.documentProperties.findShapeById(format.shapeId);

		}

		// The container must have at least one child, since index 0 is read with no size check.
		ShapeRecord2 firstRecord = (ShapeRecord2) ((RecordContainer) propListContainer).children.get(0);

		if (firstRecord instanceof ShapeRecord)
		{

			// When shapeType is null, the switch below always returns, so the check after it runs
			// only for a non-null shapeType.
			if (((ShapeRecord) firstRecord).shapeType == null)
			{

				switch ((int) ((ShapeRecord) firstRecord).getShapeTypeCode())
				{

				case 34:
				case 38:
					ShapeBuilder.addShape(textRun, format, propListContainer, doc, charPos);
					return textRun;
				default:
					ShapeMapper.addShape(textRun, format, propListContainer, firstRecord, doc, charPos);
					return textRun;
				}
			}

			// A typeId of 75 is not handled here and falls through to the floating-shape path.
			if (((ShapeRecord) firstRecord).shapeType != null && ((ShapeRecord) firstRecord).shapeType.typeId != 75L)
			{
				ShapeBuilder.addShape(textRun, format, propListContainer, doc, charPos);
				return textRun;
			}

		}
		else if (firstRecord instanceof ClientAnchorRecord)
		{
			ShapeBuilder.addGroupShape(textRun, format, propListContainer, firstRecord, doc, charPos);
			return textRun;
		}

		// Reached for a ShapeRecord with typeId 75, or for a first record that is neither a
		// ShapeRecord nor a ClientAnchorRecord; zIndex is always 0 here.
		return FloatingShapeMapper2.buildFloatingShape(doc, toggleFlagRecord, textRun, zIndex, format, propListContainer,
				charPos);

	}
}
