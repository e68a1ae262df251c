package com.peldevo.dli;

/** this is used to hold all the information about a given PDFLException */

public class PDFLException extends Exception
	{
	int				code;

	/*******************************************************************************
	 * Create an exception with a library error code
	 *
	 *****/
	public
	PDFLException( int code )
		{
		// The message is empty here, so toString looks up the library text for the code.
		super( "" );
		this.code = code;
		}

	/*******************************************************************************
	 * Create an exception with an arbitary (non lib supplied)
	 * string message
	 *
	 *****/
	public PDFLException( String msg )
		{
		super( msg );
		// Code 0 marks an uncoded exception, so a library code of 0 would also print as uncoded.
		code = 0;
		}

	/*******************************************************************************
	 * Describes the exception, looking up the library message for coded errors
	 *
	 *****/
	public String
	toString()
		{
		String errString;

		if ( code == 0 )
			{
			return( "PDFL Exception: (uncoded):" + getMessage() );
			}

		errString = "No message avaliable";
		try
			{
			// If this lookup throws PDFLException, the placeholder text is kept; any other
			// throwable propagates out of toString.
			errString = PDJNI.ASGetErrorString( code );
			}
		catch ( PDFLException exception )
			{
			}

		// Negative codes print as eight hex digits, e.g. -1 gives "0xffffffff".
		return( "PDFL Exception: 0x" + Integer.toHexString( code ) + ":" + errString );
		}
	}
