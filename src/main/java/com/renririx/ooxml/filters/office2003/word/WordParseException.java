package com.renririx.ooxml.filters.office2003.word;

/**
 * Exception class
 */
public class WordParseException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

	/**
	 * Initializes a new instance of the {@link WordParseException} class.
	 */
    public WordParseException()
	{
	}

	/**
	 * Initializes a new instance of the {@link WordParseException} class.
	 * @param message Message of the exception.
	 */
	public WordParseException(String message)
	{
		super(message);
	}
}
