package ji.server.util;

/**
 * A server setting (a servlet init parameter) that is missing or unusable.
 */
public class ServerConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerConfigException(String message) {
		super(message);
	}
}
