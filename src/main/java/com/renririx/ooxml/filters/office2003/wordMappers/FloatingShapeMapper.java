/*
 * Fills a VML shape with the text of the story that its drawing property list points to.
 * applyShape reads a story index from the container's blob child and turns it into a character
 * range. The range is built from the reader's fib lengths and one of two position plexes. The
 * reader's default style is swapped for the first paragraph FKP record while StoryRangeMapper maps
 * that range, then restored. The resulting flow items and the document context are then handed to
 * the shape.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlobContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.word.ComplexDocumentPart;
import com.renririx.ooxml.filters.office2003.word.SectorBlockTable;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.wml.DocumentBodyBuilder;
import com.renririx.util.ByteUtils;

public class FloatingShapeMapper
{
    /**
     * The shape is left untouched when the container has no BlobContainer child, when the stored
     * index is below 1, or when index+1 is not a valid slot of the chosen plex. Example: a stored
     * index of 3 becomes slot 2, and the range runs from positions[2] to positions[3], both
     * shifted by the offset.
     */
    static void applyShape(PropertyListContainer d,WordDocumentReader reader,VmlShape s)
    {
        int endnoteId;
        if(null!=d.findChildOfClass(BlobContainer.class)){
            BlobContainer blob = (BlobContainer)d.findChildOfClass(BlobContainer.class);
            // the blob holds a 1-based index of the text story at offset 2
            endnoteId = ByteUtils.readShort(blob.blob,2);
            // Zero or a negative short means there is no story; the decrement below turns the
            // 1-based index into a plex slot.
            if(endnoteId<1)return;
            endnoteId--;
            int endnoteStartPos,endnoteEndPos,baseOffset = 0;
                // The sum of the footnote, header, comment, endnote and textbox lengths from the
                // fib is added to every plex position below.
                int offset = reader.fib.footnoteLength+reader.fib.headerLength+reader.fib.commentLength+reader.fib.endnoteLength+reader.fib.textboxLength;
            // A textLength of 1 selects endnotePlex and a body range; any other value uses
            // endnoteTextPlex, shifted further by mainTextLength.
            if(reader.textLength==1)
            {
                // Two consecutive positions are needed for a start and an end, so the last slot of
                // the plex cannot start a range.
                if(endnoteId+1 >= reader.endnotePlex.positions.size())return;
                endnoteStartPos =                  offset + ((Integer)reader.endnotePlex.positions.get(endnoteId)).intValue();
                endnoteEndPos = offset + ((Integer)reader.endnotePlex.positions.get(endnoteId+1)).intValue();
            }
            else
            {
                if(endnoteId+1 >= reader.endnoteTextPlex.positions.size())return;
                baseOffset = offset+ reader.fib.mainTextLength;
                endnoteStartPos = baseOffset +  ((Integer)reader.endnoteTextPlex.positions.get(endnoteId)).intValue();
                endnoteEndPos = baseOffset + ((Integer)reader.endnoteTextPlex.positions.get(endnoteId+1)).intValue();
            }
            ComplexDocumentPart oldStyle = reader.defaultStyle;
            // Requires paragraphFkps to hold at least one table with at least one record.
            reader.defaultStyle = ((SectorBlockTable)reader.paragraphFkps.get(0)).records[0];
            DocumentBodyBuilder builder = new DocumentBodyBuilder(reader.getWmlDoc());
            if(reader.textLength==1)
            {
                builder = new StoryRangeMapper(reader).mapBodyRange(endnoteStartPos,endnoteEndPos);
            }
            else
            {
               // mapNoteRange is passed a start and a length, while mapBodyRange is passed a start
               // and an end.
               builder = new StoryRangeMapper(reader).mapNoteRange(endnoteStartPos,endnoteEndPos-endnoteStartPos);
            }
            reader.defaultStyle = oldStyle;
            s.setFlowItems(builder.getItems());
            s.setDocumentContext(reader.getWmlDoc());
        }
    }
    
}
