package ji.streamer.splitter;

import java.io.File;

import ji.server.util.ParameterMap;
import ji.streamer.cache.AnnotationLoader;
import ji.streamer.servlet.RequestSettings;

/**
 * What a splitter is made for: the document, its cache entry and the request's settings.
 */
public class SplitterFactory {
	final String docName;

	final AnnotationLoader cache;

	final boolean readOnly;

	final RequestSettings settings;

	final File source;

	final ParameterMap options;

	public SplitterFactory(String docName, AnnotationLoader cache, boolean readOnly,
			RequestSettings settings, File source, ParameterMap options) {
		this.docName = docName;
		this.cache = cache;
		this.readOnly = readOnly;
		this.settings = settings;
		this.source = source;
		this.options = options;
	}

	/** A splitter for a servlet of the given mode (3: printing). */
	public Splitter createSplitter(int mode) {
		return new DocumentSplitter(this, mode);
	}
}
