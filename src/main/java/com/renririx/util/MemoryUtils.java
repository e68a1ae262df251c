package com.renririx.util;

/**
 * Memory figures of the running VM.
 */
public class MemoryUtils {
	public static long getUsedMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}
}
