package com.renririx.util;

import java.io.UnsupportedEncodingException;

/**
 * Decodes the strings stored in binary Office records.
 */
public class TextUtils {

	/**
	 * Bytes whose second byte is zero are read as UTF-16LE, others as Windows-1252; the text ends
	 * at the first NUL character.
	 */
	public static String bytesToString(byte[] data) {
		if (data == null)
			return null;
		String text;
		try {
			if (data.length >= 2 && data[1] == 0 && data[0] != 0)
				text = new String(data, 0, data.length - data.length % 2, "UTF-16LE");
			else
				text = new String(data, "windows-1252");
		} catch (UnsupportedEncodingException e) {
			text = new String(data);
		}
		int end = text.indexOf('\0');
		return end < 0 ? text : text.substring(0, end);
	}
}
