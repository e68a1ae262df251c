package ji.filter.office;

import com.renririx.io.api.StreamUtilities;

import app.document.DocumentPanel;

/**
 * The pages of one open Office document, handed to its renderer with the document stream.
 */
public class PageSet implements StreamUtilities
{
	private final String sourceName;
	private final DocumentPanel document;

	public PageSet(String sourceName, DocumentPanel document)
	{
		this.sourceName = sourceName;
		this.document = document;
	}
}
