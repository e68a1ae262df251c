package com.galranix.asposecells;

/**
 * Counts the errors of pagination and rendering. endRender closes the count of a render: from
 * then on getCount gives that render's errors (plus any that come after, until the next
 * endRender closes the next render's count).
 */
public class ErrorCounter {
	private int closed = 0;
	private int open = 0;

	public synchronized void increment() {
		open++;
	}

	public synchronized int getCount() {
		return closed + open;
	}

	public synchronized void endRender() {
		closed = open;
		open = 0;
	}
}
