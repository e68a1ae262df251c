package com.renririx.structuredstorage.reader;

import java.io.InputStream;

/**
 * A compound file whose streams are looked up by name; a missing stream gives null.
 */
public class Storage extends StorageReader {

	/** set by the opener when the document was written by fast save */
	public boolean fastSaved;

	public Storage(InputStream in) {
		super(in);
	}

	/**
	 * @return the stream, or null when the file has none of that name
	 */
	public StreamReader getStream(String path) {
		if (!hasStream(path))
			return null;
		return openStream(path);
	}
}
