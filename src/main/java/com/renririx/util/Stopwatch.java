package com.renririx.util;

/**
 * Measures elapsed time in milliseconds.
 */
public class Stopwatch {
	private long startTime;
	private long stopTime = -1;

	public void start() {
		startTime = System.currentTimeMillis();
		stopTime = -1;
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	/** Up to stop, or up to now while running. */
	public long getElapsedTime() {
		return (stopTime < 0 ? System.currentTimeMillis() : stopTime) - startTime;
	}
}
