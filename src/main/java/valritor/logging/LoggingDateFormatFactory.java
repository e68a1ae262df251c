/*
 * Builds a LoggingDateFormat for a pattern. It prefers FastLoggingDateFormatImpl from
 * ji.server.logging, reached by reflection through its String constructor, and falls back to
 * LoggingSimpleDateFormat when that class is missing or fails.
 */
package valritor.logging;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class LoggingDateFormatFactory
{
	/**
	 * <br>
	 * Creates a log date format.
	 */
	public static final LoggingDateFormat get(String pattern)
	{
		LoggingDateFormat mttz = null;


		Class clazz = null;
		
		try
		{
			// The class is looked up by name, so any failure only leaves clazz null and selects
			// the fallback.
			clazz = Class.forName(joinName("ji.server.logging", "FastLoggingDateFormatImpl"));
		}
		catch (final Throwable t)
		{
		}

		if (clazz != null)
		{
			try
			{
				// String.class is resolved once and cached in stringClass for later calls.
				final Constructor c = clazz.getConstructor((LoggingDateFormatFactory.stringClass == null)?(LoggingDateFormatFactory.stringClass = LoggingDateFormatFactory.classForName("java.lang.String")):LoggingDateFormatFactory.stringClass);

				if (c != null)
				{
					try
					{
						mttz = (LoggingDateFormat)c.newInstance(pattern);
					}
					catch (final InvocationTargetException ite)
					{
						final Throwable ex = ite.getCause();

						if (ex != null) {
							// An exception thrown by the constructor is unwrapped and rethrown, so
							// it reaches the catch below, is printed, and the fallback is used.
							throw ex;
						}
					}
				}
			}
			catch (final Throwable t)
			{
				t.printStackTrace();
			}
		}

		if (mttz == null)
		{
			mttz = new LoggingSimpleDateFormat(pattern);
		}

		return mttz;
	}

	private static String joinName(final String a, final String b)
	{
		return new StringBuffer().append(a).append(".").append(b).toString();
	}

	static Class stringClass;

	static Class classForName(final String name)
	{
		try
		{
			try
			{
				return Class.forName(name);
			}
			catch (final java.lang.ClassNotFoundException e)
			{
				// A missing class is turned into a NoClassDefFoundError that keeps the original
				// cause.
				throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
			}
		}
		catch (final Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	/**
	 * Throws any Throwable unchanged without declaring it, because the cast to T is erased. The
	 * RuntimeException return type only lets callers write "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T
	{
		throw (T)ex;
	}
}
