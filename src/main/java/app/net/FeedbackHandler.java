package app.net;

/**
 * Receives what a FeedbackReader reads from the server's feedback lines: completion states,
 * status and progress, data values, input requests and log text.
 */
public interface FeedbackHandler {
	boolean isRequestCancelled();

	boolean isLogging();

	void log(String message);

	/** A completion state (6 done, 7 failed, 9 cancelled, 10 terminated, 12 input wanted). */
	void setStatus(int status, String message, int progress, boolean keepActive, boolean unused);

	void fireFeedback(int type, int progress, String message);

	void setInputRequest(String request);

	void handleData(String key, String value);
}
