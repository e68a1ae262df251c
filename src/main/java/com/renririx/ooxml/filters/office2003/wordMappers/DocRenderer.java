package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.MessageQueue;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.layoutengine.DocumentLayouter;
import com.renririx.ooxml.wml.DocumentBodyBuilder;
import com.renririx.ooxml.wml.Endnotes;
import com.renririx.ooxml.wml.Footnotes;
import com.renririx.structuredstorage.reader.Storage;

import java.io.InputStream;

/**
 * The renderer of Word 97-2003 documents (.doc): reads the compound file, maps its main story,
 * notes, headers and footers into the flow model, lays it out into pages and hands the pages to
 * OfficeRenderer for drawing. The status codes are those of the Word 2007 renderer: 0 done, 512
 * no stream, 1024 interrupted, 2048 a font may not be used, 256 the document could not be read.
 */
public class DocRenderer extends OfficeRenderer {

	public DocRenderer() {
		super();
		// the pagination listener wakes the threads waiting in blockForPage
		streamUtilities.getOptions().addListener(paginationListener);
	}

	public int openDoc(InputStream stream) {
		return readDocument(stream, "Document", in -> {
			ConversionContext context = streamUtilities;
			WordDocumentReader reader = new WordDocumentReader(new Storage(in), context);
			reader.pendingItems = SectionMapper.buildSections(reader);
			context.setStyles(new Footnotes());
			context.setNumbering(new Endnotes());

			DocumentBodyBuilder body = new DocumentBodyBuilder(reader.getWmlDoc());
			new StoryRangeMapper(reader, body).mapMainStory();
			// notes, then the headers and footers of each section
			new TableMapper(reader).map();

			MessageQueue blocks = new MessageQueue();
			for (int i = 0; i < body.getItems().size(); i++)
				blocks.enqueue(body.getItems().get(i));
			blocks.close();
			new DocumentLayouter(blocks, pageModel, context).layoutDocument();
		});
	}
}
