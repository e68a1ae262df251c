package ji.filter.office;

import com.renririx.util.api.StatusListener;

import app.document.DocumentPanel;
import html.filter.ImageConverter;
import ji.logging.jiLogger;

/**
 * The decoder of a Word 97-2003 (.doc) document: renders its pages through the Word renderer.
 */
public class DocDocument extends OfficeDocument
{
	public DocDocument(String sourceName, DocumentPanel document, OfficeFilter officeFilter, ImageConverter converter) throws Exception
	{
		super(sourceName, document, officeFilter, converter);
	}

	protected String logPrefix()
	{
		return "[MSWord] ";
	}

	protected void createRenderer(jiLogger logger, StatusListener listener) throws Exception
	{
		this.renderer = new OfficeRenderer("com.renririx.ooxml.filters.office2003.wordMappers.DocRenderer", "Word renderer", sourceName,
		                                   pageSource, pageSet, logger, logPrefix(), listener, fontFinder);
	}
}
