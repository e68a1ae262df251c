package ji.toolkit;

import java.util.Vector;

import app.document.DocumentPanel;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import app.util.AppUtil;
import html.filter.FilterContext;
import html.filter.FilterFactory;
import html.filter.ImageFilter;

import valritor.logging.jiLogManager;

/**
 * A document opened on the server through the viewer's own filters, the way the viewer's document
 * panel opens it: the filter is chosen by FilterFactory and reads each page into a PageImage with
 * its pixels. A panel of its own carries the viewer settings the filters read (it needs AWT, so
 * the server runs with a display).
 */
public class ToolkitDocument {
	/** The margin, in pixels, the text filter leaves around the text of a page. */
	static final int TEXT_MARGIN = 20;

	private static int opened = 0;

	private final String key;

	private final String name;

	private final FilterContext settings;

	private DocumentPanel panel;

	private DocumentSource source;

	private ImageFilter filter;

	private int[] textPages;

	private PageImage lastPage;

	private boolean lastReleased;

	/**
	 * Opens the document at path (a file or URL) under the given name; settings holds the flags
	 * the filters are asked with (silent, printing, thumbnail, renderType).
	 */
	public ToolkitDocument(String path, String name, String mimeType, String password,
			boolean readOnly, String viewMode, String viewConfig, FilterContext settings)
			throws Exception {
		synchronized (ToolkitDocument.class) {
			key = "toolkit-" + (++opened);
		}
		this.name = name;
		this.settings = settings;
		try {
			panel = new DocumentPanel(false, null, null, null, viewMode, null, viewConfig, key, false, false);
			source = new DocumentSource(path, false, true, 0, false, key);
			filter = FilterFactory.selectFilter(source, name, mimeType, panel, readOnly, password, panel, key);
			if (filter == null) {
				throw new Exception("The format of " + name + " is not supported");
			}
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	public PrintEngine getPrintEngine() {
		return new PrintEngine(this);
	}

	private FilterContext context(int page) {
		FilterContext fc = new FilterContext(source, source.getPath(), panel, panel, key);
		fc.silent = settings.silent;
		fc.printing = settings.printing;
		fc.thumbnail = settings.thumbnail;
		fc.renderType = settings.renderType;
		fc.setPage(page);
		return fc;
	}

	/** The filter's page count, or, when it knows none before a page is read, the first page's. */
	public int getPageCount() throws Exception {
		int count = filter.getPageCount();
		if (count < 1) {
			PageImage first = FilterFactory.readHeader(filter, context(1));
			count = first == null ? 1 : Math.max(first.getPageCount(), 1);
		}
		return count;
	}

	/** Reads page n (1-based) with its pixels in its source. */
	public PageImage readPage(int n) throws Exception {
		FilterContext fc = context(n);
		PageImage page = FilterFactory.readHeader(filter, fc);
		if (page == null) {
			String m = filter.getErrorMessage();
			throw new Exception(m != null ? m : "Unable to read page " + n + " of " + name);
		}
		ImageSource pixels = new ImageSource(page.getWidth(), page.getHeight());
		fc.setImage(page);
		fc.imageSource = pixels;
		filter.prepareDecode(fc);
		page.source = pixels;
		if (lastPage != null && lastReleased && lastPage != page) {
			lastPage.dispose(panel, key);
		}
		lastReleased = false;
		lastPage = page;
		return page;
	}

	/**
	 * The lines of text of a page of a plain text document, cut where the text filter cuts its
	 * pages; null for a page of any other kind.
	 */
	public String[] getPageText(PageImage page) throws Exception {
		if (!"text/plain".equals(page.mimeType)) {
			return null;
		}
		if (textPages == null) {
			textPages = filter.readPageSizes(source, page, name);
		}
		int n = page.pageNumber;
		long start = textPages[n - 1];
		long end = n < textPages.length ? textPages[n] : source.getLength();
		byte[] bytes = new byte[(int) (end - start)];
		source.seek(start);
		int read = 0;
		while (read < bytes.length) {
			int got = source.read(bytes, read, bytes.length - read);
			if (got <= 0) {
				break;
			}
			read += got;
		}
		String text = new String(bytes, 0, read, AppUtil.getDefaultEncoding(key));
		Vector lines = new Vector();
		String[] split = text.split("\r\n|\r|\n|\f");
		for (int i = 0; i < split.length; i++) {
			lines.addElement(split[i]);
		}
		// the line breaks at the end of the page leave no lines of their own
		while (!lines.isEmpty() && ((String) lines.lastElement()).length() == 0) {
			lines.removeElementAt(lines.size() - 1);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Lets go of the pixels of a page that has been printed. */
	public void release(PageImage page) {
		if (page != lastPage) {
			page.dispose(panel, key);
		} else {
			lastReleased = true;
		}
	}

	/** A resolution the filter does not know (a TIFF without units gives 1) is taken as 72 dpi. */
	static double resolution(double dpi) {
		return dpi > 1.0 ? dpi : 72.0;
	}

	public void close() {
		if (filter != null) {
			try {
				filter.releaseResources(lastPage, panel);
			} catch (Exception e) {
				jiLogManager.handleException(key, e);
			}
			filter = null;
		}
		if (lastPage != null) {
			lastPage.dispose(panel, key);
			lastPage = null;
		}
		if (source != null) {
			try {
				source.close();
			} catch (Exception e) {
			}
			source = null;
		}
		if (panel != null) {
			panel.releaseResources();
			panel = null;
		}
	}
}
