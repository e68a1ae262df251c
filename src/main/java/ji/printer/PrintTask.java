/*
 * Queues document print jobs and runs each on its own thread, writing a PDF named after a random
 * ticket id into the servlet's output directory. submit registers the task in tasksById and
 * appends it to pendingTasks. A starter thread, launched when the class loads, takes tasks from
 * the head and starts them while fewer than 5 are active. Each task renders through a splitter
 * borrowed from the servlet and records its progress in status, which getStatus reports. When a
 * task ends it lowers activeCount and wakes the starter, and a ticket deletes its file once a
 * session unbinds it.
 */
package ji.printer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import ji.streamer.cache.AnnotationLoader;
import ji.streamer.servlet.RequestSettings;
import ji.streamer.servlet.CachingServlet;
import ji.streamer.servlet.DocumentView;
import app.util.AppUtil;

public class PrintTask implements Runnable {
	private final String docName;

	private final RequestSettings settings;

	private final DocumentView request;

	private final PrintTicket ticket;

	private final jiPrintingServlet servlet;

	/**
	 * Moves from PENDING to RUNNING to FINISHING, then ends as FINISHED_SUCCESSFULLY or
	 * FINISHED_WITH_ERROR; getStatus reads it from other threads.
	 */
	private int status;

	public PrintTask(String docName, DocumentView request, RequestSettings settings,
			jiPrintingServlet servlet, PrintTicket ticket) {
		status = PENDING;
		this.docName = docName;
		this.request = request;
		this.settings = settings;
		this.servlet = servlet;
		this.ticket = ticket;
	}

	public void run() {
		status = RUNNING;
		try {
			AnnotationLoader cach = request.getCache();
			// Without a cache on the view, the cache is looked up by key; the cast needs the
			// servlet to be a CachingServlet, and a failing cast ends in FINISHED_WITH_ERROR
			// below.
			if (cach == null) {
				cach = ((CachingServlet) servlet).cacheManager.getCache(request
						.getCacheKey());
			}
			ji.streamer.splitter.SplitterFactory factory = new ji.streamer.splitter.SplitterFactory(
					docName, cach, false, settings, request.getSource(), settings.getSplitterOptions());
			ji.streamer.splitter.DocumentSplitter splitter = null;
			try {
				splitter = (ji.streamer.splitter.DocumentSplitter) servlet.acquireSplitter(factory);
				splitter.setDocument(request, settings.getViewOptions(), settings.getViewFlags());
				// Set before streaming starts, so sendTicketStatus reports "Printing..." rather
				// than the waiting message.
				status = FINISHING;
				if (settings.isExternalResourceEnabled()) {
					splitter.setExternalResource(
							settings.getExternalResource().getUrl()
									.toExternalForm(), settings.getExternalResourceName(),
							settings.isExternalResourceCached());
				} else {
					splitter.setExternalResource(null, null, false);
				}
				// A thumbnail size of -1 disables thumbnails:
				if (settings.getThumbnailSize() == -1) {
					splitter.setThumbnails(false, 0);
				} else {
					splitter.setThumbnails(true, settings.getThumbnailSize());
				}
				splitter.setRenderMode(settings.getRenderMode());
				if (AppUtil.isFlagCg()) {
					splitter.enableFlagCg();
				}
				File outputFile = getOutputFile(PrintTicket
						.idOf(ticket), servlet);
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(outputFile));
				jiPrintingServlet.streamDocument(splitter, bos,
						settings.getPrintOptions());
				status = FINISHED_SUCCESSFULLY;
			} finally {
				// Runs on success and on failure, so the splitter always goes back to the servlet;
				// splitter is still null here if acquireSplitter threw.
				servlet.releaseSplitter(splitter);
			}
		} catch (Exception e) {
			status = FINISHED_WITH_ERROR;
		}
		// Uses the same lock under which the starter checks the limit of 5, and notifyAll lets a
		// queued task start without waiting out the starter's 10 second timeout.
		synchronized (pendingTasks) {
			activeCount--;
			pendingTasks.notifyAll();
		}
	}

	public static final Map tasksById = Collections.synchronizedMap(new HashMap());

	public static final LinkedList pendingTasks = new LinkedList();

	public static volatile int activeCount = 0;

	public static PrintTicket submit(String docName, DocumentView request,
			RequestSettings settings, jiPrintingServlet servlet) {
		PrintTicket ticket = new PrintTicket(servlet);
		PrintTask task = new PrintTask(docName, request, settings, servlet,
				ticket);
		tasksById.put(new Long(PrintTicket.idOf(ticket)), task);
		synchronized (pendingTasks) {
			pendingTasks.addLast(task);
			// Wake up the starter thread:
			pendingTasks.notifyAll();
		}
		return ticket;
	}

	public static int getStatus(long ticketId) {
		PrintTask task = (PrintTask) tasksById.get(new Long(ticketId));
		if (task != null) {
			return task.status;
		} else {
			return NOT_FOUND;
		}
	}

	public static class PrintTicket implements
			HttpSessionBindingListener {
		public static final Random random = new Random();

		private final long id;

		private final jiPrintingServlet servlet;

		public PrintTicket(jiPrintingServlet servlet) {
			id = Math.abs(random.nextLong());
			this.servlet = servlet;
		}

		public void valueBound(HttpSessionBindingEvent event) {
			// Nothing.
		}

		/**
		 * Fires when the session drops the ticket, for example on expiry; getOutputFile rebuilds
		 * the same path from id, so the PDF is removed.
		 */
		public void valueUnbound(HttpSessionBindingEvent event) {
			getOutputFile(id, servlet).delete();
		}

		static long idOf(PrintTicket ticket) {
			return ticket.id;
		}

		public long getId() {
			return id;
		}
	}

	public static final int NOT_FOUND = -1;
	public static final int PENDING = 0;
	public static final int RUNNING = 1;
	public static final int FINISHING = 2;
	public static final int FINISHED_SUCCESSFULLY = 3;
	public static final int FINISHED_WITH_ERROR = -2;

	public static volatile int threadCounter = 1;

	private static final Thread starterThread = new Thread(
			"jiPrintingThread-Starter") {
		public void run() {
			// Never return.
			while (true) {
				// Sync with task submitter:
				synchronized (pendingTasks) {
					boolean taskStarted = false;
					// Try to start a task, at most 5 run at once:
					try {
						// On an empty queue removeFirst throws, the catch below absorbs it, and
						// taskStarted stays false so the thread waits.
						PrintTask task = (PrintTask) pendingTasks
								.removeFirst();
						if (task != null
								&& activeCount < 5) {
							Thread t = new Thread(task);
							t.setName("jiPrintingThread-" + threadCounter++);
							t.start();
							++activeCount;
							taskStarted = true;
						} else {
							// Undo the fetch:
							pendingTasks.addFirst(task);
						}
					} catch (Exception e) {
						// Ignore.
					}
					if (!taskStarted) {
						// We cannot start any thread. Wait for something to
						// change...
						try {
							// wait releases the lock until submit or a finishing task calls
							// notifyAll, or 10,000 ms pass, then the loop retries.
							pendingTasks.wait(1000 * 10);
						} catch (InterruptedException ie) {
							// Nothing
						}
					}
				}
			}
		}
	};

	static {
		// Runs once per class load, so a single starter thread serves every submitted task.
		starterThread.start();
	}

	public static File getOutputFile(long ticketId, jiPrintingServlet servlet) {
		// Ticket 42 maps to 42.pdf in the output directory; downloads and unbinding use the same
		// mapping.
		final File f = new File(servlet.getOutputDirectory(), Long
				.toString(ticketId)
				+ ".pdf");
		System.out.println(f.getAbsolutePath());
		return f;
	}

}
