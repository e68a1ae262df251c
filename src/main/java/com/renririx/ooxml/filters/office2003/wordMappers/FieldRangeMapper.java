/*
 * Finds the field start, separator and end characters that come after a character position. When a
 * start mark comes before an end mark, it reads the run at the start mark. When a separator also
 * comes before the end mark, it builds an ObjectPoolReader from the separator's run and the
 * document storage.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;

/********************************************************************************
 * FieldRangeMapper
 * 
 * Locates the field start, separator and end marks following a character position
 */
public class FieldRangeMapper
{
	public static void applyFieldRange(WordDocumentReader document, ToggleFlagRecord chpx, int charPosition)
	{

		int startPos = findCharPosition(document, charPosition, 1); // find the start char pos
		int sepPos = findCharPosition(document, charPosition, 20); // find the separator char pos
		int endPos = findCharPosition(document, charPosition, 21); // find the end char pos

		// A missing mark resolves to charPosition itself, e.g. charPosition 10 with a start at 12
		// but no end gives endPos 10, so 12 < 10 fails and nothing is read.
		if (startPos < endPos)
		{
			int startOffset = document.styleSheetReader.mapCharPosition(startPos);
			// Only the first run of a one-unit range at the mapped offset is taken.
			ToggleFlagRecord startMarker = (ToggleFlagRecord) document.getRunsInRange(startOffset, startOffset + 1).get(0);

			if (sepPos < endPos)
			{
				int sepOffset = document.styleSheetReader.mapCharPosition(sepPos);

				ToggleFlagRecord separator = (ToggleFlagRecord) document.getRunsInRange(sepOffset, sepOffset + 1).get(0);

				new ObjectPoolReader(separator, document.storage);

			}
		}

	}

	protected static int findCharPosition(WordDocumentReader document, int charPosInitial, int fc)
	{
		int charPos = charPosInitial;
		// Scans forward up to getTextPieceCount and returns the first index holding the wanted
		// character; if none is found, the starting position is returned.
		for (int k = charPos; k < document.getTextPieceCount(); k++)
		{
			if (document.charAt(k) == (char) fc)
			{
				return k;
			}
		}
		return charPos;

	}

}
