/*
 * Fetches a URL and, when the reply has the multipart content type, streams its body into a
 * multipart parser instead of the inherited handling. Data chunks pass through writeData, which
 * decodes them by encodingMode before forwarding. Name/value pairs arrive through handleData,
 * which also keeps the redaction id. The parser exists only after processResponse took the
 * multipart path, so later calls check it for null.
 */
package app.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import ji.net.multipart.LineListener;
import ji.net.multipart.MultipartPartHandler;
import ji.net.multipart.MultipartStreamParser;
import app.http.HeaderSource;
import app.util.Base64Codec;
import app.util.QuotedPrintable;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

public class MultipartRequest extends UrlRequest implements LineListener {

	// 1 = base64, 2 = quoted-printable, anything else is written as is
	int encodingMode = 0;
	private String redactionId;

	public MultipartRequest(URL url, ActivationListener al, String log) {
		super(url, al, log);
	}

	protected void processResponse(HeaderSource headerInfo) throws Exception {
		//is this a multipart response?
		if ("text/v1-multipart-response".equals(headerInfo.getContentType())) {
			// The part handler and the parser both get this object, so parsed lines and values
			// come back through the listener methods below.
			MultipartPartHandler mph = new MultipartPartHandler(logContext, this);
			parser = new MultipartStreamParser(this, headerInfo, mph, defaultFlag, logContext);
		} else {
			super.processResponse(headerInfo);
		}
	}

	public void handleData(String key, String value) {
		values.put(key, value);
		if (key.equals("redactionId")) {
			redactionId = value;
		}
	}

	public void saveAttachments(String path) throws Exception {
		if ((parser != null) && (parser.hasAttachments())) {
			parser.saveAttachments();
		}
	}

	public void onDone() {
	}

	public void writeData(String data) {
		if (data == null) {
			return;
		}

		// Mode 1 decodes base64 into bytes and rebuilds a string with the platform charset. Mode 2
		// decodes quoted-printable and, if that fails, logs and forwards the raw text so the
		// stream is not cut short.
		switch (encodingMode) {
			case 1 :
				byte[] b = data.getBytes();
				parser.write(new String(Base64Codec.decode(b, 0, b.length, -1)));
				break;

			case 2 :
				try {
					parser.write(QuotedPrintable.decode(data));
				} catch (IOException ioe) {
					jiLogManager.handleException(
						logContext,
						ioe);
					parser.write(data);
				}
				break;

			default :
				parser.write(data);
		}
	}

	/**
	 * Closes the parser before the inherited cleanup, because the parser was built on this
	 * request's response.
	 */
	public void releaseResources() {
		if (parser != null) {
			parser.close();
		}
		super.releaseResources();
	}

	/**
	 * Configures the connection.
	 */
	protected void configureConnection(
		URLConnection urlConn,
		boolean doOutput,
		String defaultCharset)
		throws Exception {
		super.configureConnection(
			urlConn,
			doOutput,
			defaultCharset);
		// Setting Accept after the inherited setup signals that the multipart reply type handled
		// in processResponse is acceptable.
		urlConn.setRequestProperty(
			"Accept",
			"text/v1-multipart-response");
	}
}
