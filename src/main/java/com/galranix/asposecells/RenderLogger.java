package com.galranix.asposecells;

import com.renririx.util.api.LoggerListener;

import java.util.Date;
import java.util.Vector;

/**
 * Passes the messages of the Excel renderer to its logger listeners. Levels run from 1 (detail)
 * to 4 (error).
 */
public class RenderLogger {
	private Vector listeners = new Vector();

	public void addLoggerListener(LoggerListener listener) {
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void logMessage(int level, String message) {
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((LoggerListener) l[i]).log(new Date(), level, message);
	}

	public void logException(Exception e) {
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((LoggerListener) l[i]).log(e);
	}

	void release() {
		listeners.removeAllElements();
	}
}
