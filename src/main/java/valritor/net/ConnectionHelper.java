package valritor.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;
import valritor.util.PlatformUtil;
import valritor.util.StartupUtil;

public abstract class ConnectionHelper {

	public static String sessionCookie = null;

	public static int lengthWarnings = 0;

	/**
	 * Captures session cookie out of url
	 *
	 * @param url URL
	 * @param tag String
	 */
	public static final void captureSessionId(URL url, String tag) {
		try {
			String u = url.toString();
			// The index comes from the lower-cased copy, so the marker is found in any letter
			// case, but the value is cut from the original text.
			int sessionIndex = url.toString().toLowerCase().indexOf("jsessionid");
			if (sessionIndex >= 0) {
				// 11 skips the ten letters of "jsessionid" plus one separator, so
				// ";jsessionid=ABC12&x=1" yields "ABC12" after the '&' cut.
				String tmp = u.substring(sessionIndex + 11);
				int indexOfAmp = tmp.indexOf("&");
				if (indexOfAmp >= 0) {
					tmp = tmp.substring(0, indexOfAmp);
				}
				// An empty value keeps whatever cookie was captured before.
				if (!StartupUtil.isEmpty(tmp)) {
					sessionCookie = "JSESSIONID=" + tmp;
				}
				if (jiLogManager.isTraceNet()) {
					jiLogManager.logText(tag, "> Net: Got jSessionId");
				}
			}
		} catch (Exception dontCare) {
			jiLogManager.handleException(tag, dontCare);
		}
	}

	/**
	 * applySessionCookie
	 *
	 * @param c URLConnection
	 * @param tag String
	 */
	public static final void applySessionCookie(URLConnection c, String tag) {
		try {
			// The cookie is static, so one captured session is sent on every later connection in
			// the process.
			if (sessionCookie != null) {
				if (jiLogManager.isTraceNet()) {
					jiLogManager.logText(tag,
										 "Setting request property \"Cookie\" on " + c.getURL());
				}
				c.setRequestProperty("Cookie", sessionCookie);
			} // end if
		} catch (Exception dontCare) {
			// no op
		}
	}

	/**
	 * Returns true if the redirect URL has a valid scheme (http / https) and the
	 * scheme matches the scheme of the redirected url, unless 'ignore' is true.
	 *
	 * @param currentUrl the url the redirect points to
	 * @param newUrl the url that was redirected
	 * @param ignore whether to ignore the match between the two schemes
	 * @return true if the redirect is ok to be followed
	 */
	public static boolean isRedirectAllowed(URL currentUrl, URL newUrl,
											 boolean ignore, String tag) {
		// Check the arguments
		if (currentUrl == null || newUrl == null) {
			return false;
		}
		String cScheme = currentUrl.getProtocol();
		String nScheme = newUrl.getProtocol();
		if (cScheme == null || nScheme == null) {
			return false;
		}
		// These will always be non-null.
		String cLocationScheme = cScheme.toLowerCase(Locale.ENGLISH);
		String nLocationScheme = nScheme.toLowerCase(Locale.ENGLISH);

		// Reject non-http schemes
		if ((!cLocationScheme.equals("http") && !cLocationScheme.equals("https")) ||
			(!nLocationScheme.equals("http") && !nLocationScheme.equals("https"))) {
			return false;
		}
		// Same protocol - definitely ok.
		if (cLocationScheme.equals(nLocationScheme)) {
			return true;
		}
		// The passed in flag allows a change of protocol
		if (ignore) {
			return true;
		}
		if (jiLogManager.isTraceNet()) {
			jiLogManager.logText(tag,
								 "Redirect from " + newUrl + " to " + currentUrl + " is invalid due to changing protocol.");
		}
		return false;
	}

	/**
	 * Opens an HTTP connection for the specified URL, retrying up to two times
	 * on failure.
	 *
	 * @param url The URL for which a connection is desired.
	 * @param useCache whether the connection uses caches
	 * @param cfg the ConnectionSettings settings to use
	 *
	 * @return A new URLConnection
	 *
	 * @throws Exception if the connection failed
	 */
	public static final URLConnection openConnectionWithRetry(URL url, boolean useCache,
															  ConnectionSettings cfg) throws Exception {
		URLConnection newConnection = null;
		boolean connecting = true;
		// Allow two retries by default
		int retries = 2;
		String tag = cfg.getName();
		while (connecting) {
			try {
				captureSessionId(url, tag);
				if (jiLogManager.isTraceNet()) {
					jiLogManager.logText(tag, "> Net: Opening connection..(" + url + ")...");
				}
				// With this flag the JRE's redirect following is turned off and redirects are
				// handled below, counted against getInt(0).
				boolean autoRedirect = cfg.getBooleanOption(0);
				boolean safeRedirects = cfg.getBooleanOption(1);
				int maxRedirects = cfg.getIntOption(0);
				int currRedirects = 0;
				newConnection = url.openConnection();
				boolean redirected;
				do {
					redirected = false;
					if (newConnection != null) {
						if (autoRedirect && newConnection instanceof HttpURLConnection) {
							HttpURLConnection httpConnection = (HttpURLConnection) newConnection;
							try {
								httpConnection.setInstanceFollowRedirects(false);
							} catch (Throwable e) {
								if (jiLogManager.isTraceNet()) {
									jiLogManager.logText(tag, "Unable to override JRE redirect behavior");
								}
								continue;
							}
						}
						// Set request language properties
						if (cfg.useLanguageHeaders()) {
							String language = cfg.getLanguage();
							if (!StartupUtil.isEmpty(language)) {
								newConnection.setRequestProperty("X-Client-Language", language);
								if (jiLogManager.isTraceNet()) {
									jiLogManager.logText(tag, "> Net: Setting X-Client-Language: " + language);
								}
								if (cfg.getBooleanOption(2))
		{
									if (jiLogManager.isTraceNet()) {
										jiLogManager.
												logText(tag, "> Net: Setting Accept-Language: " + language);
									}
									newConnection.setRequestProperty("Accept-Language", language);
								}
							}
							if (url.getHost().equalsIgnoreCase(newConnection.getURL().getHost())) {
								cfg.applyAuth(newConnection, tag);
							}
						}
						cfg.setAcceptHeader(newConnection);
					}

					try {
						boolean j1 = useCache;
						if (cfg.getBooleanOption(3)) {
							j1 = false;
						}
						if (jiLogManager.isTraceNet()) {
							jiLogManager.logText(tag, "> Net: Connection using j1: " + useCache +
												 "/" + j1);
						}
						newConnection.setUseCaches(j1);
					} catch (Exception ee) {
						jiLogManager.handleException(tag, ee);
					}

					// An output request is returned unconnected, so the caller can still write the
					// body; no session cookie, authentication, compression or cookie settings are
					// applied to it here.
					if (cfg.isOutputRequest()) {
						newConnection.setDoOutput(true);
					} else {
						newConnection.setAllowUserInteraction(true);
						// A missing file reports a negative length
						if (url.getProtocol().equals("file"))
						{
							if (jiLogManager.isTraceNet()) {
								jiLogManager.logText(tag, "> Net: getting file length...");
							}
							int fileLength = newConnection.getContentLength();
							if (fileLength < 0) {
								// retry not allowed...
								retries = 0;
								throw new FileNotFoundException(url.toString());
							}
						}

						if (jiLogManager.isTraceNet()) {
							jiLogManager.logText(tag, "> Net: Waiting for connection...");
						}
						if (url.getHost().equalsIgnoreCase(newConnection.getURL().getHost())) {
							applySessionCookie(newConnection, tag);
						}
						cfg.setCookie(newConnection, tag);
						cfg.setCookieHeader(newConnection, tag);
						cfg.sendCookie(newConnection, tag);
						cfg.applyConfig(newConnection);
						newConnection.connect();
						if (autoRedirect) {
							if (newConnection instanceof HttpURLConnection) {
								HttpURLConnection httpConnection = (HttpURLConnection) newConnection;
								int code = httpConnection.getResponseCode();
								// Codes 300 to 307 count as redirects, except 304 (not modified)
								// and 306 (unused).
								if (code >= 300 &&
									code <= 307 &&
									code != 306 &&
									code != 304) {
									if (jiLogManager.isTraceNet()) {
										jiLogManager.logText(tag, "Processing redirect");
									}
									URL currentUrl = httpConnection.getURL();
									// The spec requires that this header is present in a redirect code. However,
									// it is not uncommon for a server to fail to be compliant in this regard.
									String location = httpConnection.getHeaderField("Location");
									URL locUrl = null;
									if (location != null) {
										// Location may be relative, so it is resolved against the
										// URL actually requested.
										locUrl = new URL(currentUrl, location);
									}
									if (jiLogManager.isTraceNet()) {
										jiLogManager.logText(tag, "Redirect encountered to: " + location);
									}
									if (locUrl != null && isLoggedOutRedirect(tag, locUrl.toString(), cfg)) {
										if (jiLogManager.isTraceNet()) {
											jiLogManager.logText(tag, "> Net: URL " + locUrl.toString() +
																 " contains logged out redirection string.");
										}
										throw new LoggedOutException(cfg.getLoggedOutMessage());
									}
									// The scheme is always compared with the first request URL,
									// not with the previous hop.
									if (locUrl != null && isRedirectAllowed(locUrl, url, safeRedirects, tag)) {

										// With a limit of 3, the fourth redirect throws; that
										// IOException goes to the retry handler like any other
										// failure.
										if (currRedirects < maxRedirects) {
											redirected = true;
											httpConnection.disconnect();
											// The new connection goes back through the setup at
											// the top of the loop, including the disabled redirect
											// following.
											newConnection = locUrl.openConnection();
											currRedirects++;
											continue;
										} else {
											if (jiLogManager.isTraceNet()) {
												jiLogManager.logText(tag, "Too many redirects");
											}
											throw new IOException("Too many redirects");
										}
									} else {
										if (jiLogManager.isTraceNet()) {
											jiLogManager.logText(tag, "Redirect from " + url + " to " +
																 locUrl +
																 " is invalid, ignoring.");
										}
									}
								}
							}
						}
						if (jiLogManager.isTraceNet()) {
							jiLogManager.logText(tag, "> Net: Waited for connection...");
						}
						long connTime = newConnection.getLastModified();


						cfg.applyHeader(newConnection, tag);
						// Without own redirect handling, a changed URL may be a logged out redirection
						if (!autoRedirect) {
							String originalUrl = url.toString();
							String afterProxyUrl = newConnection.getURL().toString();
							if (!StartupUtil.isEmpty(originalUrl) && !StartupUtil.isEmpty(afterProxyUrl) &&
								!originalUrl.equals(afterProxyUrl)) {
								if (jiLogManager.isTraceNet()) {
									jiLogManager.logText(tag,
														 "> Net: URLs seem to differ, detecting logged out redirection");
								}
								if (isLoggedOutRedirect(tag, afterProxyUrl, cfg)) {
									if (jiLogManager.isTraceNet()) {
										jiLogManager.logText(tag, "> Net: URL " + afterProxyUrl +
															 " contains logged out redirection string.");
									}
									throw new LoggedOutException(cfg.getLoggedOutMessage());
								}
							}
						}
						if (jiLogManager.isTraceNet()) {
							jiLogManager.logText(tag, "> Net: Connection date: " + connTime);
							logHeaders(tag, newConnection);
						}
					}
					connecting = false;
				} while (redirected);

			} catch (LoggedOutException le) {
				// A logged-out result is never retried.
				throw le;
			} catch (Exception ef) {
				ef.printStackTrace();
				// Any other failure, including a redirect limit or a refused connection, uses up
				// one retry before the exception reaches the caller.
				if (retries > 0) {
					--retries;
					StartupUtil.pause(250, 33, tag);
				} else {
					throw ef;
				}
			}
		}
		if (jiLogManager.isTraceNet()) {
			jiLogManager.logText(tag, "> Net: Connection processed...");
		}
		return newConnection;
	}

	/**
	 * Iterates over the response headers and dumps them to the trace log
	 *
	 * @param tag String
	 * @param c URLConnection
	 */
	public static void logHeaders(String tag, URLConnection c) {
		String headerName = null;
		String headerValue = null;
		int i = 0;
		try {
			// The loop stops at the first index with no value; for HTTP, index 0 is the status
			// line, whose key is null.
			while ((headerValue = c.getHeaderField(i)) != null) {
				headerName = c.getHeaderFieldKey(i);
				jiLogManager.logText(tag,
									 "Net: Connection Header: " + headerName + " = " + headerValue);
				i++;
			} // end process headers
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * Takes a URL and traverses system settings looking for logged out redirects. If settings
	 * do not exist then no format is used and thus false will be returned.
	 *
	 * @param url String - The url to compare against logged out url formats.
	 * @param f ConnectionSettings - device setting collection
	 * @return boolean - true is the url matches a logged out url format.
	 */
	public static final boolean isLoggedOutRedirect(final String tag,
													 final String url, final ConnectionSettings f) {
		boolean loggedOutRedirect = false;
		if (f != null) {
			String cfgValue = f.getStringOption(0);
			if (cfgValue != null) {
				// The setting is a comma-separated list of substrings; "logout,signin" matches any
				// URL containing either word. Empty entries are skipped by the tokenizer.
				StringTokenizer st = new StringTokenizer(cfgValue, ",");
				// Stops at the first match; with no setting the result is false.
				while (!loggedOutRedirect && st.hasMoreTokens()) {
					String token = st.nextToken();
					if (url.indexOf(token) > -1) {
						loggedOutRedirect = true;
					}
				}
			}
		} else {
			if (jiLogManager.isTrace()) {
				jiLogManager.logText(tag, "> Net: Can't get config object");
			}
		}
		return loggedOutRedirect;
	}

	/**
	 * getServerErrorMessage
	 *
	 * @param conn URLConnection
	 * @param tag String
	 * @return String
	 * @throws FileNotFoundException
	 */
	public static final String getServerErrorMessage(URLConnection conn,
			String tag) throws FileNotFoundException {
		StringBuffer errorReport = null;
		try {
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection) conn;
				int code = httpConnection.getResponseCode();
				// Only 4xx and 5xx produce a message, e.g. "...cannot return the file (Not Found -
				// 404)" followed by the URL on a new line; any other code, a non-HTTP connection
				// or a failure returns null.
				if (code >= 400 && code <= 599) {
					// Server won't give us the file, get the error message
					String msg = httpConnection.getResponseMessage();
					errorReport =
							new StringBuffer("Server has responded that it cannot return the file (" +
											 msg + " - " + code + ")");
					errorReport.append("\n");
					errorReport.append(conn.getURL().toString());
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(tag, ex);
		}
		String msg = null;
		if (errorReport != null) {
			msg = errorReport.toString();
		}
		return msg;
	}

	/**
	 * RetrieveContentLength
	 *
	 * @param urlConnection URLConnection
	 * @param reopenConn boolean
	 * @param tag String
	 * @return int - content length reported
	 * @throws Exception
	 */
	public static final int retrieveContentLength(URLConnection urlConnection,
			boolean reopenConn,
			String tag) throws Exception {
		int contentLength = 0;
		try {

			if (jiLogManager.isTraceNet()) {
				jiLogManager.logText(tag, "ContentLength: Retrieving length...");
			}
			// If this throws, the length stays 0, which triggers the byte count below when
			// reopenConn is set.
			contentLength = urlConnection.getContentLength();
			if (jiLogManager.isTraceNet()) {
				jiLogManager.logText(tag, "ContentLength: length1 = " + contentLength + "...");
			}
		} catch (Exception siofobe) {
			siofobe.printStackTrace();
		}
		try {
			// An unknown (-1) or zero length is measured by opening a second stream to the same
			// URL and reading it to the end; the given connection is left unread.
			if (contentLength <= 0 && reopenConn) {
				String srcLoc = urlConnection.getURL().toString();
				if (jiLogManager.isTraceNet()) {
					jiLogManager.logText(tag, "ContentLength: Reconnecting = " + srcLoc + "...");
				}
				InputStream is = urlConnection.getURL().openStream();
				try {
				if (jiLogManager.isTraceNet()) {
					jiLogManager.logText(tag, "ContentLength: stream = " + is + "...");
				}
				contentLength = 0;
				final byte[] buff = new byte[1024];
				int rc = -1;
				while ((rc = is.read(buff)) != -1) {
					contentLength += rc;
				}

				if (jiLogManager.isTraceNet()) {
					jiLogManager.logText(tag, "ContentLength: length2 = " + contentLength + "...");
				}
				} finally {
					is.close();
				}
			}
		} catch (Exception ifre) {
			if (!PlatformUtil.isQuietMode() && !PlatformUtil.isSilentMode()) {
				// The counter is static, so at most five stack traces are printed per process.
				if (lengthWarnings < 5) {
					lengthWarnings++;
					ifre.printStackTrace();
				}
			}
		}
		return contentLength;
	}

} //eof:ConnectionHelper
