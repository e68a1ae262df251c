package app.util;

import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

public class LocaleList {
	ArrayList locales;

	/**
	 * A null string yields a single English entry, while an empty string, or one starting with
	 * ';', yields an empty list.
	 */
	public LocaleList(String requested)
	{
		// Build a list of Locale objects consisting of language and country code.
		// Parse out invalid portions and non-ISO 2 digit country codes.
		// Default to English if no string is given.
		//
		// Input in in the format:
		//
		// en-US, en-UK, en
		//
		// or with a quality passed in somewhere: (ignore)
		//
		// en-US, en-UK, en;q=0.5
		//

		Locale locale = null;
		String countryCode = null;
		String languageCode = null;

		locales = new ArrayList();

		if (requested != null) {
			// Only the text before the first ';' is parsed, so entries after a quality are
			// dropped: "en-US, fr;q=0.5, de" parses as "en-US, fr".
			int index = requested.indexOf(';');
			String target;

			if (index != -1) {
				target = requested.substring(0, index);
			} else {
				target = requested;
			}

			StringTokenizer tokenizer = new StringTokenizer(target, ",");
			while (tokenizer.hasMoreTokens()) {
				locale = null;
				countryCode = null;

				target = tokenizer.nextToken();
				index = target.indexOf('-');
				if (index == -1) { // has only language?
					languageCode = target;
				} else {
					// The post-increment steps past the '-', so "en-" gives no country code.
					languageCode = target.substring(0, index++);
					if (index < target.length()) {
						countryCode = target.substring(index);
						// "en-USA" becomes language "en" and country "US".
						if (countryCode.length() > 2) // more than ISO 2 country
							countryCode = countryCode.substring(0, 2); // take first 2 characters
					}
				}

				if (countryCode != null)
					locale = createLocale(languageCode, countryCode);
				if (locale == null)
					locale = createLocale(languageCode, null);

				if (locale != null)
					locales.add(locale);
			}

		} else {
			// default to English
			locale = createLocale("en", null);
			locales.add(locale);
		}
	}

	/**
	 * Null when the list is empty.
	 */
	public Locale getPrimaryLocale()
	{
		Locale locale = null;

		if (!locales.isEmpty()) {
			locale = (Locale) locales.get(0);
		}

		return(locale);
	}

	private Locale createLocale(String languageCode, String countryCode) {
		Locale locale = null;

		if (languageCode == null && countryCode == null) {
			locale = Locale.ENGLISH;
		} else {
			if (countryCode == null) {
				locale = new Locale(languageCode);
			} else {
				locale = new Locale(languageCode, countryCode);
			}
		}

		// if problem creating the locale, catch an exception below
		// and set the default English.
		try {
			// These throw MissingResourceException when a code has no three-letter form, and that
			// locale is then replaced by English rather than dropped.
			locale.getISO3Language();
			locale.getISO3Country();
		} catch (MissingResourceException e) {
			locale = Locale.ENGLISH;
		}

		return(locale);
	}

} // end of LocaleList class
