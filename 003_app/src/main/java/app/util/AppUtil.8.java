package app.util;

import viewer.applet.jiApplet;
import app.awt.ItemList;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import html.filter.BaseFilter;
import html.filter.DecoderFilter;
import html.filter.ImageFilter;
import app.io.EncodedStream;
import app.net.ConnectionSetup;
import app.net.HttpRequestUtil;
import ji.net.cookie.CookieUtil;
import ji.res.MessageResources;
import ji.res.ResourceUtil;
import valritor.io.LicensedClassLoader;
import valritor.io.LoadTask;
import valritor.logging.jiLogManager;
import valritor.net.ConnectionSettings;
import valritor.util.jvm;

import java.applet.Applet;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.text.BreakIterator;
import java.util.Hashtable;
import java.util.Locale;

public final class AppUtil extends TextUtils {

  public static Rectangle bounds=null;
  public static boolean trialMode=false;
  public static double progress=0;

  private static int downloadMode=1;

  public static boolean enabled=true;
  private static boolean cacheEnabled=true;
  public static String appName="";
  public static String agentName="";

  public static int optionValue=0;
  public static int modeValue=0;
  public static int stateValue=0;
  public static int levelValue=0;
  public static int flagsValue=0;
  public static int indexValue=0;
  public static int countValue=0;
  public static int sizeValue=0;
  public static int limitValue=0;
  public static int offsetValue=0;
  public static int typeValue=0;
  public static int statusValue=0;
  public static int rankValue=0;
  public static int stepValue=0;
  public static int kindValue=0;
  public static int markValue=0;

  public static long storedTime=0L;
  public static byte[] cachedBytes=null;

  public static boolean featureFlag=false;

  private static boolean active=false;
  private static double threshold=(double)0.5;
  private static boolean extendedFlag=false;

  private static ItemList dialog=null;
  public static boolean notifyFlag=false;
  private static Hashtable flagTable=new Hashtable();
  private static String lastError=null;
  public static boolean serverMode=false;
  private static boolean secondaryFlag=false;
  private static boolean primaryFlag=false;


  public static final String formatTimeLeft(long estimated, String language)  {

    String timeLeft="";
    if (progress>0)	{

			double time=0;

      try {
				time=((double)estimated)/progress;
      } catch (Exception e) {}
			// Adding 0.5 before rounding always rounds up, so 12.1 gives 13. If progress is not
			// positive, the empty string is returned.
			int rounded= (int)Math.round(time+0.5);


			if (rounded<=1) {

				timeLeft=timeLeft+"1"+ " "+MessageResources.getText(663,language);

			}else if (rounded<60) {

				timeLeft=timeLeft+""+rounded+" "+MessageResources.getText(664,language);

			}else if (rounded==60) {

				timeLeft=timeLeft+"1 "+MessageResources.getText(776,language);
			}else{

				// Integer division rounds up from 45 past the hour: 104 gives 1 and 105 gives 2.
				rounded=(rounded+15)/60;//nearest hour

				String text="";
				if (rounded<=1)
					 text=MessageResources.getText(776,language);
				else text=MessageResources.getText(777,language);

				timeLeft=timeLeft+""+rounded+" "+text;
			}
    }
    return timeLeft;
  }

	public static final void addKey(String key) {

		if (key!=null) {
			synchronized (flagTable)	{
				flagTable.put(key,new boolean[]{false,false});
			}
		}
	}

  /**
   * The setters ignore keys never registered with addKey; they do not create an entry.
   */
  public static final void setFirstFlag(String key,boolean value) {

		if (key!=null) {

			synchronized (flagTable)	{
				boolean[] f=(boolean[])flagTable.get(key);

				if (f!=null) f[0]=value;
			}
		}
  }

  public static final void setSecondFlag(String key,boolean value) {

		if (key!=null) {

			synchronized (flagTable) {
				boolean[] f=(boolean[])flagTable.get(key);

				if (f!=null) f[1]=value;
			}
		}
  }

  /**
   * Lookups pass the key through resolveKey, but addKey and the setters store and find it
   * unchanged. A flag is only read back if the stored key equals the resolved form.
   */
  public static final boolean isSecondFlag(String key) {

		if (key!=null) {

			key=DocumentPanel.resolveKey(key);

			synchronized (flagTable)	{

				boolean[] f=(boolean[])flagTable.get(key);
				if (f==null)  return false;
				else          return f[1];
			}

		}else
			return false;
  }

  public static final boolean isFirstFlag(String key) {

		if (key!=null) {

			key=DocumentPanel.resolveKey(key);

			synchronized (flagTable)	{

				boolean[] f=(boolean[])flagTable.get(key);
				if (f==null)  return false;
				else          return f[0];
			}

		}else
			return false;
  }

  /**
   * Each line is one name=value pair, and any character below a space ends a pair. Only the first
   * '=' splits, so "A=\"x=y\"" gives name "a" and value "x=y". Pairs with an empty name or value
   * are dropped. The result is null if no pair survives or anything throws.
   */
  public static final OrderedProperties parseProperties(byte[] array,String encodingType,boolean flagCompressed) {

    OrderedProperties properties=null;

    try {

			String encoding=null;
			if (flagCompressed) {

				EncodedStream is=new EncodedStream(new ByteArrayInputStream(array));

				try {

					// The charset and header come from the stream only when it reports an
					// encoding. Otherwise the raw bytes are decoded with the platform default.
					if (is.getEncoding()!=EncodedStream.EncodingKind.NONE) {

						encoding=is.getEncoding().getCharsetName();

						is.skipHeader();
						array=new byte[is.available()];
						is.read(array);
					}

				} catch (Exception e) {

				} finally {

					if (is!=null) {	try { is.close(); } catch (IOException e) { }}
				}
			}

			int c;
			String name;
			String value;
			int pos=0;
			int valueType=1;

			name="";value="";

			String s;
			if (encoding==null)
				 s=new String(array);
			else s=new String(array,encoding);

			int length=s.length();
			while (pos<length) {

				c=s.charAt(pos++);

				/*
				 * Check for the start of a new  name/value pair
				 */
				if (c<' ')	{

					name=stripQuotes(cleanText(name.toLowerCase()));
					value=stripQuotes(cleanText(value));

					if (!value.equals("")&&!name.equals("")) {

						if (properties==null) properties=new OrderedProperties(false);

						properties.put(name,value);
					}

					name="";	value="";

					valueType=1;
					continue;
				}

				/*
				 * If the character is a = then set the value type
				 */
				if ((c=='=')&&(valueType==1))	{

					valueType=0;
					continue;

				}else if (valueType==1){ //Store name string

					name=name+""+(char)c;

				}else { //Store value string

					value=value+""+(char)c;

				}
			}

			/* Check final line  */
			if ((!value.equals(""))&&(!name.equals("")) )	{

				name=stripQuotes(cleanText(name.toLowerCase()));
				value=stripQuotes(cleanText(value));

				if (!value.equals("")&&!name.equals("")) {

					if (properties==null) properties=new OrderedProperties(false);

					properties.put(name,value);
				}
			}


    }catch (Exception e) {
    }

    return properties;

  }

  /**
   * One leading quote and one trailing quote are each removed independently, so "\"abc" gives
   * "abc". A single character is left as is, and s must not be null.
   */
  public static final String stripQuotes(String s) {

    String string=s;
    if (string.length()>1) {

      char[] cs=s.toCharArray();

      if (cs[0]=='\"')
        string=string.substring(1);

      if (cs[cs.length-1]=='\"')
        string=string.substring(0,string.length()-1);
    }

    return string;
  }

  /**
   * The original index must be 0 to 5, or the array access throws. If that entry is clear, the
   * lowest set index is used, and 0 if none is set.
   */
  public static final int firstSetIndex(int original,DocumentPanel dp) {

    int ret=0;

    boolean[] tmp=computeFlags(dp);

    if (tmp[original]) ret=original;
    else {

      for (int i=0;i<tmp.length;i++) {

        if (tmp[i]) {

          ret=i;
          break;
        }
      }
    }

    return ret;
  }

  public static final int countSetFlags(DocumentPanel dp)  {
    int ret=0;
    boolean[] tmp=computeFlags(dp);

    for (int i=0;i<tmp.length;i++)
      if (tmp[i]) ret++;

    return ret;
  }

  public static final boolean isFlagSet(int id,DocumentPanel dp) {

    boolean[] tmp=computeFlags(dp);

    if ((id>=0)&&(id<tmp.length))
      return tmp[id];
    else
      return false;
  }

  /**
   * There are six entries. Entries 2 and 3 also require CHOICE_GROUP, and entry 4 comes from the
   * panel itself, not the flag table.
   */
  private final static boolean[] computeFlags(DocumentPanel dp) {

    String name=dp.getId();

    return new boolean[]{FeatureCheck.isEnabled(DocumentFlags.FIRST_CHOICE,name),
                         FeatureCheck.isEnabled(DocumentFlags.SECOND_CHOICE,name),
                         FeatureCheck.isEnabled(DocumentFlags.CHOICE_GROUP,name)&&
                              FeatureCheck.isEnabled(DocumentFlags.THIRD_CHOICE,name),
                         FeatureCheck.isEnabled(DocumentFlags.CHOICE_GROUP,name)&&
                              FeatureCheck.isEnabled(DocumentFlags.FOURTH_CHOICE,name),
												 dp.isFeatureEnabled(),
												 FeatureCheck.isEnabled(DocumentFlags.SIXTH_CHOICE,name)};
  }

  public static final String createTempFilePath(int file,String extension,File folder) {
    return buildUniqueFile(file,0,extension,folder);
  }

  /**
   * This is synchronized so concurrent callers get distinct ids. The counter starts at 1.
   */
  private static final synchronized int nextTempId() {
    return downloadMode++;
  }

  /**
   * A name is file, then "_", then the time hex, then the counter hex, with each hex part padded
   * to at least 3 digits. For example, file 7 with counter 1 gives "7_<timehex>001.ext". After 101
   * collisions the result is null.
   */
  private static final String buildUniqueFile(int file,int attempts,String extension,File folder) {

    String filename=null;

    if (attempts>100) return null;

    String hex=Integer.toHexString(nextTempId());
    String j= Integer.toHexString((int)System.currentTimeMillis());

    if (hex.length()<3) {
      hex = "0000".substring(0, 3 - hex.length()) + hex;
    }
    if (j.length()<3) {
      j = "0000".substring(0, 3 - j.length()) + j;
    }

    String name=file+"_"+j+hex;

    File f=new File(folder,name+"."+extension);
    if (f.exists()) {//loop round if its here

      attempts++;

      filename=buildUniqueFile(file,attempts,extension,folder);

    } else filename=f.getAbsolutePath();

    return filename;
  }

  public static final String replaceNewlines(String s) {

    if (s!=null) {

      int index=0;
      String t="";
      int a=-1;
      int b=-1;

      // This matches the two-character sequence backslash-n, not a real newline. Each match
      // becomes a newline, and scanning resumes two characters later, so "a\\nb" becomes "a",
      // newline, "b". The a!=b check stops a second match at the same position.
      while (((a=s.indexOf("\\n",index))>-1)&&(a!=b)) {

        b=a;

        if (a>-1) {

          t=t+s.substring(index,a);
          t=t+"\n";

          index=index+(a+2)-index;
        }
      }

      if (index<s.length())
        t=t+s.substring(index,s.length());

      return t;

    } else
      return null;
  }


  public static final String getLocalizedString(final int id,final int macroFlag,
                                                String lang,String url) {

    String xx=MessageResources.getText(271,lang);

    return resolveText(id,macroFlag,false,xx,lang,null);

  }

  /**
   * The result is empty unless the filter is a DecoderFilter.
   */
  public static final String describeFilterChoice(DocumentPanel dp,int i,String id) {

    String s="";
    ImageFilter filter=dp.getRenderer().getFilter();

    if (filter!=null&&(filter instanceof DecoderFilter)) {

      if (((DecoderFilter)filter).isRemoved()) {

				if (filter instanceof BaseFilter) {

					BaseFilter baseFilter=(BaseFilter)filter;

					if (baseFilter.hasNotice()) {

						s=MessageResources.getText(1856,dp.getId());
					}
				}

			} else if (((DecoderFilter)filter).supports(i))

        s=MessageResources.formatText(1806,dp.getId(),new Object[]{id});
      else
        s=MessageResources.formatText(1728,dp.getId(),new Object[]{id});
    }

    return s;
  }

	/**
	 * The index i is 1-based; the filter is asked for entry i-1.
	 */
	public static final String describeFilterValue(DocumentPanel dp,int i) {

		String s="";

    ImageFilter filter=dp.getRenderer().getFilter();
    if (filter!=null) {

      String fName=filter.getName(i-1);
      if (fName!=null) s=" ("+fName+")";
    }

    return s;
	}

	public static final boolean isKnownDomain(String host) { return false;
	}


	/**
	 * Only the low 4 bits of each UTF-8 byte are used, mixed with the high bits of a running
	 * value. For "A" (0x41) the nibble is 1 and 55665>>8 is 217, so v=216 and the result is 216.
	 * Overflow of x wraps silently. Null gives 0.
	 */
	public static final long checksum(String s) {

		try {
			if (s==null) return 0;

			byte[] b=s.getBytes("UTF8");

			long x=55665L;
			long c1=52845L;
			long c2=22719L;
			long v=0L;
			long key=0L;

			for (long i=0,l=b.length;i<l;i++) {
				v=(b[(int)i]&15)^(x>>8);
				x=(v+x)*c1+c2;

				key+=v;
			}

			key=Math.abs(key);

			return key;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}


	public static final boolean isOptionAllowed(String name) {
		return !ConfigFlags.isFullRuntime()&&!ConfigFlags.isDisabledFor(name)&&
				ConfigFlags.isSupported()&&
				!ConfigFlags.isBlocked()&&
				!ConfigFlags.isLimited()&&
				!ConfigFlags.isLocked()&&FeatureCheck.isEnabled(DocumentFlags.OPTION_ALLOWED,name);
	}

  /**
   * The result is "lic", or "lic-server" in server mode, followed by "-" and the suffix if one is
   * set.
   */
  public static final String getLicensePrefix(String name) {

    String licensePrefix="lic";

    if (serverMode)  //Server licence prefix is "lic-server".
      licensePrefix=licensePrefix+"-server";

    if (!isEmpty(FeatureCheck.getText(DocumentFlags.LICENSE_SUFFIX,name)))
         licensePrefix=licensePrefix+"-"+FeatureCheck.getText(DocumentFlags.LICENSE_SUFFIX,name);

    return licensePrefix;
  }

  /**
   * The prefix is lowercased but the name is not, so the name must already be lowercase to match.
   * The ".txt" test, used only when flagPlainText is set, ignores case.
   */
  public static final boolean isLicenseFile(String name,boolean flagPlainText,String prefix) {

    boolean valid=name.startsWith(getLicensePrefix(prefix).toLowerCase());

    if (valid) {

      valid=name.endsWith(("."+"v"+"1").toLowerCase());
      if ((!valid)&&(flagPlainText)) {

        valid=name.toLowerCase().endsWith(".txt");
      }
    }

    return valid;
  }

  public static final String getLicenseFileName(String name) {

    return getLicensePrefix(name)+"."+"v"+"1";
  }

  /**
   * File.equals compares the abstract paths, so "a/../b" and "b" count as different. A null
   * argument gives false.
   */
  public static final boolean isSameFile(String fileName1,String fileName2) {

    boolean sameFile=false;

    if (fileName1!=null&&fileName2!=null) {

      try {

        File fp1=new File(fileName1);
        File fp2=new File(fileName2);

        if (fp1.equals(fp2))
          sameFile=true;

      }catch (Exception e) { }

    }

    return sameFile;
  }

  /**
   * A STEP_SETUP of 0 defers to STEP_DEFAULT, 1 enables, and any other value disables.
   */
  public static final boolean isStepEnabled(String name) {

    int stepSetup=FeatureCheck.getValue(DocumentFlags.STEP_SETUP,name);
    if (stepSetup==0)
             return FeatureCheck.isEnabled(DocumentFlags.STEP_DEFAULT,name);
    else return stepSetup==1;
  }


  /**
   * Exclusions only apply when extension rules are in use for this name.
   */
  public static final boolean isExtensionEnabled(int extension,String name) {

    if (usesExtensionRules(name))	{

      if (isExtensionExcluded(extension,name)) return false;
      else return FeatureCheck.isEnabled(DocumentFlags.EXTENSION_ENABLED,name);

    } else return FeatureCheck.isEnabled(DocumentFlags.EXTENSION_ENABLED,name);
  }

	public static final boolean isTiff(String e) {

		if (e==null)
			return false;

		e=e.toLowerCase(Locale.ENGLISH);

		return e.equals("tif")||e.equals("tiff");
	}

	public static final boolean matchesMimeType(String type,String[] possible) {

		if (type!=null) {

      int offset=type.indexOf('/');
      if (offset>-1) {
        type=type.toLowerCase();
        String prefix=type.substring(0,offset);
        type.substring(offset+1);

        for (int i=0;i<possible.length;i++) {
          String current=possible[i];
          if(current!=null){
            current=current.toLowerCase();
            int currentOffset=current.indexOf('/');
            if (currentOffset>-1&&currentOffset<current.length()-1) {
              String currentPrefix=current.substring(0,currentOffset);
              if (current.substring(currentOffset+1).equals("*")) {
                if (currentPrefix.equals(prefix)) return true;
              } else {
                if (current.equals(type)) return true;//excludes defaults
              }
            }
          }
        }
      }
		}

		return false;
	}


	public static final boolean isPath(String value) {

		return (!isEmpty(value)&&value.indexOf('/')!=-1);
	}


	public static final String[] reverseArray(String[] s) {

		int pos=0;
		int top=s.length;
		String[] s2=new String[top];

		for (int i=top-1;i>-1;i--) {

			s2[pos]=s[i];
			pos++;
		}

		return s2;
	}


	public static final String getMachineId(String name) {

		return jvm.getId();
	}


  /**
   * If the parent applet's own class is the viewer, it is returned directly. Otherwise the class
   * is loaded, and initialized, through the parent's loader. The result is null for a jiApplet, a
   * non-applet, a null loader or a missing class.
   */
  public static final Class findViewerClass(String s)
  {

    Object obj=getApplet(s);
    if (obj instanceof Applet)
    {
      if (!(obj instanceof jiApplet))
      {
        if (jiLogManager.isTrace(11))
          jiLogManager.logText(s,("Detected parent "+obj.getClass().getName()));
        if (obj.getClass().getName().endsWith("start.jiViewONE"))
        {
          Class viewerClass=obj.getClass();
          return viewerClass;
        }
        Class viewerClass=null;
        ClassLoader classloader=obj.getClass().getClassLoader();
        if (classloader!=null)
        {
          try
          {
            viewerClass=Class.forName("start.jiViewONE",true ,classloader);
          }
          catch (ClassNotFoundException e)
          {
            viewerClass=null;
            if (jiLogManager.isTrace(11)==true)
              jiLogManager.logText(s,"ClassNotFoundException detecting start.jiViewONE");
          }
          if (viewerClass!=null)
          {
            if (jiLogManager.isTrace(11)==true)
              jiLogManager.logText(s,("Detected class "+viewerClass.getName()));
          }
        }
        else if (jiLogManager.isTrace(11))
          jiLogManager.logText(s,"Null CL.");
        return viewerClass;
      }
      if (jiLogManager.isTrace(11))
        jiLogManager.logText(s,"Wrong parent type, jiApplet.");
    }
    else if (jiLogManager.isTrace(11))
      jiLogManager.logText(s,"detect 2b");
    return null;
  }

  public static final String decodeText(String s)
  {
    return UrlCodec.urlDecode(s);
  }

  public static final String encodeText(String s)
  {
    return UrlCodec.urlEncode(s);
  }

  /**
   * The full runtime asks Locale by reflection and yields an empty array on failure. Otherwise a
   * fixed list is returned, in which several constants denote the same locale.
   */
  public static final Locale[] getLocales(String s,boolean flag)
  {
    Locale[] locales=new Locale [0];
    if (ConfigFlags.isFullRuntime())
    {
      ReflectionUtil reflectionutil=new ReflectionUtil(s);
      try
      {
        reflectionutil.useClass("java.util.Locale");
        Method method=reflectionutil.findMethod("getAvailableLocales");
        if (method!=null)
          locales=(Locale[])reflectionutil.invoke(method);
        else if (flag==true)
        {
          String message=("Could not get the list of available locales - could not find method Locale.getAvailableLocales()");
          jiLogManager.logText(s,message);
        }
      }
      catch (Exception exception)
      {
        if (flag==true)
        {
          String message=("Problem occured retrieving the available locales - "+exception.toString());
          jiLogManager.logText(s,message);
        }
        jiLogManager.handleException(s,exception);
      }
    }
    else
    {
      locales=(new Locale [] {Locale.US,Locale.SIMPLIFIED_CHINESE,Locale.TRADITIONAL_CHINESE,Locale.FRENCH,Locale.CANADA_FRENCH,Locale.GERMAN,Locale.ITALIAN,Locale.JAPANESE,Locale.CANADA,Locale.KOREAN,Locale.CHINESE,Locale.ENGLISH,Locale.CHINA,Locale.FRANCE,Locale.GERMANY,Locale.ITALY,Locale.JAPAN,Locale.KOREA,Locale.PRC,Locale.TAIWAN,Locale.UK});
    }
    return locales;
  }


  /**
   * English rules apply only when every bit of i is set in ENGLISH_CASE_MASK, so i=0 always
   * selects them. This avoids locale-specific mappings such as the Turkish dotless i.
   */
  public static final String toLowerCaseFor(String s,int i,String id)
  {
    if (isEmpty(s))
      return s;
    if ((FeatureCheck.getValue(DocumentFlags.ENGLISH_CASE_MASK,id)&i)==i)
      return s.toLowerCase(Locale.ENGLISH);
    return s.toLowerCase();
  }

  /**
   * The order matters: trialMode wins over SUPPRESS_TRIAL unless flag is set and suppression is
   * enabled.
   */
  public static final boolean needsTrialWarning(boolean flag,String s)
  {
    if (!flag||!FeatureCheck.isEnabled(DocumentFlags.SUPPRESS_TRIAL,s))
    {
      if (trialMode)
        return true;
      if (FeatureCheck.isEnabled(DocumentFlags.SUPPRESS_TRIAL,s))
        return false;
      if (TextUtils.cachedImage==null&&TextUtils.cachedImageSet)
        return true;
      if (ResourceUtil.isAvailable())
        return true;
    }
    return false;
  }

  public static final String getLicenseName(String s)
  {
    if (trialMode)
      return "trial.v1";
    if (!FeatureCheck.isEnabled(DocumentFlags.SUPPRESS_TRIAL,s))
    {
      if (TextUtils.cachedImage==null&&TextUtils.cachedImageSet)
        return pickIconPrefix(s)+".v1";
      if (ResourceUtil.isAvailable())
        return ResourceUtil.getFileName();
    }
    return "";
  }


  /**
   * An entry is true for the last character before each break position. For "ab cd" the breaks at
   * 3 and 5 mark indices 2 and 4. When bool is false, breaks directly after '\n' or '\r' are
   * dropped.
   */
  public static final boolean[] getLineBreaks(String string,Locale locale,boolean bool)
  {
    boolean[] text=new boolean[string.length()];

    BreakIterator iterator=BreakIterator.getLineInstance(locale);

    iterator.setText(string);

    for (int j=iterator.first();j!= BreakIterator.DONE;j=iterator.next())
    {

      if (!bool)
      {
        int i=j-1;
        if ((i>0)&&(i<string.length()))
        {
          char c=string.charAt(i);
          if ((c=='\n')||(c=='\r')) j=0;
        }
      }

      if (j>0) text[j-1]=true;
    }

    return text;
  }

  public static final boolean checkFeature(String id)
  {
    return FeatureCheck.isEnabled(DocumentFlags.CHECKED_FEATURE,id);
  }

  public static final void setPrimaryFlag(boolean value)
  {
    primaryFlag=value;
  }

  public static final boolean isPrimaryFlag()
  {
    return primaryFlag;
  }


  public static final void setSecondaryFlag(boolean value)
  {
    secondaryFlag=value;
  }

  public static final boolean isSecondaryFlag()
  {
    return secondaryFlag;
  }

  public static final boolean isLicensedLoader(ClassLoader classloader)
  {
    if (classloader!=null&&classloader instanceof LicensedClassLoader)
      return ((LicensedClassLoader)classloader).isLicensed();
    return false;
  }

  public static final boolean isCompleted(LoadTask task)
  {
    if (task!=null)
      return task.isComplete();
    return false;
  }

  /**
   * This compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ.
   */
  public static final boolean isSameDouble(double d1,double d2)
  {
    long l=Double.doubleToLongBits(d1);
    long other=Double.doubleToLongBits(d2);
    return l==other;
  }

  /**
   * This only applies when the default locale language is Japanese. Each digit maps to U+FF10 plus
   * its numeric value, so '7' becomes U+FF17. Any character Character.isDigit accepts is
   * converted, not only ASCII digits.
   */
  public static final String toJapaneseDigits(String string)
  {
    String result=string;
    if ((Locale.getDefault().getLanguage()).equals(Locale.JAPANESE.getLanguage()))
    {
      // code point of the full-width digit zero
      char[] cs={'\uff10'};
      int i=CodePointSupport.codePointAt(cs,0);
      new String(cs);
      char[] chars=string.toCharArray();
      for (int j=0;j<chars.length;j++)
      {
        if (Character.isDigit(chars[j]))
        {
          int digit=Character.getNumericValue(chars[j]);
          char[] converted=CodePointSupport.toChars(i+digit);
          chars[j]=converted[0];
        }
      }
      result=new String(chars);
    }
    return result;
  }

  /**
   * An unknown option index yields null, false or -1 depending on the option type.
   */
  static class ConnectionOptions implements ConnectionSettings
  {
    String url;
    ConnectionSetup.Customizer config;
    String acceptType;
    boolean enabled;
    boolean secure;

    public ConnectionOptions(String url, boolean secure, ConnectionSetup.Customizer config, String acceptType, boolean enabled)
    {
      this.url=url;
      this.config=config;
      this.acceptType=acceptType;
      this.enabled=enabled;
      this.secure=secure;
    }

    public String getName()
    {
      return url;
    }

    public String getStringOption(int i)
    {
      switch (i)
      {
        case 0:
          return DocumentFlags.getTextParam(url,DocumentFlags.CONNECTION_TEXT);
      }
      return null;
    }

    public boolean getBooleanOption(int i)
    {
      switch (i)
      {
        case 0:
          return DocumentFlags.getFlagParam(url,DocumentFlags.CONNECTION_FIRST_FLAG);
        case 2:
          return DocumentFlags.getFlagParam(url,DocumentFlags.CONNECTION_THIRD_FLAG);
        case 3:
          return DocumentFlags.getFlagParam(url,DocumentFlags.CONNECTION_FOURTH_FLAG);
        case 1:
          return DocumentFlags.getFlagParam(url,DocumentFlags.CONNECTION_SECOND_FLAG);
      }
      return false;
    }

    public int getIntOption(int i)
    {
      switch (i)
      {
        case 0:
          return DocumentFlags.getNumberParam(url,DocumentFlags.CONNECTION_NUMBER);
      }
      return -1;
    }

    public String getTitle()
    {
      return MessageResources.getTitle(url);
    }

    public void setCookie(URLConnection urlconnection, String s)
    {
      CookieUtil.setCookie(urlconnection, s);
    }

    public void setCookieHeader(URLConnection urlconnection, String s)
    {
      CookieUtil.setCookieHeader(urlconnection, s);
    }

    public void sendCookie(URLConnection urlconnection, String s)
    {
      CookieUtil.sendCookie(urlconnection, s);
    }

    public void applyHeader(URLConnection urlconnection, String s)
    {
      AppUtil.prepareConnection(urlconnection, s);
    }

    public void applyConfig(URLConnection urlconnection)
    {
      if (this.config!=null)
        this.config.customize(urlconnection);
    }

    /**
     * The Accept header is only set when an accept type was given.
     */
    public void setAcceptHeader(URLConnection urlconnection)
    {
      if (this.acceptType!=null)
        urlconnection.setRequestProperty("Accept",this.acceptType);
    }

    public boolean isEnabled()
    {
      return this.enabled;
    }

    public boolean isSecure()
    {
      return this.secure;
    }

    public void applyAuth(URLConnection urlconnection, String s)
    {
      HttpRequestUtil.setClientVersion(urlconnection, s);
    }

    public String getLabel()
    {
      return MessageResources.getText(1332,this.url);
    }
  }

}
