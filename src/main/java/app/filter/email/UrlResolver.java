/*
 * Turns a possibly relative URL string into an absolute URL against a base, giving null instead of
 * throwing so callers only need a null check.
 */
package app.filter.email;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import valritor.logging.jiLogManager;

public class
UrlResolver {

/**
 * Resolves spec against base. Returns null on any failure, after logging it. At trace level 5, the
 * stack trace is logged.
 */
public static URL
resolveUrl(URL base, String spec, String loggerName) {
	URL u = null;
	try {
		u = new URL(base, spec);
	} catch (MalformedURLException e) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION)) {
			jiLogManager.logTraceStackTrace(loggerName, e);
		} else {
			jiLogManager.logText(loggerName, "invalid url: "+spec);
		}
		u = null;
	} catch (IOException e) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION)) {
			jiLogManager.logTraceStackTrace(loggerName, e);
		} else {
			jiLogManager.logText(loggerName, "IO Error: "+spec);
		}
		u = null;
	} catch (Exception e) {
      		// Unlike the branches above, this message is logged at every trace level, and the
      		// stack trace is added after it.
      		jiLogManager.logText(loggerName, "Error for "+spec+": "+e.getMessage());
		if (jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION)) {
			jiLogManager.logTraceStackTrace(loggerName, e);
		}
		u = null;
	}
	return u;
}


}
