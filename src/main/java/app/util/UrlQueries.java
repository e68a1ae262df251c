/*
 * Reads and edits the query part of URL strings by plain string search, without decoding; only
 * encodeQueryValues encodes, through UrlCodec.urlEncode. Most methods work on the result of
 * UrlFragments.stripFragment. indexOfParam locates key= for removeQueryParam, hasQueryParam and
 * the precheck of removeAllQueryParams; getQueryParam builds on parseQuery, and setQueryParam
 * chains removeQueryParam into addQueryParam.
 */
package app.util;

import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import valritor.util.StartupUtil;

/**
 * Assists with URL querying.
 */
public class UrlQueries
{
	/**
	 * Removes a query parameter from a URL.
	 */
	public static String removeQueryParam(String url, String key)
	{
		if (url == null || key == null)
			return url;

		String str = UrlFragments.stripFragment(url);

		int nQPos = str.indexOf('?');
		int nKPos = indexOfParam(str, key, nQPos);
		// indexOfParam returns -1 when absent, so this single test covers a missing query and a
		// missing key; the original string, fragment included, is returned.
		if (nQPos == -1 || nKPos <= nQPos)
			return url;

		String sRet = str.substring(0, nKPos);
		// Only the first match is removed: in a?x=1&y=2, removing x gives a?y=2, and removing y
		// leaves a?x=1&, whose trailing & is trimmed below.
		int eq = str.indexOf('&', nKPos + 1);
		if (eq == -1)
			eq = str.length();
		else
			eq++;
		if (eq != -1)
			sRet = sRet + str.substring(eq);

		if (sRet.endsWith("?") || sRet.endsWith("&"))
			sRet = sRet.substring(0, sRet.length() - 1);

		return sRet;
	}


	/**
	 * Removes ALL query parameters with the given key name from the URL.
	 */
	public static String removeAllQueryParams(String url, String key)
	{
		if (url == null || key == null)
			return url;

		String str = UrlFragments.stripFragment(url);

		int nQPos = str.indexOf('?');
		int nKPos = indexOfParam(str, key, nQPos);
		if (nQPos == -1 || nKPos <= nQPos)
			return url;

		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(str, "?&", true);

		String sPart = null;
		String sPrev = null;
		while (st.hasMoreTokens())
		{
			sPart = st.nextToken();
			// The delimiter after a match is consumed into sPrev, so adjacent matches also go:
			// p?k=1&k=2&m=3 yields p?m=3.
			if (("?".equals(sPrev) || "&".equals(sPrev)) && (sPart.equals(key) || sPart.startsWith(key + "=")))
			{
				// Also consume the next token and toss the value.
				if (st.hasMoreTokens())
					sPrev = st.nextToken();
			}
			else
			{
				sb.append(sPart);
				sPrev = sPart;
			}
		}

		return sb.toString();
	}

	public static String setQueryParam(String url, String key, String value)
	{
		// Removes only the first key= entry; when addQueryParam rejects an empty value the net
		// effect is just the removal.
		return addQueryParam(removeQueryParam(url, key), key, value);
	}

	public static String getQueryParam(String url, String key)
	{
		if (url == null || key == null)
			return null;

		Hashtable ht = parseQuery(url);
		if (ht.containsKey(key))
		{
			return (String)ht.get(key);
		}
		return null;
	}

	public static String getQueryParamOrEmpty(String url, String key)
	{
		String str = getQueryParam(url, key);
		if (str == null) str = "";
		return str;
	}

	public static String appendQuery(String url, String query)
	{
		if (url == null || StartupUtil.isEmpty(query))
			return url;

		url = UrlFragments.stripFragment(url);

		String urlRet = url;
		if (url.indexOf('?') > -1)
			urlRet += "&" + query;
		else
			urlRet += "?" + query;

		return urlRet;
	}

	public static Hashtable parseQuery(String str)
	{
		Hashtable hash = new Hashtable();
		if (str == null)
			return hash;

		String qstr = null;
		str = UrlFragments.stripFragment(str);

		int i = str.indexOf('?');
		if (i > -1 && str.length() > (i+1))
		{
			qstr = str.substring(i+1);
			StringTokenizer tok = new StringTokenizer(qstr, "&");
			while (tok.hasMoreElements())
			{
				String part = tok.nextToken();
				String key = "";
				String val = "";
				// Splits at the first =, so k=a=b gives key k and value a=b; a part without = maps
				// to an empty value, and StringTokenizer skips empty parts such as the gap in
				// a&&b.
				i = part.indexOf('=');
				if (i == -1)
				{
					key = part;
				}
				else
				{
					key = part.substring(0, i);
					val = part.substring(i+1);
				}

				// Repeated keys collect their values separated by commas.
				if (hash.containsKey(key))
				{
					String val2 = (String)hash.get(key);
					val = val2 + "," + val;
				}
				hash.put(key, val);
			}
		}
		return hash;
	}

	public static String addQueryParam(String url, String key, String value)
	{
		if (url == null || StartupUtil.isEmpty(key) || StartupUtil.isEmpty(value))
			return url;

		url = UrlFragments.stripFragment(url);

		String urlRet = url;
		if (url.indexOf('?') > -1)
			urlRet += "&" + key + "=" + value;
		else
			urlRet += "?" + key + "=" + value;

		return urlRet;
	}

	public static boolean hasQueryParam(URL url, String key)
	{
		if (url == null || key == null)
			return false;

		String str = UrlFragments.stripFragment(url.toExternalForm());

		int nQPos = str.indexOf('?');
		int nKPos = indexOfParam(str, key, nQPos);
		return nQPos != -1 && nKPos > nQPos;
	}

	private static int indexOfParam(String str, String key, int nQPos)
	{
		// A hit counts only after ? or &: in ?ak=1&k=2 the search for k= skips index 2 and returns
		// 6.
		int nKPos = str.indexOf(key + "=", nQPos + 1);
		while (nKPos > 0 && str.charAt(nKPos - 1) != '?' && str.charAt(nKPos - 1) != '&')
			nKPos = str.indexOf(key + "=", nKPos + 1);
		return nKPos;
	}

	public static String stripQuery(String str)
	{
		if (str == null)
			return null;

		String stripped = UrlFragments.stripFragment(str);

		// Without a ? the original string, fragment included, is returned.
		int i = stripped.indexOf('?');
		if (i > -1)
			str = stripped.substring(0, i);
		return str;
	}

	public static String encodeQueryValues(String str)
		throws Exception
	{
		String ret = str;
		if (str == null)
			return ret;

		str = UrlFragments.stripFragment(str);

		int nQPos = str.indexOf('?');
		if (nQPos != -1)
		{
			StringBuffer sb = new StringBuffer(str.substring(0, nQPos));

			if (nQPos < str.length())
			{
				StringTokenizer st = new StringTokenizer(str.substring(nQPos), "&", true);

				String sPart = null;
				while (st.hasMoreTokens())
				{
					sPart = st.nextToken();

					if ("&".equals(sPart))
					{
						sb.append(sPart);
					}
					else
					{
						nQPos = sPart.indexOf('=');
						if (nQPos == -1)
						{
							sb.append(sPart);
						}
						else
						{
							// The text before and including the first = is kept and the rest
							// encoded, so /p?q=a b&r=x/y becomes /p?q=a+b&r=x%2Fy and an existing
							// %20 becomes %2520.
							sb.append(sPart.substring(0, nQPos + 1));
							if (nQPos + 1 < sPart.length()) 
								sb.append(UrlCodec.urlEncode(sPart.substring(nQPos + 1)));
						}
					}
				}
			}
			ret = sb.toString();
		}

		return ret;
	}


}
