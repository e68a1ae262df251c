/*
 * Wraps an input stream with a label and an optional length, where -1 means the length is unknown.
 */
package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import valritor.util.StreamCodec;

/**
 * <code>SizedInputStream</code> allows the length to be retrieved for the source
 * IO operation.
 */
public class SizedInputStream extends FilterInputStream {
	private long   length  = -1;
	private String label;

	public SizedInputStream(InputStream in, String label) {
		super(in);

		this.label   = label;
	}

	public SizedInputStream(InputStream in, long length, String label) {
		this(in, label);

		this.length  = length;
	}

	/**
	 * If the length is still -1 and the wrapped stream is a StreamCodec.DecodingInputStream, the
	 * value from getChecksum is stored in length. Later calls then skip the lookup. Otherwise the
	 * stored value, possibly -1, is returned.
	 */
	public long getLength() throws IOException {
		if ((length == -1) && (in instanceof StreamCodec.DecodingInputStream)) {
			length = ((StreamCodec.DecodingInputStream) in).getChecksum();
		}

		return length;
	}
}
