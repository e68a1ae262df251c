package com.renririx.structuredstorage.common;

/**
 * Thrown when a compound file cannot be read or a stream in it is missing.
 */
public class StorageException extends RuntimeException {

	public StorageException(String message) {
		super(message);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
