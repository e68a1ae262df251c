/*
 * Hands each log message to the registered listeners. Adding a listener ignores null and
 * duplicates. log copies the list under the lock, then calls the listeners outside it.
 */
package com.renririx.util;

import com.renririx.util.api.LoggerListener;

import java.util.ArrayList;
import java.util.Date;

/**
 * The log of a conversion: hands each message to the registered logger listeners.
 */
public class ImageCache {
	private final ArrayList listeners = new ArrayList();

	public synchronized void addLoggerListener(LoggerListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void log(int severity, String message) {
		Object[] targets;
		synchronized (this) {
			targets = listeners.toArray();
		}
		// One timestamp is shared by every listener for this message.
		Date now = new Date();
		for (int i = 0; i < targets.length; i++)
			((LoggerListener) targets[i]).log(now, severity, message);
	}
}
