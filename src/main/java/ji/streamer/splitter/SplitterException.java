package ji.streamer.splitter;

/**
 * A document a splitter could not be made for or could not open.
 */
public class SplitterException extends Exception {
	private static final long serialVersionUID = 1L;

	public SplitterException(String message) {
		super(message);
	}

	public SplitterException(String message, Throwable cause) {
		super(message, cause);
	}
}
