package app.util;

import java.applet.Applet;
import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import ji.res.jiRepository;
import ji.res.AppResources;
import ji.res.MessageResources;
import ji.res.ResourceUtil;
import ji.v1event.ActivationListener;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import app.io.DataSource;
import app.io.DelegatingOutputStream;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import app.net.UrlEncoder;
import valritor.net.ResponseReader;
import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;
import valritor.util.StreamCodec;

/**
 * All state here is static and shared by every caller in the JVM.
 */
public final class AppUtil extends TextUtils{

  public static boolean appletMode = false;
  public static boolean enabled = true;
  public static boolean cleared = false;
  private static boolean checked = false;
  private static boolean initialized2 = false;

  public static String appName = "";
  public static long lastTime = 0L;
  public static String documentId = "";
  public static String homeName = "";
  public static long endTimeMs = 0L;
  public static String agentName = "";
  public static long bytesRead = 0L;
  public static long bytesWritten = 0L;
  public static long baseTime = 0L;

  public static int counterA4 = 0;
  public static int cacheCount = 0;
  public static int classCount = 0;
  public static int counterAq = 0;
  public static int counterAr = 0;
  public static int counterAs = 0;
  public static int columns = 0;
  public static int counterAx = 0;
  public static int counterAy = 0;
  public static int counterAz = 0;
  public static int counterA = 0;
  public static int activeDialogs = 0;
  public static int counterA2 = 0;
  public static int counterA3 = 0;
  public static int bestFitCount = 0;
  public static int counterA5 = 0;
  public static int counterA6 = 0;
  public static int counterA7 = 0;
  public static int counterA8 = 0;
  public static int counterA9 = 0;
  public static int annotationsOnCount = 0;
  public static int annotationsOffCount = 0;
  public static int counterB2 = 0;
  public static int counterB3 = 0;
  public static int counterB4 = 0;
  public static int counterB5 = 0;
  public static int counterB6 = 0;
  public static int counterB7 = 0;
  public static int counterB8 = 0;
  public static int counterB9 = 0;
  public static int counterC0 = 0;
  public static int counterC1 = 0;
  public static int counterC2 = 0;
  public static int counterC3 = 0;
  public static int blockSize = 0;
  public static int btCount = 0;
  public static int counterC6 = 0;
  public static int counterC7 = 0;
  public static int counterD1 = 0;
  public static int counterC8 = 0;
  public static int counterC9 = 0;
  public static int counterD0 = 0;
  public static int counterD4 = 0;
  public static int counterD2 = 0;
  public static int counterD3 = 0;
  public static int counterD5 = 0;
  public static long b4Time = 0L;

  public static boolean flagCe = false;
  public static int buildIncrement = 0;
  public static int levelCi = 0;
  private static boolean active = false;
  public static String outputPath = null;
  public static String localeName = null;
  private static String savedText = null;

  static Object lockFe = new Object();

  /**
   * Builds the parent from protocol, host and port only, so any user info in pURL is not carried
   * over. Any exception is logged and null is returned.
   */
  public static final URL getParentUrl(URL pURL, String logKey) {

    URL answer = null;
    final String schemeSeparator = "://";

    try {

      if (jiLogManager.isTrace(24)) {
        jiLogManager.logText(logKey,
            "Retrieving Parent URL from: " +
            pURL.toExternalForm());
      }

      String leader = pURL.getProtocol() + schemeSeparator + AppUtil.getHostPort(pURL, logKey);
      String tail = pURL.getFile();
      tail.length();
      int queryStart = tail.indexOf('?');

      // Ensure that query strings are removed from the relative URL!
      if (queryStart > -1) {
        tail = tail.substring(0, queryStart-1);
      }

      // Handle case URL HHH has a trailing slash: convert /qqq/HHH/ to
      // /qqq/

      if (tail.charAt(tail.length()-1) == '/') {
        // An empty tail makes charAt throw; the catch below logs it and null is returned.
        tail = tail.substring(0, tail.length()-1);
      }

      int last = tail.lastIndexOf('/') + 1;

      // Lop off the trailing component
      String mid = tail.substring(0, last);

      String urlString = leader + mid;

      if (jiLogManager.isTrace(24)) {
        jiLogManager.logText( logKey, "Parent URL is: " + urlString);
      }
      answer = new URL(urlString);
    }
    catch (Exception e) {
      jiLogManager.handleException( logKey, e);
    }
    return answer;
  }

  public static final String getHostPort(URL pURL, String logKey) {
    String answer = pURL.getHost();

    // include any port number
    int port = pURL.getPort();
    // getPort is -1 when the URL names no port, so default ports are never appended.
    if (port > -1) {
      answer = answer + ":" + port;
    }

    return answer;
  }

  public static final Object openResource(URL base, String path, String logKey) {
    boolean makeURL = false;
    return resolveResource(base, path, makeURL, logKey);
  }

  /**
   * Returns a URL when one can be built, otherwise the normalized path as a String, so callers
   * must check the type. UNC paths are never encoded.
   */
  public static final Object resolveResource(URL base, String path, boolean makeURL, String logKey) {

    boolean traceNet = jiLogManager.isTrace(24);

    String originalPath = path;
    path = normalizeUrlString(path);

    boolean isUNC = false;
    boolean fileURLCorrected = false;

    if (toLowerCaseFor(path, 8, logKey).startsWith("file:")) {
      char[] chars = path.toCharArray();
      int fileLenSansColon = path.indexOf(":") + 1;
      int i = fileLenSansColon;

      // a backslash that follows a forward slash marks a UNC path
      boolean foundFrontSlash = false;
      // The scan stops at the first character that is not a slash or backslash. It also stops at a
      // backslash that comes after a forward slash, which marks a UNC path; i is then left on that
      // backslash.
      while (i < chars.length &&
             (  (chars[i] == '\\') || (chars[i] == '/')  )) {
        if (chars[i] == '\\' && foundFrontSlash) {
          if (traceNet) {
            jiLogManager.logText( logKey, "Found file is a UNC Path: " + originalPath);
          }
          isUNC = true;
          break;
        }

        // This condition must come after we test whether we are a UNC path
        // or else we will fail.
        if (chars[i] == '/') {
          foundFrontSlash = true;
        }
        i++;
      }
      // copy file://x
      String sub = path.substring(0, i);
      sub = toLowerCaseFor( sub, 8, logKey);

      // if there is another colon in the pathname, then the document should be on the local drive
      if (path.indexOf(':', i) - i == 1) {
        // file:///c:\x or file:///c:/x
        if (!sub.startsWith("file:///")) {
          if (traceNet) jiLogManager.logText( logKey, "Correcting " + path + " to make sure it has at least 3 slashes.");
          path = "file:///" + path.substring(i);
        }
      } else { // there was no second colon so document should NOT be on the local drive

        // look for a case like file://x but skip cases like file:///x
        if (!sub.equals("file://")) {
          if (traceNet) jiLogManager.logText( logKey, "Correcting " + path + " to make sure it has 2 slashes.");
          path = "file://" + path.substring(i);
        }
      }
      // Corrected file URLs are left out of the loose encoding below, so their slashes and
      // backslashes are not percent-encoded.
      fileURLCorrected = true;
    } else if ( (path != null) &&
                (path.startsWith("\\\\") ||
                 path.startsWith("//") ) &&
                (path.length() > 2) &&
                (!((path.charAt(2) == '\\') || (path.charAt(2) == '/')))) {
      // no protocol so presume UNC path without leading 'file://'
      path = "file://" + path;
      fileURLCorrected = true;
    }

    URL url = buildUrl( base, path, isUNC, makeURL, traceNet, logKey);

    if (url == null) {
      // maybe this url is not a URL and is just a filename
      if (traceNet) jiLogManager.logText( logKey, "Could not construct URL so must be a file: " + path);
      return path;
    } else {
      // UNC paths are never encoded
      if (!isUNC && Platform.isCompatible()) {
        if ("loose".equals(DocumentFlags.getFlagValue(logKey, DocumentFlags.urlEncodingFlag))) {
          if (!fileURLCorrected) {
            String givenURL = url.toExternalForm();
            try {
              // try to encode the given URL
              String URLString = UrlEncoder.encode(givenURL, "UTF8", true);
              if (traceNet) jiLogManager.logText( logKey, "URL Encoding " + givenURL + " to " + URLString);

              // recreate the URL object so that it is encoded
              url = new URL(URLString);
            } catch (Exception ex) {
              jiLogManager.handleException( logKey, ex);
            }
          }
        } else {
          // make sure all spaces in the URL are changed to %20
          if (path.indexOf(" ") >= 0) {
            // The URL is rebuilt from the normalized path rather than from url, with each space
            // replaced by %20.
            url = buildUrl( base, AppUtil.replaceAll(path, " ", "%20"),
                            isUNC, makeURL, traceNet, logKey);
          }
        }
      }
    }

    return url;
  }

  public static final URL buildUrl(
      URL base,                // the base
      String path,
      boolean isUNC,
      boolean makeURL,
      boolean traceNet,
      String logKey) {

    String originalPath = path;
    path = normalizeUrlString(path);

    URL url = null;
    try {
      // outside UNC paths, doubled backslashes become forward slashes
      if (!isUNC) {
        path = AppUtil.replaceAll( path, "\\\\", "/");
      }

      try {
        // try to construct a URL in the general case,
        url = new URL(path);
      } catch (Exception ex0) {
        // not an absolute URL, so resolve it against the base
        if (makeURL && base != null) {
          String tempURLString = base.toExternalForm();
          if (!tempURLString.endsWith("/") && !tempURLString.endsWith("\\")) {
            if (tempURLString.indexOf("?") != -1) {
              // A base that carries a query string is joined to the raw path, not resolved, so the
              // query is not dropped. This uses the path as given, before normalizing and slash
              // replacement.
              url = new URL(tempURLString + originalPath);
              if (traceNet) {
                jiLogManager.logText(logKey,
                    "Base URL has a trailing parameter, concatenate " +
                    tempURLString + " and " + originalPath);
              }
            } else {
              base = new URL(tempURLString + "/");
            }
          }
        }
        if (url == null) {
          url = new URL(base, path);
        }
      }
    } catch (Exception e) {
    }

    // Every failure, including a null base when the path is relative, yields null. resolveResource
    // takes that null to mean the path is a plain filename.
    return url;
  }

  public static final void setCompatMode(boolean pCompat) {
    compatMode = pCompat;
  }

  public static final boolean isCompatMode() {
    return compatMode;
  }

  private static boolean compatMode = false;

  public static final void showAppletStatus(Applet pApplet, String pStatus) {
    try {
      // A null status is shown as an empty string, which clears the status bar. Exceptions from
      // the applet are ignored.
      if (pApplet != null) {
        if (pStatus != null) {
          pApplet.showStatus(pStatus);
        } else {
          pApplet.showStatus("");
        }
      }
    } catch (Exception e) {
      // ignore it
    }
  }

  /**
   * A null q throws inside the try; it is logged and null is returned.
   */
  public static final String spaceToPlus(String q, String logKey) {
    String answer = q;
    try {
      char[] qp = q.toCharArray();
      for( int i = 0; i < qp.length; i++ ){
        if (qp[i] == ' ') {
          qp[i] = '+';
        }
      }
      answer = new String(qp);
    } catch (Exception e) {
      jiLogManager.handleException( logKey, e);
    }

    return answer;
  }

  /**
   * Replace all spaces with plus symbols.
   */
  private static final String replaceSpacesWithPlus(String q, String logKey) {
    String answer = q;

    try {
      char[] qp = q.toCharArray();
      for( int i = 0; i < qp.length; i++ ){
        if(qp[ i] == ' ') {
          qp[i] = '+';
        }
      }
      answer = new String(qp);
    } catch (Exception e) {
      jiLogManager.handleException( logKey, e);
    }

    return answer;
  }

  public static final String httpFetch(String query, Component comp, ActivationListener aListener, 
      boolean replaceSpaces, String logKey, boolean isLogging) throws Exception{
    String answer = null;

    try {
      String finalQuery = null;

      if( replaceSpaces ){
        finalQuery = replaceSpacesWithPlus( query, logKey);
      } else {
        finalQuery = query;
      }

      if( finalQuery != null ){
        if( jiLogManager.isTraceNet() ){
          jiLogManager.logText( logKey, "HTTP: Issue "+query);
        }

        URL url = new URL(finalQuery);

        boolean useCache = false;

        URLConnection urlCn = openConnection(url, useCache, logKey);

        int size = ResponseReader.readLength( urlCn, useCache, logKey);
        // Forcing size to at least 1 means the body is always read, even when readLength reports
        // zero or less.
        size = Math.max( size, 1);

        try{
          if( size > 0 ){
            InputStream inputStream = urlCn.getInputStream();

            byte[] ba = new byte[1];

            // The body is read one byte at a time and each byte becomes its own String. Read
            // errors are swallowed, so answer may hold only part of the body.
            answer = "";
            int now = inputStream.read( ba);

            while( now >= 0 ){
              answer += new String( ba);

              now = inputStream.read( ba);
            }

            inputStream.close();
          }
        } catch( Exception e){
        }
      }

    } catch( Exception ex ){
      ex.printStackTrace();
      if (!isLogging) {
        DialogUtil.showMessage( "HTTP problem",
            ex.toString()+": "+query+"\n\n"+
            "Please check this URL is valid",
            comp, 60, null, aListener, logKey);
      } else {
        jiLogManager.logText( logKey, ex.getMessage()+": "+query );
      }
    }
    return answer;
  }
  
  /**
   * Only the stats and counters are cleared. appletMode, enabled, cleared, b4Time, outputPath,
   * localeName and the other flags keep their values.
   */
  public static final void resetStats() {
    documentId = "";
    lastTime = 0;
    homeName = "";
    endTimeMs = 0;
    bytesRead = 0;
    agentName = "";
    bytesWritten = 0;
    baseTime = 0;
    appName = "";
    counterA4 = 0;
    cacheCount = 0;
    classCount = 0;
    counterAq = 0;
    counterAr = 0;
    counterAs = 0;
    columns = 0;
    counterAx = 0;
    counterAy = 0;
    counterAz = 0;
    counterA = 0;
    activeDialogs = 0;
    counterA2 = 0;
    counterA3 = 0;
    bestFitCount = 0;
    counterA5 = 0;
    counterA6 = 0;
    counterD1 = 0;
    counterA7 = 0;
    counterA8 = 0;
    counterA9 = 0;
    counterB2 = 0;
    annotationsOnCount = 0;
    annotationsOffCount = 0;
    counterB3 = 0;
    counterB4 = 0;
    counterB5 = 0;
    counterB6 = 0;
    counterB7 = 0;
    counterB8 = 0;
    counterB9 = 0;
    counterC0 = 0;
    counterC1 = 0;
    counterC2 = 0;
    counterC3 = 0;
    blockSize = 0;
    btCount = 0;
    counterC6 = 0;
    counterC7 = 0;
    counterC8 = 0;
    counterC9 = 0;
    counterD0 = 0;
    counterD4 = 0;
    counterD2 = 0;
    counterD3 = 0;
    counterD5 = 0;
  }

  public static final String sanitizeName(String name, String logKey) {
    return makeSafeName(name, false, logKey);
  }

  /**
   * Make and return a safe name by removing illegal characters for a name.
   *
   * When given a filename, the platform decides which characters are
   * removed: on the recognised platforms only the forward slash ("/"),
   * elsewhere the characters that are not allowed in Windows filenames.
   *
   * @param pName the name to clean
   * @param isFilename whether the name is a filename
   * @param logKey the logging key
   * @return the safe name
   */
  public static final String makeSafeName(String pName, boolean isFilename, String logKey) {
    String answer = pName;

    try {
      if (pName != null) {
        String newName = "";
        char[] chars = pName.toCharArray();

        if (isFilename) {
          String illegalChars;

          // On Windows, Mac and Unix only "/" is removed. Any other platform gets the full Windows
          // set.
          if( !Platform.isWindows(logKey) && !Platform.isMac(logKey) && !Platform.isUnix( logKey ) ){
            illegalChars = "\\/:*?\"><|";
          } else {
            illegalChars = "/";
          }

          for (int i = 0; i < chars.length; i++) {
            if( illegalChars.indexOf( chars[i]) == -1 ){
              newName = newName + "" + chars[i];
            }
          }
        } else {
          for (int i = 0; i < chars.length; i++) {
            // Outside filename mode, only ASCII letters, digits, '.', '_' and '~' are kept.
            if (chars[i] == '.' || // admit
                AppUtil.isAsciiLetter( chars[i]) ||// admit
                AppUtil.isAsciiDigit( chars[i]) || // admit
                chars[i] == '_' ||// admit
                chars[i] == '~') { // assume other punctuation bad
              newName = newName + "" + chars[i];
            }
          }
        }

        // set the answer
        answer = newName;
        // An empty result, or a short one starting with a dot, is prefixed, so "" becomes
        // "safename" and ".txt" becomes "safename.txt". A null name is returned as null.
        if (answer.length() == 0 || answer.length() <= 4 && answer.startsWith(".")) {
          answer = "safename" + answer;
        }
      }

    } catch (Exception e) {
      jiLogManager.handleException( logKey, e);
    }

    return answer;
  }

  public static final String buildSystemReport(String fetchId) {

    String answer = "";
    // Each entry sits in its own try, so one failing source drops only that line.
    try {
      answer += "T: " + AppResources.getAppText(fetchId) + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "V: " + ResourceUtil.getLocalizedValue(fetchId, isTrace()) + "\n";
    } catch (Exception ex) {
    }
    try {
      answer += "VR: " + ResourceUtil.getLocalizedPath(fetchId, Config.getCodebaseFor(fetchId)) + "\n";
    } catch (Exception ex) {
    }
    // The base and document URLs, the archive list and the HTML are included only when not
    // tracing.
    if (!isTrace()) {
      try {
        answer += "C: " + Config.getBaseUrl(fetchId) + "\n";
      } catch (Exception ex) {
      }
      try {
        answer += "D: " + Config.getDocumentUrl(fetchId) + "\n";
      } catch (Exception ex) {
      }
    }

    try {
      answer += "L1: " + Locale.getDefault() + "\n";
    } catch (Exception ex) {
    }
    try {
      answer += "L2: " + MessageResources.getHeader(fetchId) + "\n";
    } catch (Exception ex) {
    }
    try {
      answer += "L3: " + MessageResources.getLocale(fetchId) + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "L4: " + localeName + "\n";
    } catch (Exception ex) {
    }
    try {
      answer += "L5: " + MessageResources.getCount(fetchId) + "\n";
    } catch (Exception ex) {
    }
    try {
      answer += "L6: " + MessageResources.getDescription(fetchId) + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "E: " + TextUtils.defaultLabel + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "I: " + CacheCleaner.getCacheInfo(fetchId) + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "CP: " + DataSource.open(fetchId).getPath() + "\n";
    } catch (Exception ex) {
    }
    try {
      answer += "CR: " + DataSource.open(fetchId).getType() + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "R: " + jiRepository.getRepositoryName(fetchId) + "\n";
    } catch (Exception ex) {
    }
    try {
      answer += "RR: " + jiRepository.getRepositoryId(fetchId) + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "01: " + Platform.getOsName() + "\n";
    } catch (Exception ex) {
    }
    try {
      answer += "02: " + Platform.getConfigValue(fetchId) + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "03: " + Platform.getConfigDetail(fetchId) + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "04: " + Platform.getRuntimeInfo() + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "05: " + Platform.getSystemProperty("java.vm.vendor") + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "06: " + Platform.getSystemProperty("java.specification.name") + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "07: " + Platform.getLocaleName(fetchId) + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "08: " + Platform.getSystemProperty("java.vm.version") + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "09: " + Platform.getSystemProperty("java.vm.specification.version") + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "10: " + Platform.getSystemProperty("java.vm.name") + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "11: " + Platform.getSystemProperty("java.vm.info") + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "12: " + Platform.getSystemProperty("java.class.version") + "\n";
    } catch (Exception ex) {
    }
    try {
      answer += "13: " + Platform.getSystemProperty("java.compiler") + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "14: " + Platform.getSystemProperty("browser") + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "15: " + Platform.getSystemProperty("awt.toolkit") + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "16: " + Platform.getSystemProperty("user.timezone") + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "17: " + Platform.getSystemProperty("user.region") + "\n";
    } catch (Exception ex) {
    }

    // This call is outside any try, so an exception here propagates to the caller, unlike the
    // other report lines.
    DataSource ds = DataSource.open(fetchId);
    String cachePath = "<none>";
    if (ds != null) {
      cachePath = ds.getPath();
    }
    try {
      answer += "18: " + cachePath + "\n";
    } catch (Exception ex) {
    }

    // create platform id
    try {
      answer += "19: " + getPlatform(fetchId) + "\n";
    } catch (Exception ex) {
    }

    if (Platform.isExtendedReport()) {
      loadVersionInfo(fetchId);

      try {
        answer += "20: " + levelCi + "." + buildIncrement + "\n";
      } catch (Exception ex) {
      }

    }

    if (!isTrace()) {
      try {
        answer += "\n" + describeArchives(fetchId, "UtilGetSystemInfo") + "\n";
      } catch (Exception ex) {
      }
      try {
        answer += "\nHTML:\n\n" + AppUtil.fetchUrlText((Object) null, fetchId) + "\n";
      } catch (Exception ex) {
      }
    }

    return answer;
  }

  public static final String buildTraceReport(DocumentPanel panel) {
    StringBuffer buf = new StringBuffer();

    buf.append("\n");
    buf.append(jiLogManager.getTraceValues());
    buf.append(panel.getDocumentInfo2());
    buf.append("\n");

    return buf.toString();
  }

  /**
   * Returns a checksum of the given string, padded with leading zeros and
   * cut to the given number of digits.
   */
  public static final String checksumPadded(String pName, int padTo)
  {
    long sum = -1;
    char[] qp = pName.toCharArray();
    for (int i = 0; i < qp.length; i++)
    {
      // Each character adds 254 minus its code to a sum that starts at -1. For example, "A" (65)
      // gives 188, and padTo 4 gives "0188". Characters above 254 lower the sum, and a negative
      // sum keeps its minus sign.
      sum += (long) (255 - qp[i]-1);
    }

    String answer = "00000000000000000000" + sum;
    // The twenty-zero prefix allows padTo up to the prefix length plus the number of digits in the
    // sum. A larger padTo makes substring throw.
    answer = answer.substring(answer.length() - padTo, answer.length());
    return answer;
  }

  /**
   * Yields and then joins the given thread.
   */
  public static final void joinThread(
      Thread currentThread, String logKey) 
  throws Exception
  {
    if( jiLogManager.monitorWaitLoops ){ jiLogManager.logText( logKey, "joinA1.."); }

    yieldThread();
    currentThread.join();

    if( jiLogManager.monitorWaitLoops ){ jiLogManager.logText( logKey, "joinAB.."); }
  }


  public static final void compatibleJoin(
      Thread currentThread, String logKey) 
  throws Exception
  {
    if( Platform.isCompatible() ){

      if( jiLogManager.monitorWaitLoops ){ jiLogManager.logText( logKey, "compatibleJoinA1.."); }

      yieldThread();
      currentThread.join();

      if( jiLogManager.monitorWaitLoops ){ jiLogManager.logText( logKey, "compatibleJoinAB.."); }
    }
    else {
      // Outside compatible mode the thread is polled every 100 ms and never joined. The loop also
      // ends when isFlagEb turns true, so the thread may still be alive on return.
      while ( currentThread.isAlive() && ! isFlagEb() ) {
        StartupUtil.pause( 100, 42, logKey);
      }
    }
  }


  /**
   * Waits until the given thread has finished and then joins it,
   * swallowing any exception.
   */
  public static final void joinQuietly(Thread pThread, String logKey) {
    if (pThread != null) {
      try {
        if( jiLogManager.monitorWaitLoops )
        { jiLogManager.logText( logKey, "join1.."); }

        // Wait until the thread is no longer alive before joining.
        while( pThread.isAlive() ){
          StartupUtil.pause( 10, 10, logKey);
        }

        AppUtil.joinThread( pThread, logKey);
      } catch (Exception ex) {
        // ignore it
      }
    }
  }

  /**
   * The debug flag is stored in appletMode; both accessors share that field.
   */
  public static final void setDebugFlag(boolean pState) {
    appletMode = pState;
  }

  public static final boolean isDebugFlag() {
    return appletMode;
  }

  /**
   * Returns the absolute path of the given filename, or the filename
   * itself if it cannot be resolved.
   */
  public static final String absolutePath(String browsePath, String logKey) {

    String answer = browsePath;

    try {
      // A relative name resolves against the current working directory. A null name throws, and
      // null is returned.
      answer = new File(browsePath).getAbsolutePath();
    }
    catch (Exception e) {
    }

    return answer;
  }

  public static final String getOutputPath() {
    return outputPath;
  }

  public static final void dumpStackTrace() {
    // The shared lock keeps concurrent dumps from interleaving. Flushing first puts earlier
    // buffered output ahead of the trace.
    synchronized (lockFe) {
      // Throwing and catching yields an exception whose stack trace shows the calling path.
      try {
        System.out.flush();
        throw new Exception("trace");
      } catch (Exception ex) {
        ex.printStackTrace(System.out);
      }
    }
  }

  
  public static final void setTraceTag(String pLabel) {
    // Sets the lock before the label, so the label is not left unlocked once set.
    TextUtils.defaultLocked = true;
    TextUtils.defaultLabel = pLabel;
  }

  public static final String getLastTag() {
    return TextUtils.defaultLabel;
  }

  /**
   * Copy the given file.
   *
   * @param inFileName the file to read
   * @param outFileName the file to write
   * @param logKey the logging key
   */
  public static final void copyFile(
      String inFileName,
      String outFileName, 
      String logKey)
  {
    DocumentSource inFS = null;
    DocumentSource outFS = null;
    try {
      // Null names return silently; no file is opened.
      if( inFileName == null || outFileName == null ){
        return;
      }

      inFS = new DocumentSource( inFileName, false, false, 0,
          false, false, logKey);
      outFS = new DocumentSource( outFileName, true, false, 0,
          false, true, logKey);

      FileStreamAdapter istream = new FileStreamAdapter(inFS);
      DelegatingOutputStream ostream = new DelegatingOutputStream(outFS);

      StreamCodec.StreamReader reader = new StreamCodec.StreamReader(istream, outFileName);
      // Copies in blocks of 100 * 1024 = 102400 bytes.
      reader.decodeTo(ostream, 100*1024);
      ostream.close();
    } catch( Exception ex ){
      ex.printStackTrace();
      return;
    }
    finally{
      if( inFS != null ){
        try{ inFS.release(); } catch( Exception ignore ){}
        inFS = null;
      }
      if( outFS != null ){
        try{ outFS.release(); } catch( Exception ignore ){}
        outFS = null;
      }
    }
  }

  
  public static final boolean isLocalUrl(URL pUrl) {
    // A null URL is never local; otherwise the check uses the String form.
    if (pUrl != null) {
      return AppUtil.isLocalUrl(pUrl.toString());
    } else {
      return false;
    }
  }

}
