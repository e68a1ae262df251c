package app.net;

import java.io.File;

import app.io.ResponseInputStream;
import ji.net.multipart.BufferFactory;
import ji.net.multipart.LineListener;
import ji.net.multipart.Part;
import ji.net.multipart.PartBuffer;

import valritor.logging.jiLogManager;

/**
 * Buffer handler that stores data in files, and reads data from the files as required.
 */
public class FileBufferHandler extends BufferFactory {
	/**
	 * The buffer where the data is held
	 */
	private File bufferDir;
	private String logName;

	/**
	 * Construct a BufferHandler using the given directory.
	 * @param file The directory to use to hold the buffer files.
	 */
	public FileBufferHandler(File file, LineListener listener, String logName) {
		super(listener, logName);
		this.logName = logName;
		this.bufferDir = file;
		// Creates the directory if it is missing; if creation fails the handler cannot be
		// constructed.
		if (!bufferDir.exists() && !bufferDir.isDirectory()) {
			if (!bufferDir.mkdirs()) {
				throw new IllegalStateException("Unable use create buffer area in "+bufferDir.getAbsolutePath());
			}
		}
	}
	/**
	 * Called to create a buffer for a part
	 */
	public PartBuffer createPart(Part part) {
		// Each part gets its own new buffer.
		return new FilePartBuffer(false, this);
	}
	/**
	 * Called to process a segment of a part.
	 */
	public void writeChunk(Part part, long len, ResponseInputStream filterInput) {
		// The listener must be a MimeStreamHandler; any failure, including a wrong type, is logged
		// and not rethrown.
		try {
			((MimeStreamHandler)super.listener).readPart(part,len,filterInput);
		}
		catch (Exception ex) {
			jiLogManager.handleException(logName, ex);
		}
	}
}
