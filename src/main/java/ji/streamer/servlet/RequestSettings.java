package ji.streamer.servlet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import ji.printer.Stoppable;
import ji.server.util.ParameterMap;

/**
 * The settings a request to a streamer servlet carries in its parameters, read when the request
 * arrives so that a job may use them after the request has been answered:
 * <pre>
 *   document=&lt;id&gt;           the document, by its name in the document root
 *   pages=1-2,4             the pages to print (default: all)
 *   preview=true            a preview, at screen resolution
 *   thumbnailSize=&lt;px&gt;      thumbnails of that size (default -1: none)
 *   renderMode=&lt;n&gt;          the render type handed to the filters
 *   viewMode, viewConfig    the mode and configuration of the viewer panel the document opens in
 *   resource=&lt;url&gt;          read the document from this address instead (a file inside
 *                           the document root, or on a host of the servlet's resourceHosts)
 *   resourceName, resourceCached=true   the name of that copy, and whether it is kept
 *   mimeType=&lt;type&gt;         the content type, when the name does not tell it
 * </pre>
 */
public class RequestSettings implements Stoppable {
	private final ParameterMap parameters = new ParameterMap();

	private final String documentId;

	private final boolean[] pages;

	private final Resource externalResource;

	private final int thumbnailSize;

	private final int renderMode;

	public RequestSettings(HttpServletRequest request) throws MalformedURLException {
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			parameters.put(name, request.getParameter(name));
		}
		documentId = parameters.get("document");
		pages = parsePages(parameters.get("pages"));
		String resource = parameters.get("resource");
		externalResource = resource == null ? null : new Resource(new URL(resource));
		String size = parameters.get("thumbnailSize");
		thumbnailSize = size == null ? -1 : Integer.parseInt(size);
		String mode = parameters.get("renderMode");
		renderMode = mode == null ? 0 : Integer.parseInt(mode);
	}

	/** The largest page number a range may name, as the flags are one a page up to the last. */
	static final int MAX_PAGE = 100000;

	/** "1-2,4" gives {true, true, false, true}; null gives null (all pages). */
	static boolean[] parsePages(String spec) {
		if (spec == null || spec.trim().length() == 0) {
			return null;
		}
		String[] ranges = spec.split(",");
		int[][] bounds = new int[ranges.length][];
		int last = 0;
		for (int i = 0; i < ranges.length; i++) {
			String r = ranges[i].trim();
			int dash = r.indexOf('-');
			int from = Integer.parseInt(dash < 0 ? r : r.substring(0, dash).trim());
			int to = dash < 0 ? from : Integer.parseInt(r.substring(dash + 1).trim());
			if (from < 1 || to < from || to > MAX_PAGE) {
				throw new IllegalArgumentException("Invalid page range: " + r);
			}
			bounds[i] = new int[] { from, to };
			last = Math.max(last, to);
		}
		boolean[] selected = new boolean[last];
		for (int i = 0; i < bounds.length; i++) {
			for (int p = bounds[i][0]; p <= bounds[i][1]; p++) {
				selected[p - 1] = true;
			}
		}
		return selected;
	}

	public String getDocumentId() {
		return documentId;
	}

	public ParameterMap getSplitterOptions() {
		return parameters;
	}

	public String getViewOptions() {
		return parameters.get("viewMode");
	}

	public String getViewFlags() {
		return parameters.get("viewConfig");
	}

	public boolean isExternalResourceEnabled() {
		return externalResource != null;
	}

	public Resource getExternalResource() {
		return externalResource;
	}

	public String getExternalResourceName() {
		return parameters.get("resourceName");
	}

	public boolean isExternalResourceCached() {
		return "true".equals(parameters.get("resourceCached"));
	}

	public int getThumbnailSize() {
		return thumbnailSize;
	}

	public int getRenderMode() {
		return renderMode;
	}

	public Stoppable getPrintOptions() {
		return this;
	}

	public boolean isPrintAll() {
		return pages == null;
	}

	public boolean[] getPages() {
		return pages;
	}

	public boolean isPreview() {
		return "true".equals(parameters.get("preview"));
	}

	/** A document named by its address. */
	public static class Resource {
		private final URL url;

		public Resource(URL url) {
			this.url = url;
		}

		public URL getUrl() {
			return url;
		}
	}
}
