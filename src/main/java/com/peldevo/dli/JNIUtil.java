package com.peldevo.dli;

/**
 * Lets the native library find Java classes by their JNI name.
 */
public interface JNIUtil {
    public Class classForName(String className);
}
