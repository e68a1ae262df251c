package app.net;

import java.io.InputStream;
import java.util.StringTokenizer;

import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import app.util.AppUtil;
import app.util.QuotedPrintable;

import valritor.logging.jiLogManager;

/**
 *	Processes feedback received from the server.
 *	It passes status, data and log messages to its handler based on
 *	the data received from the server.
 */

public class FeedbackReader {
	/**
	 * <code>true</code> if single response (as opposed to multi-part)
	 */
	protected boolean isSingleResponse;
	/**
	 * <code>true</code> if the messages from the server should be de-coded
	 */
	private boolean decodeMessages;
	/**
	 * Handles feedback from the server
	 */
	protected FeedbackHandler handler;
	/**
	 * name of log to write to
	 */
	protected String logName;
	/**
	 * Logger
	 */
	protected jiLogger logger;

	public FeedbackReader(FeedbackHandler	handler, String contentType, String logName) {
		this.handler = handler;
		this.logName = logName;
		this.isSingleResponse = false;
		// Only this exact content type is handled line by line as a single response; any other
		// value, including null, is treated as multi-part.
		if ("text/v1-response".equals(contentType))	{
			this.isSingleResponse = true;
		}
		decodeMessages = false;
		// Values are decoded for every content type except the multi-part one, so a null or
		// unknown type also decodes.
		if (!"text/v1-multipart-response".equals(contentType)) {
			decodeMessages = true;
		}
		this.logger = new jiLogManagerProxy(logName);
	}
	/**
	 * Read the feedback from the given input stream
	 * @param responseSource The <code>InputStream</code> to read feedback from
	 */
	public void readFeedback(InputStream responseSource) throws Exception {
		byte[] bytes = new byte[1024];
		String message;
		StringBuffer sb = new StringBuffer();
		byte b;
		int count;
		int bCount = -1;
		// The first byte is read on its own so that an empty stream returns without any call to
		// the handler.
		bCount = responseSource.read();
		if (bCount > -1) {
			sb.append((char)bCount);
		}
		else { // empty input stream
			return;
		}

		boolean finished = false;
		while( (count=responseSource.read(bytes, 0, bytes.length)) != - 1 )	{	// read count bytes from the input stream
			for (int i=0; i<count; i++) {
				b =  bytes[i];
				sb.append((char)(b & 0xFF));
				// Only text ending in '\n' reaches processMessage; bytes after the last newline
				// when the stream ends are not processed.
				if (b == (byte)'\n') { // end of line
					// check if request cancelled
					if (handler.isRequestCancelled()) {
						finished = true;
						break;
					}
					// got a line - process it
					if (isSingleResponse)	{
						// Single-response lines are quoted-printable decoded before parsing.
						message = QuotedPrintable.decodeQuotedPrintable(sb.toString());
					}
					else {
						message = sb.toString();
					}
					processMessage(message);
					// reset string buffer
					sb = new StringBuffer();
				}
			}
			if (finished) {
				break;
			}
			// check if request cancelled
			if (handler.isRequestCancelled()) {
				break;
			}
		}
	}

	public boolean isStreaming() {
		return false;
	}
	/**
	 * Called by owning thread prior to reading feedback.
	 */
	public void init() throws Exception {
		// default implementation - does nothing
	}
	/**
	 * Called by owning thread after reading feedback.
	 */
	public void cleanup() {
		// default implementation - does nothing
	}
	/**
	 * Processes a message of type text/v1-response or text/v1-multipart-response
	 * Passes the appropriate events to the handler
	 * @param feedbackData The message received from the server
	 */
	protected void processMessage(String	feedbackData) {
		// Raw text is logged only at trace level 24.
		if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
			jiLogManager.logText(logName,"raw feedbackData: "+feedbackData);
		}
		if (handler.isLogging()) {
			handler.log("received message: "+feedbackData);
			// display decoded text
			if (decodeMessages) {
				try {
					// Decode failures are only logged; parsing below still runs on the raw text.
					handler.log("decoded received message: "+AppUtil.replaceAll(AppUtil.decodeText(feedbackData),"+"," "));
				}
				catch (Exception ex) {
					handler.log("Unable to decode message: "+feedbackData);
				}
			}
		}
		// get last line of message
		String	feedbackToken = null;
		// StringTokenizer skips empty tokens, so this keeps the last non-empty line; text made
		// only of newlines leaves feedbackToken null and nothing is fired.
		StringTokenizer feedbackText = new StringTokenizer(feedbackData,"\n");
		while (feedbackText.hasMoreTokens()) {
			feedbackToken = feedbackText.nextToken();
		}
		if ( feedbackToken != null ) {
			// the line is a ':' separated string, e.g. 'Completion:OK:<message>'

			StringTokenizer	feedback = new StringTokenizer(feedbackToken,":");
			String	messageClass ;
			FeedbackValues vals = null;
			// Shares the tokenizer with the loop, so nextValue consumes every remaining token and
			// ends the loop. For "Completion:OK:done:now" the value is "done:now"; empty fields
			// collapse, so "a::b" becomes "a:b".
			vals = new FeedbackValues(feedback,decodeMessages);
			while (feedback.hasMoreTokens()) {
				messageClass = feedback.nextToken();
				if (messageClass.equalsIgnoreCase("Completion")) {
					String	completionValue = null;
					if (feedback.hasMoreTokens()) {
						completionValue = feedback.nextToken();
						String messageData =  vals.nextValue();
						if ( completionValue.equalsIgnoreCase("OK") ) {
							// completed
							handler.setStatus(6,messageData, 100,true,true);
						}
						else if (completionValue.equalsIgnoreCase("FAILED")) {
							// failed
							handler.setStatus(7,messageData, 100, false,true);
						}
						else if (completionValue.equalsIgnoreCase("input")) {
							// input requested
							handler.setStatus(12,messageData, 0, false, false);
						}
						else if (completionValue.equalsIgnoreCase("TERMINAL")) {
							// viewer terminated
							handler.setStatus(10,messageData, 100,false,true);
						}
						else if (completionValue.equalsIgnoreCase("CANCELLED")) {
							// user cancelled
							handler.setStatus(9,messageData, 100,false,true);
						}
						else {
							handler.log("Unrecognised command from server: "+completionValue);
						}
					}
				}
				else if (messageClass.equalsIgnoreCase("Status")) {
					// Status event received
					if (feedback.hasMoreTokens()) {
						String	messageSub = feedback.nextToken();
						try	{
							// A non-numeric subtype is printed and the message is skipped.
							int	messageSubType = Integer.parseInt(messageSub);
							if (feedback.hasMoreTokens())	{
								// Status message
								messageSub = vals.nextValue();
								// The prefix is stripped and the rest trimmed, then fired as event
								// 11 with subtype 0 instead of as a status.
								if (messageSub.startsWith("displayurl:")) {
									// streaming URL event
									int lPos = "displayurl:".length();
									messageSub = messageSub.substring(lPos);
									handler.fireFeedback(11,0,messageSub.trim());
								}
								else {
									// fire status event
									handler.fireFeedback(4,messageSubType,messageSub) ;
								}
							}
							else { // Status message with no message!
								handler.fireFeedback(4,messageSubType,null) ;
							}
						}
						catch (NumberFormatException nfex) {
							nfex.printStackTrace();
						}
					}
				}
				else if (messageClass.equalsIgnoreCase("data"))	{
					// Data received
					if (feedback.hasMoreTokens()) {
						String dataType = feedback.nextToken();
						if ("URL".equalsIgnoreCase(dataType)) {
							// streaming URL event
							String streamingUrl =  vals.nextValue();
							if (!AppUtil.isBlank(streamingUrl)) {
								handler.fireFeedback(11,0,streamingUrl);
							}
						}
						else if ("input".equalsIgnoreCase(dataType) && feedback.hasMoreElements()) {
							// Only the next single token is used, so input text after a further
							// ':' is not included.
							String	message = feedback.nextToken();
							// handle input via callbacks
							if (!AppUtil.isBlank(message)) {
								handler.setInputRequest(message);
							}
						}
						else {
							String	messageClassName = dataType;
							// The token after the class name is the data format; an empty format
							// is ignored.
							String	dataFormat = feedback.hasMoreTokens() ? feedback.nextToken() : null;
							if (!AppUtil.isBlank(dataFormat)) {
								handler.handleData(messageClassName, dataFormat);
							}
						}
					}
				}
				else if (messageClass.equalsIgnoreCase("init"))	{
					// 'init:' with unique number
					if (feedback.hasMoreTokens())	{
						// A non-numeric number is not caught here and propagates out of
						// processMessage.
						int instanceNo = Integer.parseInt(feedback.nextToken());
						handler.fireFeedback(8, 0,""+instanceNo);
					}
				}
				else if (messageClass.equalsIgnoreCase("LOG")) {
					// additional feedback from server to be logged
					if (feedback.hasMoreTokens()) {
						String logLevel = feedback.nextToken();
						String logMessage = vals.nextValue();
						if (logMessage != null) {
							// Level names are case-sensitive here, unlike the message class: "LOG"
							// maps to trace 42, "Trace" to 11, anything else to 5.
							if ("LOG".equals(logLevel)) {
								if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_RESPONSE)) {
									jiLogManager.logText(logName,logMessage);
								}
							}
							else if ("Trace".equals(logLevel)) {
								if (jiLogManager.isTrace(jiLogManager.TRACE)) {
									jiLogManager.logText(logName,logMessage);
								}
							}
							else {
								if (jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION)) {
									jiLogManager.logText(logName,logMessage);
								}
							}
						}
					}
				}
			}
		}
	}

	//=========================Nested Classes==================================
	/**
	 * Provides access to a string taken from a feedback message (i.e. the tokens)
	 */
	private class FeedbackValues {
		StringTokenizer tokenizer;
		boolean decode;
		FeedbackValues( StringTokenizer tokens, boolean decode) {
			this.tokenizer = tokens;
			this.decode = decode;
		}
		/**
		 * Returns null when no tokens remain; if decoding fails, the joined raw text is returned.
		 */
		String nextValue() {
			String nextValue = null;
			if (tokenizer.hasMoreTokens()) {
				StringBuffer sb = new StringBuffer(tokenizer.nextToken());
				while (tokenizer.hasMoreTokens()) {
					sb.append(":").append(tokenizer.nextToken());
				}
				try {
					if (decode) {
						nextValue = AppUtil.decodeText(sb.toString());
					}
					else {
						nextValue = sb.toString();
					}
				}
				catch (Exception ex) {
					nextValue = sb.toString();
				}
			}
			return nextValue;
		}
	}
}
