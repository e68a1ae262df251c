/*
 * Adapts a DocumentSource to the OutputStream API: each write, flush and close is passed straight
 * to the target. Any exception the target throws is logged under the target's log context and then
 * rethrown as an IOException.
 */
package app.io;

import java.io.IOException;
import java.io.OutputStream;

import valritor.logging.jiLogManager;

public class DelegatingOutputStream extends OutputStream {
	DocumentSource target        = null;

	long           bytesWritten  = 0;

	public DelegatingOutputStream(DocumentSource target) {
		this.target = target;
	}

	/**
	 * This method always throws, so a failed call never returns normally. An IOException is
	 * rethrown unchanged. Any other throwable is wrapped in a new IOException that keeps only its
	 * toString text, so callers only ever see IOException.
	 */
	private void handleError(Throwable t) throws IOException {
		jiLogManager.handleException(target.getLogContext(), t);

		if (t instanceof IOException) throw (IOException) t;
		else                          throw new IOException(t.toString());
	}

	public final void write(int b) throws IOException {
		try {
			target.writeByte((byte) b);
		} catch (Exception e) {
			handleError(e);
		}
	}

	public final void flush() throws IOException {
		try {
			target.flush();
		} catch (Exception e) {
			handleError(e);
		}
	}

	public final void write(byte[] b, int off, int len) throws IOException {
		try {
			target.write(b, off, len);
		} catch (Exception e) {
			handleError(e);
		}
	}

	public final void write(byte[] b) throws IOException {
		try {
			target.write(b);
		} catch (Exception e) {
			handleError(e);
		}
	}

	public final void close() throws IOException {
		try {
			target.close();
		} catch (Exception e) {
			handleError(e);
		}
	}
}
