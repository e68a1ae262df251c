package app.util;

import valritor.util.StartupUtil;

public class StringUtil {

	public static final boolean isBlank( String val) {
        boolean result = false;
        result = StartupUtil.isEmpty(val);
		return result;
	}

	public static String trimmed(String string) {
		return stripTrailingNewlines( string ).trim();
	}

	/**
	 * A null line counts as blank.
	 */
	public final static boolean isBlankLine(String line) {
		boolean result = line == null;
		if ( ! result ) {
			int len = line.length()-1;
			while(len != -1 ) {
				char chr = line.charAt(len--);
				switch(chr) {
					case '\r':
					case '\n':
						continue;
					default:
						return result;
				}
			}
			result = len == -1;
		}
		return result;
	}

	/**
	 * Removes trailing \r and \n from the end of the supplied string.
	 * @param string
	 * @return
	 */
	public static final String stripTrailingNewlines( String string ) {
		String result = string;
		if ( result != null ) {
			while ( result.endsWith("\r") || result.endsWith("\n") ) {
				result = result.substring(0,result.length()-1);
			}
		}
		return result;
	}

	/**
	 * Returns true if the supplied strings match, but ignores case and any
	 * space, tab, carriage return and newline characters. 
	 * @param string
	 * @param string1
	 * @return
	 */
	public static boolean equalsIgnoreWhitespace(String string, String string1) {
		// Both arguments must be non-null. For example, "A b" and "ab\n" compare equal.
		char[] a = removeWhitespace(string.toLowerCase().toCharArray());
		char[] b = removeWhitespace(string1.toLowerCase().toCharArray());
		int count = 0;
		if ( a.length == b.length ) {
			for ( int i=0; i<a.length; i++) {
				if ( a[i] != b[i] ) {
					break;
				}
				count++;
			}			
		}
		return a.length == b.length && count == a.length;
	}
	
	private static char[] removeWhitespace(char[] array) {
		char[] result = new char[array.length];
		int idx = 0;
		for ( int i=0; i<array.length; i++ ) {
			switch ( array[i] ) {
				case ' ':
				case '\n':
				case '\r':
				case '\t':
					break;
				default:
					result[idx++] = array[i];
					
			}
		}
		// Trims the array to the characters kept, so "a b" gives a length of 2.
		if ( idx < result.length ) {
			char[] tmp = new char[idx];
			System.arraycopy( result, 0, tmp, 0, idx);
			result = tmp;
		}
		return result;
	}

}
