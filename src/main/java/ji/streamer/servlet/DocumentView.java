package ji.streamer.servlet;

import java.io.File;

import ji.streamer.cache.AnnotationLoader;

/**
 * A document a streamer servlet was asked for: its id, the file that holds it, and the cache
 * entry it was opened with, if any.
 */
public class DocumentView {
	private final String documentId;

	private final File source;

	private final AnnotationLoader cache;

	public DocumentView(String documentId, File source, AnnotationLoader cache) {
		this.documentId = documentId;
		this.source = source;
		this.cache = cache;
	}

	public File getSource() {
		return source;
	}

	/** Documents are cached under their id. */
	public String getCacheKey() {
		return documentId;
	}

	/** Null when the servlet's cache manager is to be asked. */
	public AnnotationLoader getCache() {
		return cache;
	}
}
