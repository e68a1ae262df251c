package ji.filter.office;

import com.renririx.util.api.StatusListener;

import app.document.DocumentPanel;
import html.filter.ImageConverter;
import ji.logging.jiLogger;

/**
 * The decoder of a PowerPoint presentation (.pptx or .ppt): renders its slides through the
 * presentation renderer.
 */
public class PresentationDocument extends OfficeDocument
{
	public PresentationDocument(String sourceName, DocumentPanel document, OfficeFilter officeFilter, ImageConverter converter) throws Exception
	{
		super(sourceName, document, officeFilter, converter);
	}

	protected String logPrefix()
	{
		return "[MSPowerPoint] ";
	}

	protected void createRenderer(jiLogger logger, StatusListener listener) throws Exception
	{
		this.renderer = new OfficeRenderer("com.renririx.ooxml.pml.PresentationRenderer", "Presentation renderer", sourceName,
		                                   pageSource, pageSet, logger, logPrefix(), listener, fontFinder);
	}
}
