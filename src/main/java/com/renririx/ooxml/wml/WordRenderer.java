package com.renririx.ooxml.wml;

import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.MessageQueue;
import com.renririx.ooxml.common.OoxmlRuntimeException;
import com.renririx.ooxml.dml.ThemeFontScheme;
import com.renririx.ooxml.flowmodel.FlowBox;
import com.renririx.ooxml.layoutengine.DocumentLayouter;
import com.renririx.ooxml.pml.Theme;
import com.renririx.opc.OpcPackage;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The renderer of Word 2007 documents (.docx): reads the package, builds the flow model of the
 * body, lays it out into pages and hands the pages to OfficeRenderer for drawing.
 */
public class WordRenderer extends OfficeRenderer {
	private static final String NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	public WordRenderer() {
		super();
		// the pagination listener wakes the threads waiting in blockForPage
		streamUtilities.getOptions().addListener(paginationListener);
	}

	/** The name of the .rels part of a part. */
	private static String relationshipsOf(String partName) {
		int slash = partName.lastIndexOf('/');
		return partName.substring(0, slash + 1) + "_rels/" + partName.substring(slash + 1) + ".rels";
	}


	/**
	 * Reads and lays out the document. Returns 0 when done, 512 for no stream, 1024 when the
	 * thread was interrupted, 2048 when a font may not be used and 256 when the document could not
	 * be read.
	 */
	public int openDocx(InputStream stream) {
		return readDocument(stream, "Document", in -> {
			ConversionContext context = streamUtilities;
			OpcPackage pkg = new OpcPackage(in);
			String mainPart = new OpcPackage2(pkg, "_rels/.rels").findPart("officeDocument");
			if (mainPart == null)
				mainPart = pkg.resolvePartName("word/document.xml");
			XmlElement root = mainPart == null ? null : XmlElement.parse(pkg.getPartStream(mainPart));
			XmlElement body = root == null ? null : root.getChild(NS, "body");
			if (body == null)
				throw new OoxmlRuntimeException("No document body");
			OpcPackage2 relationships = new OpcPackage2(pkg, relationshipsOf(mainPart));

			String themePart = relationships.findPart("theme");
			ThemeFontScheme theme = themePart == null ? new ThemeFontScheme() : new Theme(pkg, themePart);
			WordSettings settings = new WordSettings(pkg);
			DocumentProperties properties = new DocumentProperties(pkg);
			HeaderFooterParts headersAndFooters = new HeaderFooterParts(pkg, relationships);

			// styles and numbering are read with a context that has no styles or lists yet
			DocumentContext reading = new DocumentContext(pkg, theme, null, relationships, headersAndFooters, null, settings, properties);
			reading.setOwner(context);
			StyleRegistry styles = new StyleRegistry(pkg, relationships.findPart("styles"), reading);
			NumberingTable numbering = new NumberingTable(pkg, relationships.findPart("numbering"), reading);
			DocumentContext document = new DocumentContext(pkg, theme, styles, relationships, headersAndFooters, numbering, settings, properties);
			document.setOwner(context);

			context.setStyles(new Footnotes(pkg, relationships.findPart("footnotes"), document));
			context.setNumbering(new Endnotes(pkg, relationships.findPart("endnotes"), document, settings.getEndnoteProperties()));
			context.setTheme(settings.getFootnoteProperties());
			context.putStringProperty("title", properties.getTitle());
			context.putStringProperty("subject", properties.getSubject());
			context.putStringProperty("author", properties.getCreator());
			context.putStringProperty("keywords", properties.getKeywords());
			context.putStringProperty("company", properties.getCompany());
			context.putStringProperty("createdate", properties.getCreated());
			context.putStringProperty("savedate", properties.getModified());

			// sections and the section of each paragraph; then the headers and footers they use
			NoteLists flow = new DocumentFlowParser(document).parse(body, document);
			ArrayList sections = flow.getSections();
			for (int i = 0; i < sections.size(); i++) {
				FlowBox section = (FlowBox) sections.get(i);
				section.setContentBox(headersAndFooters.getContent(section.getFirstHeader(), document));
				section.setRightBox(headersAndFooters.getContent(section.getEvenHeader(), document));
				section.setLeftBox(headersAndFooters.getContent(section.getDefaultHeader(), document));
				section.setTopBox(headersAndFooters.getContent(section.getFirstFooter(), document));
				section.setFooterBox(headersAndFooters.getContent(section.getEvenFooter(), document));
				section.setBottomBox(headersAndFooters.getContent(section.getDefaultFooter(), document));
			}

			DocumentBodyBuilder builder = new DocumentBodyBuilder(body, document, null, null);
			builder.stylesById = flow.getSectionByParagraph();
			builder.tocContext = flow;
			builder.processBody();

			MessageQueue blocks = new MessageQueue();
			for (int i = 0; i < builder.getItems().size(); i++)
				blocks.enqueue(builder.getItems().get(i));
			blocks.close();
			new DocumentLayouter(blocks, pageModel, context).layoutDocument();
		});
	}
}
