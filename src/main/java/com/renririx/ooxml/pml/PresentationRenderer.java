package com.renririx.ooxml.pml;

import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.OoxmlRuntimeException;
import com.renririx.ooxml.dml.TableStyles;
import com.renririx.ooxml.dml.ThemeFontScheme;
import com.renririx.ooxml.filters.office2003.ppt.PptDocument;
import com.renririx.ooxml.ppt.PresentationParser;
import com.renririx.ooxml.ppt.SlideCache;
import com.renririx.opc.OpcPackage;
import com.renririx.opc.OpcPackage2;
import com.renririx.structuredstorage.reader.StorageReader;
import com.renririx.xml.XmlElement;

import java.io.InputStream;

/**
 * The renderer of PowerPoint presentations: openPptx reads a PowerPoint 2007 package, openPpt a
 * PowerPoint 97-2003 compound file; each slide that is shown becomes a page. The status codes are
 * those of the Word renderer: 0 done, 512 no stream, 1024 interrupted, 2048 a font may not be
 * used, 256 the presentation could not be read.
 */
public class PresentationRenderer extends OfficeRenderer {

	public PresentationRenderer() {
		super();
		// the pagination listener wakes the threads waiting in blockForPage
		streamUtilities.getOptions().addListener(paginationListener);
	}

	public int openPptx(InputStream stream) {
		return readDocument(stream, "Presentation", in -> {
			ConversionContext context = streamUtilities;
			OpcPackage pkg = new OpcPackage(in);
			String mainPart = pkg.resolvePartName("ppt/presentation.xml");
			XmlElement root = mainPart == null ? null : XmlElement.parse(pkg.getPartStream(mainPart));
			if (root == null)
				throw new OoxmlRuntimeException("No presentation part");
			OpcPackage2 relationships = new OpcPackage2(pkg, "ppt/_rels/presentation.xml.rels");
			String themePart = relationships.findPart("theme");
			ThemeFontScheme theme = themePart == null ? new ThemeFontScheme() : new Theme(pkg, themePart);
			String tableStylesPart = relationships.findPart("tableStyles");
			PresentationContext presentation = new PresentationContext(pkg, theme, new SlideMasterManager(),
					new SlideLayoutManager(), new TableStyles(pkg, tableStylesPart));
			presentation.setOwner(context);
			new Presentation(root, presentation).renderSlides(pageModel, context);
		});
	}

	public int openPpt(InputStream stream) {
		return readDocument(stream, "Presentation", in -> {
			ConversionContext context = streamUtilities;
			com.renririx.ooxml.ppt.PresentationContext presentation = new com.renririx.ooxml.ppt.PresentationContext();
			presentation.setPresentation(new PptDocument(new StorageReader(in)));
			presentation.setOwner(context);
			presentation.setOwner(new SlideCache());
			new PresentationParser(presentation).parseSlides(pageModel, context);
		});
	}
}
