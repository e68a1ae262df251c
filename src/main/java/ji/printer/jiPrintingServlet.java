package ji.printer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.net.NetworkException;
import ji.server.util.ServerConfigException;
import ji.streamer.servlet.BaseServlet;
import ji.streamer.servlet.RequestSettings;
import ji.streamer.servlet.StreamerServlet;
import ji.streamer.servlet.DocumentView;
import ji.streamer.splitter.Splitter;

/**
 * Starts PDF print jobs, reports their progress as XML, and serves the finished file.
 */
public class jiPrintingServlet extends StreamerServlet {
	private static final long serialVersionUID = 1L;

	/*
	 * The client interacts with this servlet through the print_op parameter:
	 * 
	 *   print_op=start (or missing): initiates printing and returns the status.
	 *   print_op=status: returns the status of the last print operation
	 *     initiated in this session.
	 *   print_op=download&id=<ID>: downloads the printed PDF file.
	 */
	@Override
	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response, RequestSettings settings)
			throws NetworkException, ServletException,
			ji.streamer.splitter.SplitterException, IOException {
		String op = request.getParameter("print_op");
		// Download is handled before the common requests. Any other op falls through to them.
		if (op != null && op.length() != 0 && "download".equals(op)) {
			try {
				// Return PDF result to the client.
				long id = Long.parseLong(request.getParameter("id"));
				// Only ids started in this same session may be downloaded. The flag is set at
				// submit.
				if (Boolean.TRUE.equals(request.getSession(
						).getAttribute("print_allowed_" + id))) {
					File outputFile = PrintTask
							.getOutputFile(id, this);
					BufferedInputStream bis = new BufferedInputStream(
							new FileInputStream(outputFile));
					BufferedOutputStream bos = new BufferedOutputStream(
							response.getOutputStream());
					try {
						byte[] buf = new byte[200 * 1024];
						int len = 0;
						while ((len = bis.read(buf, 0, buf.length)) != -1) {
							if (len != 0) {
								bos.write(buf, 0, len);
							}
						}
					} finally {
						bis.close();
						bos.close();
					}
					return;
				} else {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
			} catch (Exception e) {
				// Any exception is treated as 'really bad stuff is going on'.
				if (!response.isCommitted()) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
			}
			return;

		}
		if (handleCommonRequest(request, response, settings, true)) {
			// The request has been serviced.
			return;
		}
		// Default op is 'start'.
		if (op == null || op.length() == 0 || op.equals("start")) {
			// OP: start
			String docId = settings.getDocumentId();
			if (docId != null) {
				try {
					DocumentView view = findDocumentView(settings);
					if (view != null) {
						// Start printing and prompt for status update
						PrintTask.PrintTicket ticket = PrintTask
								.submit(docId, view, settings, this);
						// Tie this ticket to the current session:
						request.getSession().setAttribute("printingThreadId", ticket);
						request.getSession().setAttribute(
								"print_allowed_" + ticket.getId(),
								Boolean.TRUE);
						// Replies at once, normally with the pending status. The client then polls
						// with print_op=status.
						sendTicketStatus(ticket, response);
						return;
					} else {
						// Document view not found...
						sendMessage("Failed to start printing", response);
						return;
					}
				} catch (Exception e) {
					log("Error trying to print: ", e);
					// Send back some xml:
					sendMessage("Failed to start printing", response);
					return;
				}
			} else {
				// Send back some xml:
				sendMessage("Failed to start printing", response);
				log("Cannot find document id in the request:" + request);
				return;
			}
		} else if ("status".equals(op)) {
			// Return the status of the ticket stored in the session.
			sendTicketStatus((PrintTask.PrintTicket) request.getSession().getAttribute("printingThreadId"),
					response);
			return;
		}
	}

	private void sendTicketStatus(PrintTask.PrintTicket ticket,
			HttpServletResponse response) throws IOException {
		if (ticket == null) {
			sendMessage("Printing failed.", response);
		} else {
			long id = ticket.getId();
			switch (PrintTask.getStatus(id)) {
			case PrintTask.PENDING:
			case PrintTask.RUNNING:
				// Still pending...
				sendPendingMessage("Waiting for other printing to complete.",
						response);
				break;
			case PrintTask.FINISHING:
				sendPendingMessage("Printing...", response);
				break;
			case PrintTask.FINISHED_SUCCESSFULLY:
				sendCompletedMessage("Printing complete.",
						downloadUrl(id), response);
				break;
			default:
				sendMessage("Printing failed.", response);
			}
		}
	}

	private String downloadUrl(long id) {
		return "?op=print&print_op=download&id=" + id;
	}

	private void sendMessage(String message, HttpServletResponse response)
			throws IOException {
		writeStatusXml(message, true, null, response);
	}

	private void sendCompletedMessage(String message, String url,
			HttpServletResponse response) throws IOException {
		writeStatusXml(message, true, url, response);
	}

	private void sendPendingMessage(String message,
			HttpServletResponse response) throws IOException {
		writeStatusXml(message, false, null, response);
	}

	/**
	 * A non-null pdfUrl always produces complete, whatever isError says. Without a url, isError
	 * picks error or printing.
	 */
	private void writeStatusXml(String message, boolean isError, String pdfUrl,
			HttpServletResponse response) throws IOException {
		response.addHeader("Cache-Control", "no-cache");
		response.setContentType("application/xml");
		PrintWriter pw = new PrintWriter(response.getOutputStream(), true);
		pw.println("<?xml version=\"1.0\" ?>");
		pw.println("<printstatus>");
		if (pdfUrl != null) {
			pw.println("<complete>");
		} else {
			pw.println(isError ? "<error>" : "<printing>");
		}
		// The ampersand is escaped first so the entities added after it are not escaped twice. For
		// example, "a<b&c" becomes "a&lt;b&amp;c".
		pw
				.println(message.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
						.replaceAll(">", "&gt;"));
		if (pdfUrl != null) {
			pw.println("</complete>");
		} else {
			pw.println(isError ? "</error>" : "</printing>");
		}
		if (pdfUrl != null) {
			pw.println("<url>");
			pw.println(pdfUrl.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;"));
			pw.println("</url>");
		}
		pw.println("</printstatus>");
		pw.flush();
	}

	/**
	 * Render the document, or the selected pages of it, onto the given
	 * stream.
	 */
	public static void streamDocument(Splitter splitter,
			OutputStream stream, Stoppable settings)
			throws ji.streamer.splitter.SplitterException, IOException, ServletException {
		// Pages are read only for a partial print. Printing all passes an empty array.
		boolean printAll = settings.isPrintAll();
		boolean[] pages = new boolean[0];
		if (!printAll) {
			pages = settings.getPages();
		}
		boolean preview = settings.isPreview();
		PrintOutput os = new PrintOutput(stream, settings);
		try {
			ji.toolkit.ToolkitDocument exec = (ji.toolkit.ToolkitDocument) splitter.openDocument(null, false);
			exec.getPrintEngine().print(printAll, pages, preview, os);
		} catch (Exception e) {
			// Wrap:
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	public boolean initSubParameters(ServletConfig config) throws ServerConfigException,
			ServletException {
		boolean ok = super.initSubParameters(config);
		setMode(3);
		// Initialisation reports failure when no server context is available.
		return ok && ((BaseServlet) this).serverContext != null;
	}

}
