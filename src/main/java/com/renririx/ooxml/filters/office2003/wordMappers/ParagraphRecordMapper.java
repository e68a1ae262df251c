/*
 * Turns one special-character code found at a text position into output items. Depending on the
 * operand it builds a shape, field, drawing or list-marker run, or a run holding a single content
 * item, and appends it to items. Operands not listed in the switch add nothing.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.wml.RunProperties;
import com.renririx.ooxml.wml.TextRun;

public class ParagraphRecordMapper {

	static void addParagraphsFor( int operand, WordDocumentReader reader,
			ArrayList items, int cpIndex, ToggleFlagRecord record,
			RunProperties listrun ) {

		switch (operand) {
		// Simple Field
			case 0x01 : {

				TextRun run = null;
				run = ShapeMapper2.buildShape( reader, record, cpIndex );
				if (run != null) {
					// While the reader's initialized flag is set, the built run is dropped and the
					// flag is cleared, so only that one run is skipped.
					if (reader.getInitialized()) {
						reader.setInitialized( false );
					} else {

						items.add( run );
					}
				}
				break;
			}
			
			case 0x02 :

					TextRun run = null;

					run = ParagraphMapper.createRun( reader, record,
							cpIndex );
					if (run != null)
						items.add( run );
					break;

			case 0x08: {

				// run is the variable declared under case 0x02. A Java switch has a single scope,
				// so later cases can assign it.
				run = DrawingMapper.mapDrawingShape( reader, record,
						cpIndex );
				if (run != null)
					items.add( run );
				break;
			}

			case 0x09: {
				TextRun picture = new TextRun();
				ElementStyle2 style = RunPropertiesMapper
						.buildRunProperties( reader, record );
				// The record's run format is merged with listrun before it becomes the picture
				// run's format.
				style.mergeFrom( listrun, false );
				picture.setFormat( style );

				ContentItem item = new ContentItem(
						5, null );

				picture.addItem( item );

				items.add( picture );
				break;
			}

			case 0x0B: {

				run = new TextRun();
				ContentItem item = new ContentItem(
						10, null );

				run.addItem( item );
				items.add( run );
				break;
			}
			case 0x0C:

					// Nothing is added when the reader already has a field at this position.
					if (reader.hasFieldAt( cpIndex ))
						break;

					run = new TextRun();
					ContentItem item = new ContentItem(
							3, null );

					run.addItem( item );
					items.add( run );

					break;
			case 40:

				// The list marker is built from the record and the reader and appended as it comes
				// back.
				items.add( ListMarkerMapper.fromListSprm( record,
								reader ) );
				break;
		}
	}
}
