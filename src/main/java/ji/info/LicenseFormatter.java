/*
 * Renders a license holder's details as text for display. Every line passes through wrapLine,
 * which adds linePrefix and lineSuffix. Sections are split by appending closeTag then openTag, so
 * the output is a run of openTag…closeTag blocks. Text comes from numbered MessageResources ids
 * and from a module-key-to-LocalizedMessage map built per instance. formatLicense writes a header
 * block, a license-status block and a product and locale block. It then writes a final block
 * holding the result of formatModules.
 */
package ji.info;

import java.util.HashMap;

import app.io.LicenseHolder;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.LocalizedMessage;
import app.util.Message;

/**
 * <code>LicenseFormatter</code> renders license details as wrapped text lines.
 */
public class LicenseFormatter {
	private String       locale;
	private String       linePrefix;
	private String       lineSuffix;
	private String       openTag;
	private String       closeTag;
	private String       newline;
	/**
	 * Filled only in the constructor, and its keys are the LicenseInfo constants. None of these
	 * keys ends in '_', so findModule(key + "_") in formatModules finds nothing.
	 */
	private HashMap      modules;

	/**
	 * The module message table is built once per instance from the given locale. The three
	 * office-format entries share message 1723 and differ only in the argument string passed to
	 * it.
	 */
	public LicenseFormatter(final String locale, final String linePrefix, final String lineSuffix, final String openTag, final String closeTag, final String newline) {
		this.locale     = locale;
		this.linePrefix = linePrefix;
		this.lineSuffix = lineSuffix;
		this.openTag    = openTag;
		this.closeTag   = closeTag;
		this.newline    = newline;

		modules = new HashMap();
		modules.put(LicenseInfo.ANNOTATE,          new	LocalizedMessage(locale, 959));
		modules.put(LicenseInfo.HTMLVIEW,          new	LocalizedMessage(locale, 1858));
		modules.put(LicenseInfo.HTMLTOUCH,         new	LocalizedMessage(locale, 1859));
		modules.put(LicenseInfo.PRINT_ACCELERATOR, new	LocalizedMessage(locale, 958));
		modules.put(LicenseInfo.PDF,               new	LocalizedMessage(locale, 746));
		modules.put(LicenseInfo.COLD_PARSE,        new	LocalizedMessage(locale, 933));
		modules.put(LicenseInfo.LZW,               new	LocalizedMessage(locale, 960));
		modules.put(LicenseInfo.V3_PNG,            new LocalizedMessage(locale, 748));
		modules.put(LicenseInfo.OUTLOOK_POINT,     new	LocalizedMessage(locale, 1358));
		modules.put(LicenseInfo.OX_EXCEL,          new	LocalizedMessage(locale, 1723, new String[] {"Microsoft Excel"}));
		modules.put(LicenseInfo.OX_PPOINT,         new	LocalizedMessage(locale, 1723, new String[] {"Microsoft PowerPoint"}));
		modules.put(LicenseInfo.OX_WORD,           new	LocalizedMessage(locale, 1723, new String[] {"Microsoft Word"}));
		modules.put(LicenseInfo.STELLENT_SUPPORT,  new	LocalizedMessage(locale, 1160));
		modules.put(LicenseInfo.RESET_MODULE,      new	LocalizedMessage(locale, 1161));
		modules.put(LicenseInfo.STREAMER_SITE,     new	LocalizedMessage(locale, 1368));
		modules.put(LicenseInfo.PRO,               new	LocalizedMessage(locale, 749));
	}

	/**
	 * Retrieve a formatted version of the supplied license
	 *
	 * @param title    the protection title
	 * @param subtitle the protection subtitle
	 * @param dateLine the date used for this licenseholder
	 * @param license  the license holder to pick from
	 * @param footer   the second footer line
	 * @return the formatted license
	 */
	public String formatLicense(
		final String title,
		final String subtitle,
		final String dateLine,
		final LicenseHolder license,
		final String footer) {
		StringBuffer buffer = new StringBuffer();

		StringBuffer branding = new StringBuffer();
		// The buffer opens with openTag. Every later closeTag is followed right away by openTag,
		// except the last one, so the tags stay balanced.
		buffer.append(openTag);
		branding.append(title).append(" - ");
		// For a licensed holder, message 81 follows the title. Otherwise the vendor does. For
		// example, title "T" with vendor "V" yields linePrefix + "T - V" + lineSuffix.
		if (license.isLicensed()) {
			branding.append(MessageResources.getMessage(81, locale));
		} else {
			branding.append(license.getVendor ());
		}
		buffer.append(wrapLine(branding.toString()));
		buffer.append(wrapLine(subtitle));
		buffer.append(wrapLine(license.getVersion ()));
		buffer.append(wrapLine(dateLine));

		final String productName = license.getProductName();

		if (license.isLicensed()) {
			buffer.append(wrapLine(MessageResources.getMessage(78, locale)));
			// The licensed branch skips a blank product name. The unlicensed branch below only
			// skips null, so an empty name there still yields a label-only line.
			if (!AppUtil.isBlank(productName)) {
				buffer.append(wrapLine(MessageResources.getMessage(45, locale) + productName));
			}
		 	// For licensed holders the status block ends here, and a second block holds the fixed
		 	// notice messages 82 to 90.
		 	buffer.append(closeTag).append(openTag);

			buffer.append(wrapLine(MessageResources.getMessage(82, locale)));
			buffer.append(wrapLine(MessageResources.getMessage(83, locale)));
			buffer.append(wrapLine(MessageResources.getMessage(84, locale)));
			buffer.append(wrapLine(MessageResources.getMessage(85, locale)));
			buffer.append(wrapLine(MessageResources.getMessage(86, locale)));
			buffer.append(wrapLine(MessageResources.getMessage(87, locale)));
			buffer.append(wrapLine(MessageResources.getMessage(88, locale)));
			final StringBuffer noteBuffer = new StringBuffer();
			noteBuffer.append(MessageResources.getMessage(89, locale));
		  noteBuffer.append(MessageResources.getLocaleNote(locale, false));
		  buffer.append(wrapLine(noteBuffer.toString()));
			buffer.append(wrapLine(MessageResources.getMessage(90, locale)));
		} else {
			if (productName != null) {
				buffer.append(wrapLine(MessageResources.getMessage(45, locale) + productName));
			}
			final StringBuffer ownerBuffer = new StringBuffer();
			ownerBuffer.append(MessageResources.getMessage(61, locale));
			ownerBuffer.append(license.getOwner());
			ownerBuffer.append(", ");
			ownerBuffer.append(license.getDescription());
			buffer.append(wrapLine(ownerBuffer.toString()));
		}
	 	// Closes the status block in both branches and opens the product and locale block.
	 	buffer.append(closeTag).append(openTag);

		// add the product title
		if (!AppUtil.isBlank(MessageResources.getProductTitle())) {
			buffer.append(wrapLine(MessageResources.getMessage(680, locale) + " - " + MessageResources.getProductTitle()));
			if (!AppUtil.isBlank(MessageResources.getSubtitle())) {
				buffer.append(wrapLine(MessageResources.getSubtitle()));
			}
			if (!AppUtil.isBlank(MessageResources.getFooter())) {
				buffer.append(wrapLine(MessageResources.getFooter()));
			}
		}
		buffer.append(wrapLine(MessageResources.getMessage(957, locale) + MessageResources.getLocaleInfo(locale, false)));
		buffer.append(wrapLine(MessageResources.getLocaleNote  (locale, false)));

		// An expired holder gets a literal, unlocalized "(Support License)" line.
		if (license.isExpired()) {
			buffer.append(wrapLine("(Support License)"));
		}

		buffer.append(wrapLine(footer));
	  buffer.append(closeTag).append(openTag);
	  // When formatModules returns "", this final block is just openTag followed by closeTag.
	  buffer.append(formatModules (locale, license));
	  buffer.append(closeTag);

		return buffer.toString();
	}

	/**
	 * Reformat the modules section of the license dump
	 *
	 * @param locale  the target locale
	 * @param license the license holder to pick the modules from
	 * @return the formatted modules, or an empty string if there are none
	 */
	public String formatModules(String locale, LicenseHolder license) {
		StringBuffer buffer = new StringBuffer();

		LicenseInfo[] allModules    = license.getLicenses     ();

		LicenseInfo    current      = null;

		// Null entries are skipped, and only enabled modules can add a line. Installed modules are
		// looked up by key. Modules that are not installed are looked up by key + "_", and only
		// for licensed holders. A module with no message, or no resolved text, adds nothing.
		for (int i = 0; i < allModules.length; i++) {
			current = allModules[i];
			if (current != null) {
				final String key = current.getKey();
				current.getEnd();
				String text = null;

				if (current.isEnabled()) {
					Message language = null;
					if (current.isInstalled()) {
						language = findModule(key);
					} else {
						// modules that are not installed use the message set keyed with a trailing '_'
						if (license.isLicensed()) language = findModule(key + "_");
					}
					if (language != null) {
						text = language.getMessageWithParentId(locale);
					}

					if (text != null) {
						buffer.append(wrapLine(text));
					}
				}
			}
		}

		int found = -1;
		// Message text may hold the two characters backslash and n. Each such pair is replaced
		// with the configured newline. The search restarts from the start after every replacement,
		// and it runs after wrapping, so the split parts get no prefix or suffix of their own.
		while ((found = buffer.indexOf("\\n")) != -1) {
			buffer.replace(found, found + "\\n".length(), newline);
		}

		String result = "";
		// The header line, message 54, is added only when at least one module line was written.
		// Otherwise the result is the empty string.
		if (buffer.length() != 0) {
			StringBuffer held = new StringBuffer();
			held.append(wrapLine(MessageResources.getMessage(54, locale)));
			held.append(buffer.toString());
			result = held.toString();
		}

		return result;
	}

	/**
	 * With prefix "<li>" and suffix "</li>", the value "A" becomes "<li>A</li>". A null value is
	 * appended by StringBuffer as the text "null".
	 */
	private String wrapLine(String value) {
		return new StringBuffer().append(linePrefix).append(value).append(lineSuffix).toString();
	}

	/**
	 * Returns null for any key not put in the constructor.
	 */
	private Message findModule(String key) {
		return (Message) modules.get(key);
	}
}
