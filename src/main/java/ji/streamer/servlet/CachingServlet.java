package ji.streamer.servlet;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import ji.server.util.ServerConfigException;
import ji.streamer.cache.CacheManager;

/**
 * A servlet that keeps a cache entry for each document it serves, below the directory of its
 * "cacheDirectory" init parameter (default: "streamer-cache" in the container's temporary
 * directory).
 */
public abstract class CachingServlet extends BaseServlet {
	private static final long serialVersionUID = 1L;

	public CacheManager cacheManager;

	public boolean initSubParameters(ServletConfig config) throws ServerConfigException,
			ServletException {
		File dir = new File(getParameter(config, "cacheDirectory",
				new File(getTempDirectory(), "streamer-cache").getPath()));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new ServerConfigException("Cannot create the cache directory " + dir);
		}
		cacheManager = new CacheManager(dir);
		return super.initSubParameters(config);
	}

	/** The container's temporary directory for this web application. */
	protected File getTempDirectory() {
		Object dir = serverContext.getAttribute("javax.servlet.context.tempdir");
		return dir instanceof File ? (File) dir : new File(System.getProperty("java.io.tmpdir"));
	}
}
