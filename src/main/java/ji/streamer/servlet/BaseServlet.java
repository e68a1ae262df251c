package ji.streamer.servlet;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.server.util.ServerConfigException;

/**
 * The base of the server's servlets: reads its init parameters through initSubParameters, and
 * hands each GET or POST request, with the settings it carries, to processRequest.
 */
public abstract class BaseServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/** The context of the container the servlet runs in; set by init. */
	public ServletContext serverContext;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		serverContext = config.getServletContext();
		try {
			if (!initSubParameters(config)) {
				throw new ServletException(getClass().getName() + " could not be initialised");
			}
		} catch (ServerConfigException e) {
			throw new ServletException(e.getMessage(), e);
		}
	}

	/** Reads the init parameters; false when the servlet cannot run. */
	public boolean initSubParameters(ServletConfig config) throws ServerConfigException,
			ServletException {
		return true;
	}

	/** An init parameter, or the default when it is not given. */
	protected String getParameter(ServletConfig config, String name, String defaultValue) {
		String value = config.getInitParameter(name);
		return value != null && value.trim().length() > 0 ? value.trim() : defaultValue;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handle(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handle(request, response);
	}

	private void handle(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		RequestSettings settings;
		try {
			settings = new RequestSettings(request);
		} catch (IllegalArgumentException e) {
			// a parameter that does not parse (a page range, a number, an address)
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		} catch (MalformedURLException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		try {
			processRequest(request, response, settings);
		} catch (ServletException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log("Request failed: " + request.getQueryString(), e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		}
	}

	protected abstract void processRequest(HttpServletRequest request,
			HttpServletResponse response, RequestSettings settings) throws Exception;
}
