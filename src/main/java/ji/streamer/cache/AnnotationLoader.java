package ji.streamer.cache;

import java.io.File;

/**
 * What the streamer keeps for one document between requests: a directory of its own, where the
 * copies of documents fetched by their address are kept.
 */
public class AnnotationLoader {
	private final String key;

	private final File directory;

	public AnnotationLoader(String key, File directory) {
		this.key = key;
		this.directory = directory;
	}

	public String getKey() {
		return key;
	}

	/** The directory of this document, made on first use. */
	public File getDirectory() {
		directory.mkdirs();
		return directory;
	}
}
