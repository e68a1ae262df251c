/*
 * Gives a DocumentPanel the ability to open files dropped onto it. enableFileDrop checks that the
 * panel is non-null and that the runtime supports drag and drop, then registers a DropTarget
 * driven by a FileDropListener. The listener accepts only transfers offering the Java file-list
 * flavor and turns them into absolute paths. It hands one path to openPath and several to
 * openObjects. Transfer read errors reject the drop, and every message goes through
 * logDropMessage, so nothing is written unless tracing is on.
 */
package ji.awt.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import app.document.DocumentPanel;
import app.util.Platform;

import valritor.logging.jiLogManager;

/**
 * Lets a DocumentPanel open files dropped on it.
 */
public class FileDropSupport {

	//---------------------------------------- public static method enableFileDrop() ----------

	public static boolean enableFileDrop(DocumentPanel newDocPanel, String logName) {
		// Becomes true only once the DropTarget has been built; a null panel, an old runtime or
		// any Throwable during setup leaves it false.
		boolean success = false;
		if (newDocPanel != null)
			if (Platform.isJre12OrLater()) {
				try {
					// Throws in a headless environment, which the catch turns into a false return.
					DragSource.getDefaultDragSource();
					FileDropListener testDTL = new FileDropListener(newDocPanel, logName);
					// The DropTarget constructor attaches itself to the panel, so no reference has
					// to be kept here.
					new DropTarget(newDocPanel, DnDConstants.ACTION_COPY_OR_MOVE, testDTL);
					success = true;
				} catch (Throwable ex) {
					logDropMessage(logName, "Drag and drop init failure");
					jiLogManager.handleException(logName, ex);
				}
			} else
				logDropMessage(logName, "Drag and drop can't be used on JRE versions less than 1.2");
		else
			logDropMessage(logName, "Drag and drop supplied component null");
		return success;
	}

	//---------------------------------------- private static logDropMessage() ----------

	private static void logDropMessage(String logName, String msg) {
		// Messages are written only when trace level 11 is on.
		if (jiLogManager.isTrace(jiLogManager.TRACE))
			jiLogManager.logAnnotText(logName, msg);
	}

	//---------------------------------------- public static class FileDropListener ----------

	public static class FileDropListener extends DropTargetAdapter {

		/**
		 * Panel that receives the opened paths; set once in the constructor.
		 */
		DocumentPanel target;
		String logName = null;

		public FileDropListener(DocumentPanel myCtrol, String logNameParameter) {
			target = myCtrol;
			logName = logNameParameter;
		}

		/**
		 * acceptDrop must precede getTransferData. Completion is reported before the files are
		 * opened, so failures while opening are only logged.
		 */
		public synchronized void drop(DropTargetDropEvent dropEvent) {
			try {
				Transferable tr = dropEvent.getTransferable();
				if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					dropEvent.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					DataFlavor javaFileListFlavor = new DataFlavor(
							"application/x-java-file-list;class=java.util.List",
							null);
					tr.getTransferDataFlavors();
					List fileList = (List) tr
							.getTransferData(DataFlavor.javaFileListFlavor);
					// Each element of the file list is taken to be a java.io.File.
					Iterator iterator = fileList.iterator();
					File fileWriten = null;
					Vector files = new Vector();
					while (iterator.hasNext()) {
						logMessage(logName,
								"Received drop item " + fileWriten);
						fileWriten = (File) iterator.next();
						files.addElement(fileWriten.getAbsolutePath());
					}
					dropEvent.getDropTargetContext().dropComplete(true);

					try {
						// One file opens as a document; any other count passes all absolute paths
						// to openObjects with mode 1.
						if (fileList.size() == 1) {
							logMessage(logName,
									"Opening drop item as full document");
							target.openPath((String) (files.elementAt(0)));
						} else {
							// For example, three dropped files give a three-element array of their
							// absolute path strings, in drop order; an empty list gives an empty
							// array.
							Object[] strings = new Object[fileList.size()];
							for (int i = 0; i < strings.length; i++)
								strings[i] = files.elementAt(i);
							// The paths now live in the array, so the vector is no longer needed.
							files.removeAllElements();
							logMessage(logName,
									"Opening drop items in pageN mode");
							target.openObjects(strings, 1);
						}
					} catch (Exception e) {
						jiLogManager.handleException(logName, e);
					}
				} else {
					logMessage(logName, "Drop rejected");
					// Reached when the transfer has no file list, such as dragged plain text;
					// nothing is opened.
					dropEvent.rejectDrop();
				}
			} catch (IOException io) {
				// Raised by getTransferData when the file list can no longer be read; the drop is
				// then rejected.
				logMessage(logName, "Drop rejected: " + io.getMessage());
				jiLogManager.handleException(logName, io);
				dropEvent.rejectDrop();
			} catch (UnsupportedFlavorException ufe) {
				logMessage(logName, "Drop rejected: " + ufe.getMessage());
				jiLogManager.handleException(logName, ufe);
				dropEvent.rejectDrop();
			}
		}
	}

	/**
	 * Lets the static nested listener reach the private trace-gated logger.
	 */
	static void logMessage(String logname, String msg) {
		logDropMessage(logname, msg);
	}
}
