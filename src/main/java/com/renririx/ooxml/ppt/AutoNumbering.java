package com.renririx.ooxml.ppt;

/**
 * AutoNumbering generates sequences of list item labels for a given
 * number style and start value.
 */
public class AutoNumbering {

	protected int[] counters;
	protected int numberStyle;
	protected int startValue;

	/** 
	 * Constructor. 
	 *
	 * @param numberStyle determines the sequence of labels:
	 * <ul>
	 * <li>0 lowercase letters followed by a dot
	 * <li>1 uppercase letters followed by a dot
	 * <li>2 Arabic numerals followed by a right parenthesis
	 * <li>3 Arabic numerals followed by a dot
	 * <li>6 lowercase roman numerals followed by a dot
	 * <li>7 uppercase roman numerals followed by a dot
	 * <li>9 lowercase letters followed by a right parenthesis
	 * </ul>
	 * Any other value gives empty labels.
	 * @param startValue the first label value of every level
	 */
	public AutoNumbering(int numberStyle, int startValue) {
		this.counters = new int[10];
		this.numberStyle = numberStyle;
		this.startValue = startValue;

		// initialize all counters to the start value
		for(int i = 0; i < 10; i++) {
			this.counters[i] = startValue;
		}
	}

	/**
	 * Returns the label for the given level. The level parameter selects an
	 * element of the 10-element counter array. When advance is true the
	 * counter of that level is incremented and the counters of all deeper
	 * levels are reset to 1.
	 */
	public String nextLabel(int level, boolean advance) {
		String result = formatLabel(counters[level]);

		if(advance == true) {
			counters[level] = counters[level] + 1;

			// reset the counters of the deeper levels
			for(int i = level+1; i < 10; i++) {
				counters[i] = 1;
			}
		}

		return result;
	}

	private String formatLabel(int value) {
		String result = "";
		switch(numberStyle) {
		case 0:
			//lower case letters
			result = toAlphabetic(value) + ".";
			break;
		case 1:
			//upper case letters
			result = toAlphabetic(value).toUpperCase() + ".";
			break;
		case 2:
			//digits followed by right parenthesis
			result = Integer.toString(value) + ")";
			break;
		case 3:
			//digits followed by dot
			result = Integer.toString(value) + ".";
			break;
		case 6:
			//Roman numerals lower case.
			result = toRoman(value) + ".";
			break;
		case 7:
			//Roman numerals upper case.
			result = toRoman(value).toUpperCase() + ".";
			break;
		case 9:
			//lower case letters followed by right parenthesis
			result = toAlphabetic(value) + ")";
			break;
		}
		return result;
	}

	/**
	 * Converts a number to letters. Values up to 26 map to a single letter
	 * a-z; for larger values each decimal digit is shifted the same way.
	 * 
	 * @param value a non-negative number
	 */
	private static String toAlphabetic(int value) {
		// use the characters a-z for the first 26 numbers
		if(value <= 26) {
			char c = Character.forDigit(value+ 9, 36);
			return""+ c;
		} else {

			String asSymbols = Integer.toString(value);
			String result = "";
			for(int i = 0; i < asSymbols.length(); i++) {
				char c = Character.forDigit(Character.digit(asSymbols.charAt(i), 36) + 9, 36);
				result = result + String.valueOf(c);
			}
			return result.toString();
		}
	}

	/**
	 * Converts a positive number to lowercase roman numerals by taking the
	 * largest fitting digit from the table until the value is used up.
	 */
	private static String toRoman(int value) {
		StringBuffer result = new StringBuffer(20);
		RomanDigit digit;

		for(; 0 < value; value -= digit.getValue()) {
			digit = RomanDigit.findDigit(value);
			result.append(digit.getSymbol());
		}
		return result.toString();
	}

	/**
	 * RomanDigit is an immutable structure for a single roman numeral digit.
	 * Ordered numbers are represented as strings of roman numeral digits by
	 * selecting digits from a table in descending order.
	 */
	protected static class RomanDigit {

		private final int value;
		private final String symbol;

		private static RomanDigit[] romanTable = new RomanDigit[] {
			new RomanDigit(1000, "m"),
			new RomanDigit( 900, "cm"),
			new RomanDigit( 500, "d"),
			new RomanDigit( 400, "cd"),
			new RomanDigit( 100, "c"),
			new RomanDigit(  90, "xc"),
			new RomanDigit(  50, "l"),
			new RomanDigit(  40, "xl"),
			new RomanDigit(  10, "x"),
			new RomanDigit(   9, "ix"),
			new RomanDigit(   5, "v"),
			new RomanDigit(   4, "iv"),
			new RomanDigit(   1, "i"),
		};

		/** 
		 * Constructor. 
		 * @param value a positive integer that the roman numeral represents
		 * @param symbol the String used to show the roman numeral digit.
		 */
		public RomanDigit(int value, String symbol) {
			this.value = value;
			this.symbol = symbol;
		}

		/** 
		 * Returns the largest digit not greater than the value, or null if there is none.
		 */
		public static RomanDigit findDigit(int value) {
			for(int i = 0; i < romanTable.length; i++) {
				if(romanTable[i].value <= value) {
					return romanTable[i];
				}
			}
			return null;
		}

		public int getValue() {
			return value;
		}

		public String getSymbol() {
			return symbol;
		}
	}
}
