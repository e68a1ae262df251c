package app.util;

import java.net.MalformedURLException;
import java.net.URL;

import ji.logging.jiLogger;
import app.net.UrlEncoder;
import valritor.util.StartupUtil;

/**
 * URL encoder and decoder routines.
 */
public class UrlCodec
{
	/** Hex digits used by toHex. */
	private static final char[] HEX_DIGITS =
	{
		'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
	};

	private static String markChars = "-_.!~*'()\"";

	public static String toHex(int n)
	{
		String sRet = "";
		// Only the low 8 bits are used: 255 gives "FF" and 0x1A3 gives "A3".
		sRet = sRet + HEX_DIGITS[(n >> 4) & 0x0F];
		sRet = sRet + HEX_DIGITS[n & 0x0F];
		return sRet;
	}

	public static String resolveHttpUrl(java.net.URL baseUrl, String urlSpec, boolean isHttp)
	{
		java.net.URL url = null;

		if (urlSpec != null)
		{
			try
			{
				// An absolute spec is parsed alone. A relative one is resolved against baseUrl. If
				// both fail, the result is null.
				url = new java.net.URL(urlSpec);
			}
			catch (java.net.MalformedURLException e)
			{
				if (baseUrl != null)
				{
					try
					{
						url = new java.net.URL(baseUrl, urlSpec);
					}
					catch (java.net.MalformedURLException f) {}
				}
			}
		}

		String resolved = null;

		if (url != null)
		{
			if (isHttp)
			{
				String protocol = url.getProtocol();
				// Keeps only protocols beginning with "http", in any case, such as http and https.
				if (!StartupUtil.isEmpty(protocol) && protocol.toLowerCase().startsWith("http"))
				{
					resolved = url.toExternalForm();
				}
			}
			else
			{
				resolved = url.toExternalForm();
			}
		}

		return resolved;
	}

	public static String resolveUrl(java.net.URL baseUrl, String url)
	{
		return resolveHttpUrl(baseUrl, url, true);
	}

	/**
	 * Decodes a URL-encoded string: '+' becomes a space and %XX
	 * sequences become the encoded byte.
	 */
	public static final String urlDecode(String url)
	{
		// '+' is replaced before the %XX pass, so "%2B" still decodes to '+'.
		url = StartupUtil.replaceAll(url, "+", " ");

		int i = url.indexOf("%");
		if (i < 0)
		{
			return url;
		}

		String newUrl = "";

		if (i > 0)
		{
			newUrl = url.substring(0, i);
		}

		java.io.ByteArrayOutputStream rawBuff = new java.io.ByteArrayOutputStream();
		while (i >= 0)
		{
			// Searching from i+3 skips the two hex digits of the current escape.
			int e = url.indexOf("%", i+3);
			if (e < 0)
			{
				e = url.length();
			}

			String bitStr = url.substring(i+1, i+3);
			// A '%' not followed by two hex digits throws NumberFormatException or
			// StringIndexOutOfBoundsException.
			int bits = Integer.valueOf(bitStr, 16).intValue();
			rawBuff.write(bits);
			// Each %XX becomes one byte; a run of them is turned into text with the platform default charset.
			if (e > i+3 || e >= url.length())
			{
				newUrl += new String(rawBuff.toByteArray()) + url.substring(i+3, e);
				rawBuff.reset();
			}

			i = url.indexOf("%", e);
		}

		return newUrl;
	}


	/**
	 * Encodes reserved characters in a URL.<br>
	 * <br>
	 * Letters, digits and the characters '.', '*', '-' and '_' are kept,
	 * a space becomes '+', and every other character is encoded as
	 * %XX, where XX are hexadecimal characters.
	 */
	// URL encode a string.
	public static String urlEncode(String arg)
	{
		StringBuffer urlData = new StringBuffer();
		char c;
		String sss;

		// Encode each character from argument until position in buffer.
		for (int i=0; i < arg.length(); i++)
		{
			if (StartupUtil.isLetter(c = arg.charAt(i))
					|| StartupUtil.isDigit(c)
					|| c == '.' || c == '*' || c == '-' || c == '_')
			{
				urlData.append(c);
			}
			else if (c == ' ')
			{
				urlData.append('+');
			}
			else
			{
				urlData.append("%");

				// '/' gives "2F". '\n' gives "A", which is padded to "0A".
				sss = Integer.toHexString(c).toUpperCase();

				// Guard against a single character value of less than "F".
				if (sss.length() < 2)
				{ sss = "0"+sss; }

				// This is a wide character (over #255).
				else if (sss.length() > 2)
				{
					byte[] bytes = new String(new char[] {c}).getBytes();
					sss = "";
					for (int b = 0; b < bytes.length; b++)
					{
						char ch = Character.forDigit((bytes[b] >> 4) & 0xF, 16);
						if (Character.isLetter(ch))
						{
							ch = Character.toUpperCase(ch);
						}
						char cl = Character.forDigit((bytes[b] >> 0) & 0xF, 16);
						if (Character.isLetter(cl))
						{
							cl = Character.toUpperCase(cl);
						}
						sss += (b > 0 ? "%" : "") + ch + cl;
					}
				}

				// Append encoded output to URL data.
				urlData.append(sss);
			} // else
		} // for

		// Return encoded URL data.
		return urlData.toString();
	} // urlEncode


	public static URL createUrl(String label, String specUrl,
		URL baseUrl, jiLogger dbg, jiLogger err)
	{
		URL url = null;
		try
		{
			if (baseUrl != null)
				url = new URL(baseUrl, specUrl);
			else
				url = new URL(specUrl);

			try
			{
				// If encoding fails, the unencoded URL is kept.
				String newUrl = UrlEncoder.encode(url.toExternalForm(), "UTF8", true, false);
				url = new URL(newUrl);
			}
			catch (Exception e)	{  /* just go with the non-encoded url */ }

			if (dbg != null)
			{
				String buf = "<None>";
				if (baseUrl != null)
					buf = baseUrl.toExternalForm();
				dbg.log("> NET: " + label + "=" + specUrl + ", baseUrl=" + buf + ", URL= " + url.toExternalForm());
			}
		}
		catch (MalformedURLException e)
		{
			if (err != null)
				err.log("Unable to parse url for " + label + ": " + specUrl +
					(baseUrl == null ? "" : " with baseUrl " + baseUrl));
			// Returns null for a malformed URL. The failure is logged only when err is non-null.
			return null;
		}
		return url;
	}
}
