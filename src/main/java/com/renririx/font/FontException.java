package com.renririx.font;

/**
 * Thrown when a font may not be used and the document can not be laid out further.
 */
public class FontException extends RuntimeException {
	public FontException(String message) {
		super(message);
	}
}
