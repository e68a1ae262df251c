package com.renririx.util.api;

import java.util.Date;

/**
 * Receives the log messages of a renderer.
 */
public interface LoggerListener {
	void log(Throwable throwable);

	void log(Date timeStamp, int severity, String message);
}
