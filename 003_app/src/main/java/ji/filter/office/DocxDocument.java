package ji.filter.office;

import com.renririx.util.api.StatusListener;

import app.document.DocumentPanel;
import html.filter.ImageConverter;
import ji.logging.jiLogger;

/**
 * The decoder of a Word 2007 (.docx) document: renders its pages through the Word renderer.
 */
public class DocxDocument extends OfficeDocument
{
	public DocxDocument(String sourceName, DocumentPanel document, OfficeFilter officeFilter, ImageConverter converter) throws Exception
	{
		super(sourceName, document, officeFilter, converter);
	}

	protected String logPrefix()
	{
		return "[MSWord] ";
	}

	protected void createRenderer(jiLogger logger, StatusListener listener) throws Exception
	{
		this.renderer = new OfficeRenderer("com.renririx.ooxml.wml.WordRenderer", "Word renderer", sourceName,
		                                   pageSource, pageSet, logger, logPrefix(), listener, fontFinder);
	}
}
