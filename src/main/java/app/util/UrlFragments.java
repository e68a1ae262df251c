package app.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import valritor.util.StartupUtil;

public class UrlFragments {

	/**
	 * Returns the text before the first '#'. Null input stays null.
	 */
	public static final String stripFragment(String relativePath) {
		String result = relativePath;
	    if ( relativePath != null ) {
			int idx = relativePath.indexOf("#");
			if ( idx != -1 ){
				result = relativePath.substring(0, idx);
			}		
		}
		return result;
		
	}

	/**
	 * Splits the text after the first '#' on '&'. A token without '=' is stored as pageNumber, and
	 * keys are lower-cased. For example, "doc#3&Zoom=2" gives {pagenumber=3, zoom=2}. A repeated
	 * key keeps its last value.
	 */
	public static final Hashtable parseFragment(Object urlOrRelativePath) {
			
		Hashtable result = new Hashtable();
		if ( urlOrRelativePath != null ) {
			String token = urlOrRelativePath.toString();
			String key = null;
			String val = null;
			int idx = token.indexOf("#");
			// An empty fragment, as in "doc#", yields an empty table.
			if ( idx != -1 && token.length() > idx+1 ) {
				StringTokenizer st = new StringTokenizer( token.substring( idx + 1 ), "&" );
				int eqIdx = -1;
				String t;
				while( st.hasMoreTokens() ) {
					t = st.nextToken();
					eqIdx = t.indexOf('=');
					if ( eqIdx == -1 ) {
						key = "pageNumber";
						val = t;
					} else {
						key = t.substring(0,eqIdx); 
						if ( t.length() > eqIdx+1 ) {
							val = t.substring(eqIdx+1);
						} else {
							val = "";
						}
					}
					result.put(key.toLowerCase(), val );
				}
			}
		}
		return result;
	}

	/**
	 * Returns a three element array with the URL text (without fragment) in the first
	 * location, the remaining fragment parameters in the second location (all but 
	 * the named parameter) and the value of the named parameter, if found, in the 
	 * third location.
	 * @param url
	 * @param param
	 * @return
	 */
	public static final String[] extractParam(String url, String param ) {
		// url must be non-null. Keys come back lower-cased from parseFragment, so param must be
		// lower-case to match. The remaining parameters follow Hashtable order, not their original
		// order.
		String[] result = new String[] { url, null, null };
		int idx = url.indexOf('#');
		if ( idx != -1 ) {
			result[0] = url.substring( 0, idx );
			if ( url.length() > idx + 1 ) {
				Hashtable ub = parseFragment((Object)url);
				if ( ub.isEmpty())  {
				} else {
					StringBuffer sb = new StringBuffer();
					if ( ub.containsKey(param) ) {
					   int idx2 = 0;
					   Enumeration keys = ub.keys();
					   Object k;
					   Object v;
					   while ( keys.hasMoreElements()) {
						 k = keys.nextElement(); 
					  	 v = ub.get(k);
						 if ( param.equals(k) ) {
							result[2] = (String)v;
						 } else {
							 if ( idx2 > 0 ) sb.append("&");
							 sb.append(k).append("=").append( v );
							 idx2++;
						 }
					   }
					   if ( idx2 != 0 ) {
						  result[1] = sb.toString();
					   }
					} else {
						// When param is absent, the whole fragment, including its '#', is kept.
						result[1] = url.substring( idx );
					}
				}
			}
		}
		return result;
	}

	/**
	 * If url contains a fragment parameter with the specified name, returns
	 * a copy of the URL containing only the relevant parameter in the fragment
	 * section. 
	 * @param name
	 * @return
	 */
	public static final String findFragmentParam( String urlOrRelativePath, String name ){
		// Returns the URL without its fragment, plus only the named token. For example,
		// "a#x=1&y=2" with "y" gives "a#y=2". Names are matched case-sensitively. Input without
		// '#' is returned unchanged.
		String fragmentPart = urlOrRelativePath;
		if ( ! StartupUtil.isEmpty(urlOrRelativePath) ) {
			int hashLoc = urlOrRelativePath.indexOf('#');
			int equalsLoc;
			if ( hashLoc  > - 1 ) {  // fragment present
				fragmentPart = urlOrRelativePath.substring(0,hashLoc);
				if ( ! StartupUtil.isEmpty(name) ) {
					urlOrRelativePath = urlOrRelativePath.substring(hashLoc+1);
					StringTokenizer st = new StringTokenizer(urlOrRelativePath,"&");
					String token = null;
					String val = null;
					while( st.hasMoreTokens() ) {
						token = st.nextToken();
						equalsLoc = token.indexOf("=");
						if ( equalsLoc > -1 ) {
							String tokenName = token.substring(0,equalsLoc);					
							val = token.substring(equalsLoc+1);
							if ( tokenName.equals(name)) {
								return fragmentPart + "#" + token;
							}
						}
					}
				}
			}
		}
		return fragmentPart;
	}
	
	/**
	 * Returns the supplied url/relativePath with the specified parameter removed. If
	 * there is no parameter, just returns the url/relativePath. 
	 * @param url
	 * @param username
	 * @return
	 */
	public static final String removeParam(String url, String username) {
		String result = url;
		// A cheap substring test on the whole URL comes before any parsing.
		if ( url != null && url.indexOf( username ) != -1 ) {
			String[] urls = extractParam( url, username );
			result = urls[0];
			if ( urls[1] != null ) {
				result += urls[2] != null ? "#" + urls[1] : urls[1];
			} 
		}
		return result;
	}

	/**
	 * Sets the named parameter in the fragment of the url. If the parameter
	 * is not present, it is appended with an empty value. Otherwise it is moved
	 * to the end of the fragment, and the suffix is appended to a non empty value.
	 * @param url
	 * @param username
	 * @param password
	 * @return
	 */
	public static final String setParam(String url, String username, String password) {
		String urlb = url;
		    String end = url;
			// url must be non-null. For example, "a" with username "p" becomes "a#p=".
			int idx = url.indexOf('#');
			if ( idx == -1 ) {
				url = end + "#" + username + "=" ;
			} else {
				// This is a substring search from the '#', not a match on whole keys.
				if ( url.indexOf(username, idx) == -1 ) {
					url = end + "&" + username + "=";
				} else  {
					String[] urls = extractParam( url, username );
					if ( urls[2] == null ) {
						url = end + "&" + username + "=";
					} else {
					url = urls[0];
					url += "#";
					if ( urls[1] != null ) {
						url += urls[1] + "&";
					}
					if ( urls[2] != null ) {
						url += username + "=" + urls[2]; 
						if ( password != null && ! StartupUtil.isEmpty(urls[2]) ) {
							url += password;
						}					
					}
					}
				} 
			}
		return url;
	}

	public static final String getParamOrDefault(Object relativePath, String param, String dflt) {
		String result = getParam( relativePath, param );
		return result == null ? dflt : result;
	}
	
	public static final String getParam(Object relativePath, String param) {
		if ( relativePath == null ) return null;
		// A null param selects the bare fragment token stored as pageNumber.
		if ( param == null ) param = "pageNumber";
		Hashtable params = parseFragment(relativePath);
		// The key is lower-cased to match the keys stored by parseFragment.
		return (String)params.get(param.toLowerCase());
	}
	
	
	public static boolean hasParam( Object urlOrRelativePath, String paramName ) {
		boolean result = false;
		if ( urlOrRelativePath != null ) {
			String value = urlOrRelativePath.toString();
			int idx = value.indexOf('#');
			if ( idx != -1 ) {
				value = value.substring(idx);
				// Needs "name=" directly after '#' or '&', and is case-sensitive, unlike getParam.
				result = value.indexOf( "#" + paramName + "=") != -1 || 
				         value.indexOf( "&" + paramName + "=") != -1;
			}			
		}
		return result;
	}
}
