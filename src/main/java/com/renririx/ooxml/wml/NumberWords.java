/*
 * Spells whole numbers as English words and ordinals. toWords pads the number to twelve digits,
 * splits it into four three-digit groups, spells each group with hundredsToWords and appends
 * billion, million or thousand, then tidies the spaces. toOrdinalWords turns the last word of that
 * result into its ordinal form, and toOrdinalSuffix builds numeric forms such as 21st.
 */
package com.renririx.ooxml.wml;

import java.text.DecimalFormat;

public class NumberWords {
	/**
	 * Entries carry a leading space so that hundredsToWords can join them directly; index 0 is
	 * empty.
	 */
	private static final String tensWords[] = { "", " ten", " twenty",
			" thirty", " forty", " fifty", " sixty", " seventy", " eighty",
			" ninety" };
	private static final String tensOrdinals[] = { "", "tenth", "twentieth",
			"thirtieth", "fortieth", "fiftieth", "sixtieth", "seventieth",
			"eightieth", "ninetieth" };
	private static final String unitWords[] = { "", " one", " two", " three",
			" four", " five", " six", " seven", " eight", " nine", " ten",
			" eleven", " twelve", " thirteen", " fourteen", " fifteen",
			" sixteen", " seventeen", " eighteen", " nineteen" };
	private static final String unitOrdinals[] = { "", "first", "second",
			"third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth",
			"tenth", "eleventh", "twelfth", "thirteenth", "fourteenth",
			"fifteenth", "sixteenth", "seventeenth", "eighteenth",
			"nineteenth" };

	/**
	 * Expects 0 to 999. Example 342: 42 is not below 20, so the units give two and the tens give
	 * forty, and the hundreds digit 3 adds three hundred, for three hundred forty two with a
	 * leading space. 115 takes the teen branch and gives one hundred fifteen.
	 */
	private static String hundredsToWords(int n) {
		int hundreds;
		String hundredsWord = "";
		if (n % 100 < 20) {
			hundredsWord += unitWords[n % 100];
			n /= 100;
		} else {
			hundredsWord += unitWords[n % 10];
			n /= 10;
			hundredsWord = tensWords[n % 10] + hundredsWord;
			n /= 10;
		}
		hundreds = n;
		if (hundreds == 0) {
			return (hundredsWord);
		} else {
			hundredsWord = unitWords[hundreds] + " hundred" + hundredsWord;
			return (hundredsWord);
		}
	}

	public static String toWords(final int n) {
		if (n == 0) {
			return "zero";
		}
		final String anInteger = Integer.toString(n);
		// Twelve zero digits pad the value. Example: 1234567 becomes 000001234567, which gives
		// billions 0, millions 1, thousands 234 and units 567.
		final DecimalFormat decimalFormat = new DecimalFormat("000000000000");
		final String marker = decimalFormat.format(n);
		final int billions = Integer.parseInt(marker.substring(0, 3));
		final int millions = Integer.parseInt(marker.substring(3, 6));
		final int thousands = Integer.parseInt(marker.substring(6, 9));
		final int units = Integer.parseInt(marker.substring(9, 12));
		String billionsWord = "";
		switch (billions) {
		case 0:
			billionsWord = "";
			break;
		case 1:
			billionsWord = hundredsToWords(billions) + " billion ";
			break;
		default:
			billionsWord = hundredsToWords(billions) + " billion ";
		}
		String millionsWord = "";
		switch (millions) {
		case 0:
			millionsWord = "";
			break;
		case 1:
			millionsWord = hundredsToWords(millions) + " million ";
			break;
		default:
			millionsWord = hundredsToWords(millions) + " million ";
		}
		String thousandsWord = "";
		switch (thousands) {
		case 0:
			thousandsWord = "";
			break;
		case 1:
			// One thousand is written without hundredsToWords, so it has no leading space.
			thousandsWord = "one thousand ";
			break;
		default:
			thousandsWord = hundredsToWords(thousands) + " thousand ";
		}
		String unitWord = "";
		unitWord = hundredsToWords(units);
		String word = billionsWord + millionsWord + thousandsWord + unitWord;
		// The groups join with doubled spaces, as in one million, two spaces, two hundred thirty
		// four thousand. The two replacements drop the leading space and shrink each run of spaces
		// between words to one.
		word = word.replaceAll("^\\s+", "");
		word = word.replaceAll("\\b\\s{2,}\\b", " ");
		return word;
	}

	public static String toOrdinalSuffix(final int n) {
		final int mod100 = n % 100;
		final int mod10 = n % 10;
		// A tens digit of 1 means th for 11 to 19. Example: 112 has 12 minus 2 equal to 10, so it
		// gives 112th, while 22 gives 22nd.
		if (mod100 - mod10 == 10) {
			return n + "th";
		}
		switch (mod10) {
		case 1:
			return n + "st";
		case 2:
			return n + "nd";
		case 3:
			return n + "rd";
		default:
			return n + "th";
		}
	}

	private static String ordinalizeLastWord(final String words) {
		final String[] wordParts = words.split(" ");
		final String lastWord = wordParts[wordParts.length - 1];
		boolean found = false;
		// Unit and teen words are checked before tens words, so ten becomes tenth through
		// unitOrdinals; any other last word, such as hundred or million, just gets th.
		found = containsWord(unitWords, lastWord);
		if (found) {
			wordParts[wordParts.length - 1] = unitOrdinals[indexOfWord(
					unitWords, lastWord)];
		} else {
			found = containsWord(tensWords, lastWord);
			if (found) {
				wordParts[wordParts.length - 1] = tensOrdinals[indexOfWord(
						tensWords, lastWord)];
			} else {
				wordParts[wordParts.length - 1] += "th";
			}
		}
		return joinWords(wordParts);
	}

	/**
	 * Example: 42 gives forty two, whose last word two becomes second; joinWords then follows
	 * every word, the last one included, with one space.
	 */
	public static String toOrdinalWords(final int n) {
		final String words = toWords(n);
		return ordinalizeLastWord(words);
	}

	private static boolean containsWord(final String[] wordList,
			final String word) {
		boolean contains = false;
		for (int k = 0; k < wordList.length; k++) {
			// The trimmed word, with a space in front, is used as a regular expression against
			// each entry, which matches the entries' leading-space form.
			if (wordList[k].matches(" " + word.trim())) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	private static int indexOfWord(final String[] wordList, final String word) {
		int i = -1;
		for (int k = 0; k < wordList.length; k++) {
			if (wordList[k].matches(" " + word.trim())) {
				i = k;
				break;
			}
		}
		return i;
	}

	private static String joinWords(final String wordList[]) {
		String sentence = "";
		for (int k = 0; k < wordList.length; k++) {
			sentence += wordList[k] + " ";
		}
		return sentence;
	}
}
