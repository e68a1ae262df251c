package ji.streamer.servlet;

import java.io.File;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.server.util.ServerConfigException;
import ji.streamer.splitter.Splitter;
import ji.streamer.splitter.SplitterException;
import ji.streamer.splitter.SplitterFactory;

/**
 * The base of the servlets that serve documents. Its init parameters:
 * <pre>
 *   documentRoot       the directory of the documents, named by their id (required)
 *   outputDirectory    where results are written (default: "streamer-output" in the
 *                      container's temporary directory)
 *   maxSplitters       how many documents are open at once (default 2)
 *   resourceHosts      the hosts whose documents a request may name by an http or https address,
 *                      by commas (default none)
 *   cacheDirectory     see CachingServlet
 * </pre>
 */
public abstract class StreamerServlet extends CachingServlet {
	private static final long serialVersionUID = 1L;

	private File documentRoot;

	private File outputDirectory;

	private int maxSplitters;

	private java.util.List<String> resourceHosts;

	private int activeSplitters = 0;

	/** What the servlet serves; 3 is printing. */
	private int mode = 0;

	public boolean initSubParameters(ServletConfig config) throws ServerConfigException,
			ServletException {
		boolean ok = super.initSubParameters(config);
		String root = getParameter(config, "documentRoot", null);
		if (root == null || !new File(root).isDirectory()) {
			throw new ServerConfigException("The init parameter documentRoot must name a directory: " + root);
		}
		documentRoot = new File(root);
		outputDirectory = new File(getParameter(config, "outputDirectory",
				new File(getTempDirectory(), "streamer-output").getPath()));
		if (!outputDirectory.isDirectory() && !outputDirectory.mkdirs()) {
			throw new ServerConfigException("Cannot create the output directory " + outputDirectory);
		}
		try {
			maxSplitters = Integer.parseInt(getParameter(config, "maxSplitters", "2"));
		} catch (NumberFormatException e) {
			throw new ServerConfigException("maxSplitters is not a number: " + e.getMessage());
		}
		resourceHosts = java.util.Arrays.asList(getParameter(config, "resourceHosts", "").toLowerCase().split("\\s*,\\s*"));
		return ok;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public File getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * Answers what every streamer servlet answers the same way; true when the request has been
	 * serviced, such as one already answered with an error. noCache marks the answer as one that
	 * must not be cached.
	 */
	protected boolean handleCommonRequest(HttpServletRequest request,
			HttpServletResponse response, RequestSettings settings, boolean noCache) {
		if (response.isCommitted()) {
			return true;
		}
		if (noCache) {
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
		}
		return false;
	}

	/**
	 * The document the settings name, as a file in the document root; null when there is no such
	 * document, or when the settings name a document by an address that is neither a file inside
	 * the root nor on a host of resourceHosts. Only the last part of the id counts, so an id cannot reach outside the root.
	 */
	protected DocumentView findDocumentView(RequestSettings settings) {
		String id = settings.getDocumentId();
		if (id == null) {
			return null;
		}
		File file = new File(documentRoot, new File(id).getName());
		return (settings.isExternalResourceEnabled() ? isServedResource(settings.getExternalResource().getUrl())
				: file.isFile()) ? new DocumentView(id, file, null) : null;
	}

	/** Whether the address is an http or https one on a host of resourceHosts, or names a file inside the document root. */
	private boolean isServedResource(URL url) {
		if ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())) {
			return url.getHost().length() > 0 && resourceHosts.contains(url.getHost().toLowerCase());
		}
		try {
			return "file".equals(url.getProtocol()) && new File(url.toURI()).getCanonicalPath()
					.startsWith(documentRoot.getCanonicalPath() + File.separator);
		} catch (Exception e) {
			// not a plain file address, such as one naming a host
			return false;
		}
	}

	/** A splitter for the factory's document; waits while maxSplitters are in use. */
	public Splitter acquireSplitter(SplitterFactory factory) throws SplitterException {
		synchronized (this) {
			while (activeSplitters >= maxSplitters) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new SplitterException("Interrupted while waiting for a splitter");
				}
			}
			activeSplitters++;
		}
		boolean created = false;
		try {
			Splitter splitter = factory.createSplitter(mode);
			created = true;
			return splitter;
		} finally {
			if (!created) {
				synchronized (this) {
					activeSplitters--;
					notifyAll();
				}
			}
		}
	}

	/** Closes a splitter from acquireSplitter; null (none was acquired) is ignored. */
	public void releaseSplitter(Splitter splitter) {
		if (splitter == null) {
			return;
		}
		splitter.close();
		synchronized (this) {
			activeSplitters--;
			notifyAll();
		}
	}
}
