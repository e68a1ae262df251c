/*
 * Maps two runs of extra story text and per-section boxes for a parsed Word document through
 * StoryRangeMapper, writing into the document's WML model. map runs mapHeaders, mapFooters and
 * applyCellBorders in that order; the first two each set doc.textLength before creating their
 * mappers, cut consecutive segments from a character range computed from fib counts, and pass a
 * map of parts keyed "1", "2" and so on to putNotes. applyCellBorders then fills six boxes on each
 * pending section from the pieceReader range lists.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.IntPair;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.wml.DocumentBodyBuilder;
import com.renririx.ooxml.wml.SectionProperties;
import java.util.HashMap;

public class TableMapper {
    WordDocumentReader doc;

    public TableMapper(WordDocumentReader doc) {
        this.doc = doc;
    }

    public void map() {
        mapHeaders();
        mapFooters();
        applyCellBorders();
    }

    private void mapFooters() {
        int partIndex = 1;
        HashMap footers = new HashMap();
        doc.textLength = 5;
        // The range starts after the main, footnote, header and annotation counts and ends 2
        // before the end of the following ccpEdn characters; with ccpText 100, ccpFtn 20, ccpHdd
        // 30, ccpAtn 0 and ccpEdn 12 it runs from 150 to 160.
        int bookmark = doc.fib.ccpText + doc.fib.ccpFtn + doc.fib.ccpHdd  + doc.fib.ccpAtn;
        int i = doc.fib.ccpText + doc.fib.ccpFtn + doc.fib.ccpHdd  + doc.fib.ccpAtn + doc.fib.ccpEdn -2;
        // mapSegment returns the next start, so the loop ends only if each call moves past the
        // current bookmark; with ccpEdn of 2 or less no part is made and an empty map is still
        // passed on.
        while (bookmark <i) {
            DocumentBodyBuilder part = new DocumentBodyBuilder(doc.getWmlDoc());
            StoryRangeMapper mapper = new StoryRangeMapper(doc, part);
            bookmark = mapper.mapSegment(part, bookmark, false);
            footers.put("" + partIndex, part);
            partIndex++;
        }
        doc.getWmlDoc().getOwner().getNumbering().putNotes(footers);
    }

    private void mapHeaders() {
        int partIndex = 1;
        HashMap headers = new HashMap();
        doc.textLength = 4;
        int bookmark = doc.fib.ccpText;
        // Covers ccpText up to 2 before the end of the ccpFtn characters that follow, so ccpText
        // 100 and ccpFtn 20 give 100 to 118.
        while (bookmark < doc.fib.ccpText + doc.fib.ccpFtn - 2) {
            DocumentBodyBuilder part = new DocumentBodyBuilder(doc.getWmlDoc());
            StoryRangeMapper mapper = new StoryRangeMapper(doc, part);
            bookmark = mapper.mapSegment(part, bookmark, false);
            headers.put("" + partIndex, part);
            partIndex++;
        }
        doc.getWmlDoc().getOwner().getStyles().putNotes(headers);
    }

    private void applyCellBorders() {
        // a section without its own range takes the one of the previous section
        SectionProperties prevProps = null;
        // Each pending item is cast to SectionProperties. A range list may be shorter than
        // pendingItems or hold null; then section 0 keeps its box and later sections copy the
        // previous one, so a run of sections without ranges all share the last mapped box. Note
        // ranges go through mapNoteRange, while section, header and footer ranges go through
        // mapHeaderRange.
        for (int i = 0; i < doc.pendingItems.size(); i++) {
            SectionProperties sep = (SectionProperties) doc.pendingItems.get(i);
            if (doc.pieceReader.footnoteRanges.size() > i && null != doc.pieceReader.footnoteRanges.get(i)) {
                IntPair range = (IntPair) doc.pieceReader.footnoteRanges.get(i);
                sep.setTopBox(new StoryRangeMapper(doc).mapNoteRange(range.first, range.second));
            } else if (i > 0)
                sep.setTopBox(prevProps.getTopBox());
            if (doc.pieceReader.endnoteRanges.size() > i && null != doc.pieceReader.endnoteRanges.get(i)) {
                IntPair range = (IntPair) doc.pieceReader.endnoteRanges.get(i);
                sep.setFooterBox(new StoryRangeMapper(doc).mapNoteRange(range.first, range.second));
            } else if (i > 0)
                sep.setFooterBox(prevProps.getFooterBox());
            if (doc.pieceReader.commentRanges.size() > i && null != doc.pieceReader.commentRanges.get(i)) {
                IntPair range = (IntPair) doc.pieceReader.commentRanges.get(i);
                sep.setBottomBox(new StoryRangeMapper(doc).mapNoteRange(range.first, range.second));
            } else if (i > 0)
                sep.setBottomBox(prevProps.getBottomBox());
            if (doc.pieceReader.sectionRanges.size() > i && null != doc.pieceReader.sectionRanges.get(i)) {
                IntPair range = (IntPair) doc.pieceReader.sectionRanges.get(i);
                sep.setContentBox(new StoryRangeMapper(doc).mapHeaderRange(range.first, range.second));
            } else if (i > 0)
                sep.setContentBox(prevProps.getContentBox());
            if (doc.pieceReader.headerRanges.size() > i && null != doc.pieceReader.headerRanges.get(i)) {
                IntPair range = (IntPair) doc.pieceReader.headerRanges.get(i);
                sep.setRightBox(new StoryRangeMapper(doc).mapHeaderRange(range.first, range.second));
            } else if (i > 0)
                sep.setRightBox(prevProps.getRightBox());
            if (doc.pieceReader.footerRanges.size() > i && null != doc.pieceReader.footerRanges.get(i)) {
                IntPair range = (IntPair) doc.pieceReader.footerRanges.get(i);
                sep.setLeftBox(new StoryRangeMapper(doc).mapHeaderRange(range.first, range.second));
            } else if (i > 0)
                sep.setLeftBox(prevProps.getLeftBox());
            prevProps = sep;
        }
    }
}
