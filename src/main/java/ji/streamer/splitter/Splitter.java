package ji.streamer.splitter;

/**
 * Opens one document for a streamer servlet and takes it apart into pages.
 */
public interface Splitter {
	/** Opens the document through the viewer's filters: a ji.toolkit.ToolkitDocument. */
	Object openDocument(String password, boolean silent) throws SplitterException;

	/** Closes the open document and forgets it. */
	void close();
}
