package com.renririx.ooxml.common;

import com.renririx.ooxml.wml.NumberWords;

import java.text.DecimalFormat;

public class NumberFormatter
{
	/**
	 * convert a counter to number, alphabetical or roman number
	 * in uppercase or lowercase according to the format type
	 * @param number number to convert
	 * @param type format type
	 * @return converted number
	 */
	public static String format(int number, int type)
	{
		// Type 1 gives no text and type 3 a fixed asterisk. Types 11 and 12 give empty text, and
		// unknown types fall back to decimal. Type 13 pads values below 10 to two digits, so 7
		// becomes "07".
		if(type == 1)
			return "";
		else if(type == 2)
			return Integer.toString(number);
		else if(type == 3)
			return "*";
		else if(type == 4)
			return toLetters(number);
		else if (type == 5)
			return toLetters(number).toUpperCase();
		else if (type == 6)
			return toRoman(number);
		else if (type == 7)
			return toRoman(number).toUpperCase();
		else if (type == 11)
			return formatCjk(number);
		else if (type == 12)
			return formatCjkAlt(number);
		else if (type == 10)
			return NumberWords.toWords(number);
		else if (type == 8)
			return NumberWords.toOrdinalSuffix(number);
		else if (type == 9)
			return NumberWords.toOrdinalWords(number);
		else 
			if (type == 13)
				if ( number < 10 )
				{
					return new DecimalFormat("00").format(number);
				}
				else
					return Integer.toString(number);
			else
				return Integer.toString(number);
	}
	
	/**
	 * Maps each decimal digit d to the base-36 character for d + 9. Digit 1 becomes 'a' and 2
	 * becomes 'b', so 12 gives "ab"; digit 0 gives '9'.
	 */
	static private String toLetters(int n)
	{
		String s = Integer.toString(n);
		String ret = "";
		char cc;
		int c;
		for(int i=0;i < s.length();i++)
		{
			c = Character.digit(s.charAt(i),36) + 9;
			cc = Character.forDigit(c,36);
			ret += String.valueOf(cc);
		}
		return ret.toString();
	}
	
	protected static class RomanNumeral
	{
		private final int value;
		private final String symbol;
		/**
		 * Ordered from largest to smallest with the subtractive pairs in between. floorEntry
		 * relies on this order.
		 */
		private static RomanNumeral[] TABLE = 
		{
			new RomanNumeral(1000,"m"),
			new RomanNumeral(900,"cm"),
			new RomanNumeral(500,"d"),
			new RomanNumeral(400,"cd"),
			new RomanNumeral(100,"c"),
			new RomanNumeral(90,"xc"),
			new RomanNumeral(50,"l"),
			new RomanNumeral(40,"xl"),
			new RomanNumeral(10,"x"),
			new RomanNumeral(9,"ix"),
			new RomanNumeral(5,"v"),
			new RomanNumeral(4,"iv"),
			new RomanNumeral(1,"i")
		};
		
		public RomanNumeral(int value,String symbol)
		{
			this.value = value;
			this.symbol = symbol;
		}

		/**
		 * Returns the first Roman numeral value in the table that has a value less than or equal to n
		 * @param n the integer value to convert to a roman numeral
		 * @return the best fit candidate from the Roman numeral table
		 */
		public static RomanNumeral floorEntry(int n)
		{
			for(int i=0;i < TABLE.length;i++)
			{
				if(TABLE[i].value <= n)
					return TABLE[i];
			}
			return null;
		}
		/**
		 * @return Returns the value.
		 */
		public int getValue()
		{
			return value;
		}
		/**
		 * @return Returns the symbol.
		 */
		public String getSymbol()
		{
			return symbol;
		}
	}

	/**
	 * Greedy: each round takes the largest entry that fits, so 14 gives "xiv". Zero or a negative
	 * n gives an empty string.
	 */
	private static String toRoman(int n)
	{
		StringBuffer ret = new StringBuffer(20);
		
		while(0 < n)
		{
			RomanNumeral entry = RomanNumeral.floorEntry(n);
			ret.append(entry.getSymbol());
			n -= entry.getValue();
		}

		return ret.toString();
	}
	private static String formatCjk(int number) {
		return "";
	}

	private static String formatCjkAlt(int number) {
		return "";
	}

}
