package app.util;

import app.awt.ItemList;
import app.document.DocumentFlags;
import ji.res.MessageResources;
import ji.secure.Permission;
import valritor.util.FlagUtil;
import valritor.util.ScriptStateListener;
import valritor.util.StartupUtil;
import java.awt.Color;
import java.awt.Image;
import java.awt.SystemColor;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** String functions. */
public abstract class TextUtils extends StartupUtil {
	public static boolean debugEnabled = false;
	protected static boolean defaultLocked     = false;
	protected static String  defaultLabel      = null;
	protected static boolean defaultFlag       = true;
	public static boolean strictMode           = false;
	protected static String  fallbackName      = null;
	public static ItemList noteStore        = null;
	private static int counterValue     = 0;
	private static int counterStep      = 0;
	private static Permission[] securityCodes = null;
	protected static int margin  = 75;
	protected static int maxWidth = 105;
	protected static boolean cachedImageSet     = false;
	protected static Image   cachedImage        = null;
	protected static boolean cachedFlag     = false;
	protected static Image   cachedIcon         = null;
	/** <P> Convert a string to uppercase, changing only the
	 * chars 'a' to 'z' from lowercase to uppercase. </P> */
	public static final String toUpper(String s) {
		StringBuffer b = new StringBuffer();
		if(s!=null) {
			for(int i=0; i<s.length(); i++) {
				char c = s.charAt(i);
				// Only 0x61..0x7A ('a'..'z') are shifted; other letters, including accented ones,
				// pass unchanged. Null gives "".
				if(c>0x60 && c<0x7B) c -= 0x20;
				b.append(c);
			}
		}
		return b.toString();
	}
	
	/** Parse String for Boolean. */
	public static final boolean parseBoolean(String s) {
		// Anything other than yes, true or 1 (trimmed, any case), including null, is false.
		if(s==null) return false;
		s = s.trim();
		return s.equalsIgnoreCase("yes")  || 
			   s.equalsIgnoreCase("true") ||
			   s.equalsIgnoreCase("1")
		;
	}
	
	/** Turn a language ID into a locale. */
	public static final Locale localeFromString(String locale) {
		Locale ret = Locale.getDefault();
		
		locale = MessageResources.normalizeLocale(locale);
		
		String lang    = locale;
		String country = "";
		if(locale.indexOf("_")!=-1) {
			country = locale.substring(locale.indexOf("_")+1);
			locale  = lang.substring(0,lang.indexOf("_"));
			lang    = locale;
		}
		if(!ret.getLanguage().equals(lang) ||
				!ret.getCountry().toLowerCase().equals(country)) {
			ret = new Locale(lang,country,"");
		}

		return ret;
	}
	
	/**
	 * Find an available locale that corresponds to a given locale ID.
	 * @param localeId Locale ID, given as lang_country.
	 * @param useDefault Whether to return the default locale if no matching
	 * locale is found.
	 * @return Locale for the given locale ID.
	 */
	public static final Locale findLocale(final String localeId,
	                                      final boolean  useDefault)
	{
		Locale found = null;
		if(!AppUtil.isBlank(localeId)) {
			String lang    = "";
			String country = "";
			// parse langauge part
			int sep = localeId.indexOf('_');
			if(sep==-1) {
				lang    = localeId;
				country = "";
			} else {
				lang    = localeId.substring(0,sep);
				if(localeId.length()>sep) {
					country = localeId.substring(sep+1);
				} else {
					country = "";
				}
			}
			// parse country part
			if(country.length()>0) {
				// Only the first country segment is kept, so "de_DE_X" searches for language "de"
				// and country "DE"; the comparison is case-sensitive.
				sep     = country.indexOf('_');
				if(sep==-1) country = country;
				else        country = country.substring(0,sep);
			}
			Locale[] locales = Locale.getAvailableLocales();
			for(int i=0; i<locales.length; i++) {
				String l = locales[i].getCountry();
				if(locales[i].getLanguage().equals(lang) &&
				   l.equals(country))
				{
					found = locales[i];
					break;
				}
			}
		}
		// Returns null when the id is blank or matches no available locale and useDefault is
		// false.
		if(found==null && useDefault) {
			found = Locale.getDefault();
		}
		return found;
	}

	/** Format date for locale. */
	public static final String formatDateLocale(Date d, Locale loc) {
		return VersionInfo.formatDate(d, loc);
	}
	
	/** Copy an array of integers. */
	public static final int[] copyArray(int[] count) {
		int[] ret = null;
		// Null input gives null, not an empty array.
		if(count!=null) {
			ret = new int[count.length];
			for(int i=0; i<count.length; i++) {
				ret[i] = count[i];
			}
		}
		return ret;
	}
	/** Remove all spaces. */
	public static final String trimSpaces(String p) {
		String r = p;
		try {
			if(r!=null) {
				while(r.startsWith(" ")) r = r.substring(1);
				while(r.endsWith(" ")) r = r.substring(0,r.length()-1);
				if(r!=null) {
					char[] c = r.toCharArray();
					r = "";
					for(int i=0; i<c.length; i++)
						if(c[i] != ' ') r = r + c[i];
				}
			}
		} catch(Exception e) {} 
		return r;
	}
	/** @return Double value, or default value if parsing failed. */
	public static final double parseDoubleOr(String def, double dflt) {
		if(def==null) return dflt;
		if(def.equals("")) return dflt;
		// Spaces are removed and commas become dots, so "1 234,5" is read as "1234.5".
		def = replaceAll(trimSpaces(def),",",".").toUpperCase();
		// try to decode floating point format
		try {
			// Only a negative-exponent form takes this path: "1.5E-3" splits into mantissa "1.5"
			// and exponent "3", giving 1.5 * 10^-3 = 0.0015.
			if(def.indexOf("E-")>=0) {
				StringBuffer a = new StringBuffer();
				StringBuffer b = new StringBuffer();
				boolean neg    = false;
				char[] base    = def.toCharArray();
				boolean start  = false;
				for(int i=0; i<base.length; i++) {
					if(base[i]=='E') start = true;
					else if(start) {
						if(base[i]=='-') neg = true;
						else if(base[i]!='+') b.append(base[i]);
					} else a.append(base[i]);
				}
				int powe = 0;
				double val = 0.0;
				try {
					// commas were turned into dots above, so read the dot as decimal seperator
					DecimalFormat dec = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
					val  = dec.parse(a.toString()).doubleValue();
					powe = Integer.parseInt(b.toString());
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
				if(neg) val = val * Math.pow(10.0,-powe);
				else    val = val * Math.pow(10.0,powe);
				return val;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		String n  = "";
		char c[] = def.toCharArray();
		// Control characters and whitespace below 0x21 are dropped before isDecimal decides;
		// anything it rejects yields dflt.
		for(int i=0; i<def.length(); i++) {
			if(c[i]>0x20 || c[i]=='.')
				n = n + ""+c[i];
		}
		if(isDecimal(n)) return Double.valueOf(n).doubleValue();
		else return dflt;
	}
	/** @return Current date and time. */
	public static final Date now() { return VersionInfo.now(); }
	/** Parse a boolean value from a string. */
	public static final boolean parseBooleanOrDefault(String def, boolean dflt) {
		if(def==null) return dflt;
		if(def.equals("")) return dflt;
		def = normalizeValue(def);
		// Only "true" or "false" after normalizeValue are recognised; any other text returns dflt.
		if     (def.equals("true"))  return true;
		else if(def.equals("false")) return false;
		else return dflt;
	}
	/** Escape tags in a string. */
	public static final String stripMarkup(String p) { 
		return XmlEscaper.escapeXml(p);
	}
	/** Unescape tags in a string. */
	public static final String decodeCode(String s) { 
		return XmlEscaper.unescapeXml(s);
	}
	/** Check a digit string to be valid. */
	public static final boolean isValidNumber(String digits) {
		return DocumentFlags.getBoolOptionValue(digits,DocumentFlags.debugFlag);
	}
	/** Replace all occurrences of a substring in a string. */
	public static final String replaceAll(String s,String find,String sub) {
		return StartupUtil.replaceAll(s,find,sub);
	}
	/** Get the value of a counter for the named item. */
	public static final int getNoteCounter(String name) {
		ItemList l = getNoteStore();
		synchronized(l) {
			Integer i = (Integer)l.get(name);
			// A missing name reads as 1 without being stored.
			if(i==null) i = new Integer(1);
			return i.intValue();
		}
	}
	/** Set the value of a counter for the named item. */
	public static final void setNoteCounter(String name,int count) {
		ItemList l = getNoteStore();
		synchronized(l) {
			Integer i = (Integer)l.get(name);
			if(i==null) l.put(name,new Integer(count));
			else {
				l.remove(name);
				l.put(name,new Integer(count));
			}
		}
	}
	/** Get storage for note counters. */
	protected static final synchronized ItemList getNoteStore() {
		// Creation happens inside the synchronized method so only one store is built; callers then
		// lock on the store itself for each read and update.
		if(noteStore==null)
			noteStore = new ItemList("jiUtilNoteCounters");
		return noteStore;
	}
	/** Fetch a number for a counter for the named item. */
	public static final int incrementNoteCounter(String name) {
		ItemList l = getNoteStore();
		synchronized(l) {
			Integer i = (Integer)l.get(name);
			// A name that was never set counts 1, 2, 3...; getNoteCounter also reports 1 for it,
			// so the first increment and a prior read return the same value.
			if(i==null) {
				i = new Integer(1);
				l.put(name,i);
			} else {
				l.remove(name);
				i = new Integer(i.intValue()+1);
				l.put(name,i);
			}
			return i.intValue();
		}
	}
	/** @return Long value, or default value if parsing failed. */
	public static final long parseLongOr(String def, long dflt) {
		if(def==null) return dflt;
		if(def.equals("")) return dflt;
		String n = "";
		char c[] = def.toCharArray();
		// Characters up to 0x20 are dropped, so " 1 2 " is read as "12".
		for(int i=0; i<def.length(); i++) {
			if(c[i]>0x20 || c[i]=='-')
				n = n + ""+c[i];
		}
		if(isDecimal(n) && n.indexOf('.')<0) return Long.parseLong(n);
		else return dflt;
	}
	/** Check a string to be a valid digit string. */
	public static final boolean isValidDigits(int flag,String digits) {
		return isValidNumber(digits) &&
			(checkDigits(flag,digits) || DocumentFlags.getBoolOptionValue(digits,DocumentFlags.overrideFlag))
		;
	}
	/** Check a digit string to be a valid and contain a particular pattern. */
	public static final boolean checkDigits(int flag,String digits) {
		return FlagUtil.checkBit(isValidNumber(digits),flag);
	}
	/** Remove occurrances of "\n" and "\r" from the beginning and end of a string. */
	public static final String trimNewlines(String p) {
		String r = p;
		try {
			if(r!=null) {
				while(r.startsWith("\n") || r.startsWith("\r")) r = r.substring(1);
				while(r.startsWith("\r")) r = r.substring(1);
				while(r.endsWith("\r")) r = r.substring(0,r.length()-1);
				while(r.endsWith("\n") || r.endsWith("\r")) r = r.substring(0,r.length()-1);
			}
		} catch(Exception e) {} 
		return r;
	}
	/** Parse XML-decode. */
	public static final String unescapeXml(String p) {
		String a = p;
		a = replaceAll(a,"&lt;","<");
		a = replaceAll(a,"&gt;",">");  
		// &amp; is decoded after &lt; and &gt;, so "&amp;lt;" yields the text "&lt;" rather than
		// "<".
		a = replaceAll(a,"&amp;","&");
		a = replaceAll(a,"&quot;","\"");
		return a;
	}
	/** Move color away from grey. */
	public static final Color adjustContrast(Color col) {
		if(col==null) return null;
		int rgb = col.getRGB();
		int alp = (rgb >> 24) & 0xFF;
		int[] crgb = new int[3];
		crgb[0] = (rgb & 0xFF0000) >> 16; // R
		crgb[1] = (rgb & 0x00FF00) >> 8;  // G
		crgb[2] =  rgb & 0x0000FF;        // B
		int max = Math.max(Math.max(crgb[0],crgb[1]),crgb[2]);
		int min = Math.min(Math.min(crgb[0],crgb[1]),crgb[2]);
		// --- colored or bright grey? ---
		if(max!=min || min>=0x00C0) {
			// --- bright grey? ---
			if(max==min && min>0x00BF) {
				// A bright grey is darkened by 0x19 per channel, e.g. 0xC0 becomes 0xA7.
				crgb[0] = Math.max(0,crgb[0]-0x19);
				crgb[1] = Math.max(0,crgb[1]-0x19);
				crgb[2] = Math.max(0,crgb[2]-0x19);
			// --- less than mix? ---
			} else if(max-min<0x40) {
				// For a weak tint the spread is widened: (100,120,110) has max 120, min 100,
				// spread 20, so max becomes 152, min becomes 100-44=56, and the middle channel
				// stays, giving (56,152,110).
				int high = Math.min(255,max+(64/2));
				int low  = Math.max(0,min-(64-(max-min)));
				for(int i=0; i<3; i++) {
					if     (crgb[i]==max) crgb[i] = high;
					else if(crgb[i]==min) crgb[i] = low;
				}
			}
		}
		return new Color(alp<<24 | crgb[0]<<16 | crgb[1]<<8 | crgb[2], true);
	}
	/** Set security codes. */
	public static final void setSecurityCodes(Permission[] codes) {
		securityCodes = codes;
	}
	/** Get security codes. */
	public static final Permission[] getSecurityCodes() {
		return securityCodes;
	}
	/** Replace "<N>" tags by line breaks. */
	public static final String restoreLineBreaks(String s) {
		if(s!=null) return replaceAll(s,"<N>","\n");
		return null;
	}
	/**
	 * Rewrite an image resource URL by replacing the value
	 * of its 'id=' part by the given id value.
	 */
	public static final String rewriteImageId(String s,String id) {
		String base = id;
		String addr = "";
		// Any part of id from the first '<' on is held back and appended after the whole rewritten
		// URL.
		if(id.indexOf('<')>-1) {
			base = id.substring(0,id.indexOf('<'));
			addr = id.substring(id.indexOf('<'));   // <...>
		}
		String ret= null;
		// The search runs on a lowercase copy so "ID=" matches as well; no "id=" at all returns
		// null.
		String rc = s.toLowerCase();
		int ix = rc.indexOf("id=");
		if(ix>-1) {
			// The id value ends at the next '&', or at the end when it is the last part. Example:
			// "res?id=5&x=1" with id "7<a>" gives "image:res?id=7&x=1<a>".
			int m2 = s.indexOf("&",ix+3);
			ret = imagePrefix()+s.substring(0,ix+3)+base+(m2>-1?s.substring(m2):"")+addr;
		}
		return ret;
	}
	/** Get a string prefix that appears in image URLs. */
	public static final String imagePrefix() {
		 return "image:";
	}
	/** Describe color. */
	public static final String describeColor(Color c) {
		if(c==null) return "-";
		String s = c.toString();
		int r = c.getRGB();
		if(r==Color.black.getRGB()) return s+" (BLACK)";
		if(r==Color.blue.getRGB()) return s+" (BLUE)";
		if(r==Color.cyan.getRGB()) return s+" (CYAN)";
		if(r==Color.darkGray.getRGB()) return s+" (DARK GRAY)";
		if(r==Color.gray.getRGB()) return s+" (GRAY)";
		if(r==Color.green.getRGB()) return s+" (GREEN)";
		if(r==Color.lightGray.getRGB()) return s+" (LIGHT GRAY)";
		if(r==Color.magenta.getRGB()) return s+" (MAGENTA)";
		if(r==Color.orange.getRGB()) return s+"(ORANGE)";
		if(r==Color.pink.getRGB()) return s+"(PINK)";
		if(r==Color.red.getRGB()) return s+" (RED)";
		if(r==Color.white.getRGB()) return s+" (WHITE)";
		if(r==Color.yellow.getRGB()) return s+" (YELLOW)";
		return s;
	}
	/** Get fixed length. */
	public static final int getFixedLength() { return 15; }
	/** Format line breaks in the provided text to not exceed a given width. */
	public static final String wrapText(String p,int maximumWidth) { 
		try {    
			// conditions for non-processing
			if(p==null || maximumWidth<=0) return p;
			int c  = maximumWidth;
			int t  = 0;
			String r = "";
			int lx = 0;
			int lfx = 0;
			int lastBreak = 0;
			// move only if decision needed
			while(c<p.length()) {
				// handle \n
				t = -1;
				while((t=p.lastIndexOf("\n",c))>-1 && t!=lfx) {
					lfx = t;
					if(t>-1) {
						r = r+p.substring(lx,t+1);
						int d = 1+t-lx; lx+=d; c+=d;
					}
				}
				// last space or line break within the current line
				c = Math.max(p.lastIndexOf(" ",c),p.lastIndexOf("\n",c));
				// if none or same as the last break, find next sensible space at wrong width
				if(c==-1 || lastBreak==c) {
					int lsp = p.indexOf(" ",c+1);
					if(lsp==-1) lsp=c;
					  // or a line break, whichever is first
					int lns = p.indexOf("\n",c+1);
					if(lns==-1) lns=c;
					c = Math.min(lsp,lns);
				}
				// terminate if no more line breaks
				if(c<=lx) {
					r = r+p.substring(lx,p.length());
					break;
				}
				// add original text up to the line and carridge return
				r = r+p.substring(lx,c);
				r = r+"\n";
				lastBreak = c;
				// next chunk to cut
				lx = 1+c; c+=maximumWidth;
			}
			// cut (rest of) string when below given width
			if(c>lx) {
				if(c>p.length()) c = p.length();
				r = r+p.substring(lx,c);
			}
			return r;
		} catch(Exception e) {
			return p;
		}
	}
	/** Split a string according to an open/close delimeter sequence. */
	public static final String[] splitDelimited(String def,
	                                            String inputString,
	                                            String open,
	                                            String close)
	{ 
		String[] ret = null;
		// Null input returns null rather than an array.
		if(inputString!=null) {
			String invalid = inputString;
			String openTwice  = open+open; // escaped tokens
			String closeTwice = close+close;
			invalid = replaceAll(replaceAll(invalid,openTwice,open),closeTwice,close); 
			String match = def;
			ItemList valid = new ItemList("jiUtil10");
			// Element 0 is the text before the first open mark, the whole input when there is
			// none, or def when the input starts with it; e.g. "a[b][c]" with "[" and "]" gives
			// {"a","b","c"}.
			int n = invalid.indexOf(open);
			if(n<0) match = invalid;
			if(n>0) match = invalid.substring(0,n);
			while(n>=0) {
				int m = invalid.indexOf(close);
				if(m<0) break;
				// Open and close are cut as one character each.
				valid.add(invalid.substring(n+1,m));
				invalid = invalid.substring(m+1);
				n = invalid.indexOf(open);
			}
			ret = new String[valid.size()+1];
			ret[0] = match;
			for(int i=0; i<valid.size(); i++) {
				ret[1+i] = (String)valid.elementAt(i);
			}
		}
		return ret;
	}
	/** Format a date. */
	protected static final String formatDateTime(Date d,int formatFlag,String def) {
		String l = "";
		if(d!=null) {
			try {
				Locale loc = localeFromString(def);
				// "kk" is the 1-24 hour field, so midnight shows as 24.
				SimpleDateFormat f1 = new SimpleDateFormat("kk:mm:ss, z");
				DateFormat f2 = DateFormat.getDateInstance(formatFlag,loc); 
				l = f2.format(d)+", "+f1.format(d);
		    } catch(Exception f) { f.printStackTrace(); }
		}
		return l;
	}
	/** Format a date. */
	protected static final String formatDateOnly(Date d,int formatFlag,String def) {
		String l = "";
		if(d!=null) {
			try {
				Locale loc = localeFromString(def);
				l = DateFormat.getDateInstance(formatFlag,loc).format(d);
		    } catch(Exception f) { f.printStackTrace(); }
		}
		return l;
	}
	/** Get margin. */
	public static final int getMargin()   { return margin;  }
	/** Get maximum width. */
	public static final int getMaxWidth() { return maxWidth; }
	/** Escape an XML attribute value. */
	public static final String escapeAttribute(String a,final boolean preserve) {
		String r = escapeXml(a);
		// Per XML attribute normalization, raw tabs and line breaks in an attribute read back as
		// spaces, so they are written as character references to survive a round trip.
		if(preserve) { // optional: maintain tabs, newlines on read 
			r = replaceAll(r,"'","&apos;");
			r = replaceAll(r,"\t","&#9;");
			r = replaceAll(r,"\n","&#10;");
			r = replaceAll(r,"\r","&#13;");
		}
		return r;
	}
	/** Escape a string for XML. */
	public static final String escapeXml(String a) {
		// The ampersand is escaped first so the '&' of the entities added below is not escaped
		// again; "<" becomes "&lt;", not "&amp;lt;".
		String r = a;
		r = replaceAll(r,"&","&amp;");
		r = replaceAll(r,"<","&lt;");
		r = replaceAll(r,">","&gt;");  
		r = replaceAll(r,"\"","&quot;");
		return r;
	}
	/** <P>Recode for Unicode.</P>
	 * <P>Each character is written as four uppercase hex digits, e.g. the output
	 * value for character 0x2677 is "2677"</P> */
	public static final String toHexUnicode(String p) {
		String c = "";
		if(!isBlank(p)) {
			char[] cc = p.toCharArray();
			for(int i=0; i<cc.length; i++) {
				// Left-padding then keeping the last four digits gives fixed width: 'A' (0x41)
				// becomes "0041"; a character outside the BMP appears as two four-digit
				// surrogates.
				String s = "0000"+Integer.toHexString(0xFFFF & cc[i]);
				s = s.substring(s.length()-4,s.length());
				c = c+s.toUpperCase();
			}
		}
		return c;
	}
	/** Replace line breaks in texts by "<N>" tags. */
	public static final String normalizeLineBreaks(String a) {
		String r = a;
		// Windows pairs are folded to "\n" first so one break gives one <N>; "a\r\nb" becomes
		// "a<N>b", not "a<N><N>b".
		r = replaceAll(r,"\r\n","\n");   // Windows
		r = replaceAll(r,"\r","<N>"); 		// Mac
		r = replaceAll(r,"\n","<N>");    // Unix
		r = cleanText(r);
		return r;
	}
	/** Describe color as RGB values. */
	public static final String formatRgb(Color c) {
		if(c != null)
		return "" + c.getRed()   + ", " 
				  + c.getGreen() + ", " 
				  + c.getBlue();
		else
		return "";
	}
	/** Get codepoints of a key value. */
	public static final String toCodePoints(String key) {
		String out = "";
		char[] charColl = key.toCharArray();
		for (int i = 0; i < charColl.length; i++) {
			// "Ab" gives "65(A)/98(b)"; a null key throws.
			if (out.length() > 0) out += "/";
			out += "" + ((int)charColl[i]) + "(" + charColl[i] + ")";
		}
		return out;
	}
	/** Look up the correct flag for a key. */
	public static final int lookupMode(boolean thickRipple,String k) {
		int d = 0;
		if(!thickRipple) {
			d = DocumentFlags.getIntOption(k,DocumentFlags.standardModeFlag);
		} else {
			d = DocumentFlags.getIntOption(k,DocumentFlags.alternateModeFlag);
		}
		return d;
	}
	/** Parse a product identifier into a product type. */
	public static final int parseProductType(String p) {
		int k = 0;
		// The name is compared in lowercase; a null name throws. Unknown names go to
		// parseProductCode.
		if(p.toLowerCase().equals("ant"))            k = 0;
		else if(p.toLowerCase().equals("wang"))      k = 1;
		else if(p.toLowerCase().equals("antnwang"))  k = 3;
		else if(p.toLowerCase().equals("embedded"))  k = 2;
		else k = parseProductCode(p);
		return k;
	}
	/** Reduce angle to 90 degree step increments. */
	public static final int normalizeAngle(int a) {
		while(a>=360) a -= 360;
		while(a<0)    a += 360;
		switch(a) {
			case 0:
			case 90:
			case 180:
			case 270:
				break;
			default: a = 0;
		}
		return a;
	}
	/** Get default color from colour constant or RGB value. */
	public static final Color getDefaultColor(String def) { 
		return parseColor(def,SystemColor.control);
	}
	/** Set default label unless locked. */
	public static final void setDefaultLabel(String label) { 
		// Ignored while defaultLocked is set.
		if(!defaultLocked) defaultLabel = label; 
	}
	/** Read default flag. */
	public static final boolean isDefaultEnabled() { return defaultFlag; }
	/** @return Default color. */
	public static final Color getDefaultBackground() { 
		return chooseTextColor(null,null); 
	}
	/** Find text color. */
	public static final Color chooseTextColor(Color refCol,Color curCol) {
		// (0,0,1) looks black but differs from Color.black, so it can be told apart; plain black
		// is returned only for a white reference with a current color that is neither white nor
		// this value.
		Color out = new Color(0x00,0x00,0x01);
		if(refCol!=null && curCol!=null) { 
			if(refCol.getRGB()==Color.white.getRGB() &&
			   curCol.getRGB()!=Color.white.getRGB() &&
			   curCol.getRGB()!=out.getRGB()) return Color.black; 
		}
		return out;
	}
	/** Read one or several values from the provided config. */
	public static final String[] readParameterArray(String baseName,
	                                                ScriptStateListener config)
	{
		String[] lbl = null;
		int ncount = 0;
		boolean next = true;
		String par = null;
		try {
			while(next) {
				// First pass counts consecutive names baseName1, baseName2... up to the first
				// missing one; the array is sized from that count.
				par = config.getParameterWithDefault(baseName+(ncount+1),null);
				if(par==null) { next = false; break; }
				else ncount++;
			}
		} catch(Exception np) {}
		// Returns null when baseName1 is missing.
		if(ncount>0) {
			lbl = new String[ncount];
			int i = 0;
			next = true;
			try {
				while(next) {
					par = config.getParameterWithDefault(baseName+(i+1),null);
					if(par==null) { next = false; break; }
					else if(par.length()<=0) lbl[i] = null;
					else lbl[i] = par;
					i++;
				}
			} catch(Exception np) {}
		}
		return lbl;
	}
	/** Reset cached images. */
	public static final void reset() {
		// Each cached image is cleared together with its flag so no flag reports a value that is
		// gone.
		cachedImage    = null;
		cachedImageSet = false;
		cachedIcon     = null;
		cachedFlag     = false;
	}
	/** Truncate a text value to the numbe of decimal places
	 * given in a properties/config string. */
	public static final String truncateToScale(String s, String config) {
		return truncateAtDecimal(s, DocumentFlags.getIntOption(config,DocumentFlags.decimalsFlag));
	}
	/**
	 * Truncate number to the given number of decimal places.
	 * @param v Number to truncate.
	 * @param decimals Number of decimals places in truncated value.
	 * @return Truncated number, or original value if truncation is not
	 * applicable.
	 */
	public static final String truncateAtDecimal(String v, int decimals) {
		String w = v;
		try {
			if(!AppUtil.isBlank(v)) {
				int ix = v.indexOf(".");
				if(ix>=0) {
					// ("3.14159", 2) gives "3.14"; decimals of 0 or less cut at the dot, giving
					// "3"; a value without a dot is returned unchanged.
					if(decimals>0) w = w.substring(0,Math.min(ix+Math.max(decimals+1,0),
					                                          v.length()));
					else           w = w.substring(0,Math.min(ix,v.length()));
				}
			}
		} catch(Exception e) {}
		return w; 
	}
	/** Get counter value. */
	public static final int getCounterValue() { return counterValue; }
	/** Set counter value. */
	public static final void setCounterValue(int n) { counterValue = n; }
	/** Get counter step. */
	public static final int getCounterStep() { return counterStep; }
	/** Set counter step. */
	public static final void setCounterStep(int n) { counterStep = n; }
	/**
	 * Get a line of text that shows a label and quantity value.
	 * @param count Quantity to show.
	 * @param packSize Size of package in base unit.
	 * @param showAll Whether to show the units label.
	 * @param label Text to show before quantity value.
	 * @param langId2 2-character language ID.
	 * @param unitsLabel Additional text to label units.
	 * @return Display text.
	 */
	public static final String formatCountWithLabel(int count,int packSize,
													boolean showAll,
													String label,
													String langId2,String unitsLabel)
	{
		StringBuffer out = new StringBuffer(label);;
		// Without a language the label is followed by a colon, otherwise by a space.
		if(MessageResources.isEmptyValue(langId2)) out.append(":");
		else out.append(" ");
		out.append(formatQuantityUnits(count,packSize,showAll,langId2,unitsLabel));
		return out.toString();
	}

	/**
	 * Get a line of text that shows a quantity value.
	 * @param count Quantity to show.
	 * @param packSize Size of package in base unit.
	 * @param langId2 2-character language ID.
	 * @param unitsLabel Additional text to label units.
	 * @return Display text.
	 */
	public static final String formatQuantity(int count,int packSize,String langId2,String unitsLabel)
	{
		return formatQuantityUnits(count,packSize,false,langId2,unitsLabel);
	}

	/**
	 * Get a line of text that shows a quantity value.
	 * @param count Quantity to show.
	 * @param packSize Size of package in base unit.
	 * @param showAll Whether to show the units label.
	 * @param unitsLabel Additional text to label units.
	 * @param langId 2-character language ID.
	 * @return Display text.
	 */
	public static final String formatQuantityUnits(int count,int packSize,boolean showAll,String langId,String unitsLabel)
	{
		StringBuffer out = new StringBuffer("");
		out.append(count).append(formatUnit(packSize,showAll,langId,unitsLabel));
		return out.toString();		 
	}

	/**
	 * Format a unit string.
	 * @param packSize Size of package in base unit.
	 * @param showAll Whether to show the units label.
	 * @param langId 2-char id for show language.
	 * @param unitsLabel Additional text to label units.
	 */
	public static final String formatUnit(int packSize,boolean showAll,String langId,String unitsLabel)
	{
		StringBuffer out = new StringBuffer();
		// Count 12 with pack size 6 and no language gives "12/6"; with a language the localized
		// text sits between them; a pack size of 0 or less shows no pack part.
		if(packSize>0) {
			if(MessageResources.isEmptyValue(langId)) out.append("/");
			else {
				out.append(" ");
				out.append(MessageResources.getMessage(303,langId)).append(" ");
			}
			out.append(packSize);
		}
		if(showAll) {
			out.append(" ").append(unitsLabel);
		}
		return out.toString();
	}

	/** @return Whether the value is allowed for the given flag. */
	public static final boolean isAllowedValue(int flag,String codeParam) {
		// Returns false whenever featureFlag is not enabled for the value, whatever the flag
		// argument.
		if(FeatureCheck.isEnabled(DocumentFlags.featureFlag,codeParam)) {
			 if(AppUtil.checkCoFlag(flag,codeParam)) return true;
			 else return FeatureCheck.isEnabled(DocumentFlags.featureFallbackFlag,codeParam);
		} else return false;
	}

	/** @return 2-element array of code parse parts. */
	public static final String[] splitAtMarker(String s,String mark) {
		String[] a = new String[2];
		a[0] = "";
		a[1] = "";
		try {
			if(!isBlank(s)) {
				// Only the mark is lowercased, not s; the second half starts one character after
				// the match, so the mark is treated as one character long.
				int n = s.indexOf(mark.toLowerCase());
				if(n>=0) {
					a[0] = cleanText(s.substring(0,n));
					a[1] = cleanText(s.substring(n+1));
				} else {
					// Without the mark both halves get the whole text; blank input gives two empty
					// strings.
					a[0] = cleanText(s);
					a[1] = cleanText(s);
				}
			}
		} catch(Exception e) {}
		return a;
	}

	/** The text without control characters and surrounding spaces. */
	public static final String cleanText(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= ' ' || c == '\t') sb.append(c);
		}
		return sb.toString().trim();
	}

	/** Null, empty or space-only text. */
	protected static boolean isBlank(String s) {
		return AppUtil.isBlank(s);
	}

	/** A number with digits and at most one decimal point, such as "12" or "1.5". */
	public static final boolean isDecimal(String s) {
		if (s == null || s.length() == 0) return false;
		boolean point = false;
		boolean digit = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '.' && !point) point = true;
			else if (c == '-' && i == 0) continue;
			else if (c >= '0' && c <= '9') digit = true;
			else return false;
		}
		return digit;
	}

	/** Lower case without surrounding spaces. */
	public static final String normalizeValue(String s) {
		return (s == null) ? null : s.trim().toLowerCase();
	}

	/** A product code given as a number; 0 for any other text. */
	public static final int parseProductCode(String p) {
		try {
			return Integer.parseInt(p.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
