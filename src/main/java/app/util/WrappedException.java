package app.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Runtime exception that wraps another exception and reports its
 * message and stack trace.
 */
public class WrappedException
	extends RuntimeException
{
	////////////////////////==============(Object Data)==============///////////////////////////

	/** Prefix for all messages. */
	private final String PREFIX = "WrappedException: ";
	/** The wrapped exception we represent. */
	private final Exception cause;

	////////////////////////=============(Object Methods)=============///////////////////////////

	public WrappedException(Exception e)
	{
		// The cause must be non-null, because every override below dereferences it.
		cause = e;
	}

	////////////////////////==========(Object Extended Methods)=========//////////////////////////

	public String getMessage()
	{
		return cause.getMessage();
	}

	public String getLocalizedMessage()
	{
		return cause.getLocalizedMessage();
	}

	public String toString()
	{
		return PREFIX + cause;
	}

	public void printStackTrace()
	{
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream ps)
	{
		// Holding the stream's lock keeps the prefix and the trace together for writers that lock
		// the same stream.
		synchronized (ps)
			{
			ps.print(PREFIX);
			cause.printStackTrace(ps);
			}
	}

	public void printStackTrace(PrintWriter pw)
	{
		synchronized (pw)
			{
			pw.print(PREFIX);
			cause.printStackTrace(pw);
			}
	}

	public Throwable fillInStackTrace()
	{
		// No trace is captured for the wrapper itself. Printed traces are those of the wrapped
		// exception.
		return this;
	}
}
