package com.renririx.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text helpers: stack traces as text, strings read from bytes, plain replacement.
 */
public class StackTraces {

	public static String format(Throwable t) {
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	/** Single-byte characters from offset up to the first zero byte or the end. */
	public static String readString(byte[] data, int offset) {
		int end = offset;
		while (end < data.length && data[end] != 0)
			end++;
		try {
			return new String(data, offset, end - offset, "ISO-8859-1");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(data, offset, end - offset);
		}
	}

	/** Replaces every occurrence of find; the text is returned as it is when find is empty. */
	public static String replace(String text, String find, String replacement) {
		if (text == null || find == null || find.length() == 0)
			return text;
		StringBuffer result = new StringBuffer();
		int start = 0;
		int index;
		while ((index = text.indexOf(find, start)) >= 0) {
			result.append(text.substring(start, index)).append(replacement);
			start = index + find.length();
		}
		return result.append(text.substring(start)).toString();
	}
}
