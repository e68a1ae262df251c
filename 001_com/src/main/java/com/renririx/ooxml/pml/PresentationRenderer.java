package com.renririx.ooxml.pml;

import com.renririx.font.FontException;
import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.common.OoxmlRuntimeException;
import com.renririx.ooxml.dml.TableStyles;
import com.renririx.ooxml.dml.ThemeFontScheme;
import com.renririx.ooxml.filters.office2003.ppt.PptDocument;
import com.renririx.ooxml.ppt.PresentationParser;
import com.renririx.ooxml.ppt.SlideCache;
import com.renririx.opc.OpcPackage;
import com.renririx.opc.OpcPackage2;
import com.renririx.opc.Relationship;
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
	private static final String RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

	public PresentationRenderer() {
		super();
		// the pagination listener wakes the threads waiting in blockForPage
		streamUtilities.getOptions().addListener(paginationListener);
	}

	/** The part that the first relationship of the type points at, or null. */
	private static String findPart(OpcPackage pkg, OpcPackage2 relationships, String type) {
		Relationship[] items = relationships.getRelationships();
		for (int i = 0; i < items.length; i++)
			if ((RELATIONSHIPS + type).equals(items[i].getType()) && !items[i].isExternal())
				return pkg.resolvePartName(items[i].getTarget());
		return null;
	}

	public int openPptx(InputStream stream) {
		ConversionContext context = streamUtilities;
		context.getOptions().fireDocOpenStart();
		int status = 0;
		try {
			if (stream == null) {
				status = 512;
				return status;
			}
			OpcPackage pkg = new OpcPackage(stream);
			String mainPart = pkg.resolvePartName("ppt/presentation.xml");
			XmlElement root = mainPart == null ? null : XmlElement.parse(pkg.getPartStream(mainPart));
			if (root == null)
				throw new OoxmlRuntimeException("No presentation part");
			OpcPackage2 relationships = new OpcPackage2(pkg, "ppt/_rels/presentation.xml.rels");
			String themePart = findPart(pkg, relationships, "theme");
			ThemeFontScheme theme = themePart == null ? new ThemeFontScheme() : new Theme(pkg, themePart);
			String tableStylesPart = findPart(pkg, relationships, "tableStyles");
			PresentationContext presentation = new PresentationContext(pkg, theme, new SlideMasterManager(),
					new SlideLayoutManager(), new TableStyles(pkg, tableStylesPart));
			presentation.setOwner(context);
			new Presentation(root, presentation).renderSlides(pageModel, context);
			foundLastPage = true;
		} catch (OoxmlException e) {
			status = 1024;
		} catch (FontException e) {
			status = 2048;
		} catch (Exception e) {
			context.getCache().log(4, "Presentation could not be read: " + e);
			status = 256;
		} catch (Error e) {
			context.getCache().log(4, "Presentation could not be read: " + e);
			status = 256;
		} finally {
			finishOpen(status);
		}
		return status;
	}

	public int openPpt(InputStream stream) {
		ConversionContext context = streamUtilities;
		context.getOptions().fireDocOpenStart();
		int status = 0;
		try {
			if (stream == null) {
				status = 512;
				return status;
			}
			com.renririx.ooxml.ppt.PresentationContext presentation = new com.renririx.ooxml.ppt.PresentationContext();
			presentation.setPresentation(new PptDocument(new StorageReader(stream)));
			presentation.setOwner(context);
			presentation.setOwner(new SlideCache());
			new PresentationParser(presentation).parseSlides(pageModel, context);
			foundLastPage = true;
		} catch (OoxmlException e) {
			status = 1024;
		} catch (FontException e) {
			status = 2048;
		} catch (Exception e) {
			context.getCache().log(4, "Presentation could not be read: " + e);
			status = 256;
		} catch (Error e) {
			context.getCache().log(4, "Presentation could not be read: " + e);
			status = 256;
		} finally {
			finishOpen(status);
		}
		return status;
	}

	private void finishOpen(int status) {
		if (status != 0) {
			// waiting threads are told there are no more pages
			documentReady = true;
			streamUtilities.getOptions().firePaginationError(pageModel.size(), status);
		}
		streamUtilities.getOptions().fireDocOpenEnd();
	}
}
