package app.util;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import app.document.DocumentPanel;
import ji.font.FontSettings;
import app.graphic.DialogUtil;
import app.graphic.GraphicView;
import app.image.PageImage;
import ji.res.AppResources;
import ji.res.MessageResources;
import ji.res.ResourceUtil;
import ji.sec.SecurityProps;
import ji.v1event.ActivationListener;
import ji.v1event.PageListener;
import valritor.logging.jiLogManager;

public final class AppUtil extends TextUtils {

  public static boolean debugEnabled2 = false;

  public static boolean headless = false;

  public static boolean enabled = true;

  private static boolean initialized2 = false;

  public static long bytesRead = 0L;
  public static long baseTime = 0L;
  public static int counterA4 = 0;
  public static int classCount = 0;
  public static long elapsedMillis2 = 0L;
  public static int counterAx = 0;
  public static int counterAy = 0;
  public static int counterAz = 0;

  public static int blockSize = 0;

  public static int b1Count = 0;

  public static int columnCount = 0;

  public static byte[] cachedBytes = null;

  /** When set, no encoding is reported. */
  private static boolean encodingUnavailable = false;

  /** Comma separated archive list. */
  public static String archiveList = null;

  /** Comma separated cab list. */
  public static String cabList = null;

  /** Cached default encoding. */
  private static String defaultEncoding = "ISO-8859-1";

  /** Whether the default encoding has been detected. */
  private static boolean defaultEncodingResolved = false;

  /** Cached character encoding. */
  private static String characterEncoding = "ISO-8859-1";

  /** Whether the character encoding has been resolved. */
  private static boolean characterEncodingResolved = false;

  /** Set once the full option list has been logged. */
  private static boolean optionsLogged = false;

  private static String lastError = null;

  /**
   * Create a list of run lengths from an array of bytes. Each run appears as a short value giving
   * the count. If the first byte is 0, a leading zero-length run is written.
   *
   * @param length Length of bytes array.
   * @param bytes Array of bytes.
   * @param runs Resulting array of run lengths.
   * @return Number of runs written to the runs array.
   */
  public static final int computeRunLengths(int length, byte[] bytes, short[] runs) {
    // Runs alternate between the two byte states, so a leading 0 marks an empty first run. For
    // {0,0,1,1,1,0} the runs are {0,2,3,1} and 4 is returned.
    byte matchByte;
    byte lastByte;
    int runIndex = 0;
    short rl = 0;
    short rl2 = 0;
    short rl3 = 0;
    // An empty bytes array or a runs array that is too small is swallowed here, and the count
    // written so far is returned; empty input gives 0.
    try {
      // We always start with a run. So if the first pixel is off,
      // give a zero value to start with.

      if (bytes[0] == 0) {
        runs[runIndex++] = 0;
      }

      lastByte = bytes[0];
      rl = 1;
      // Only the first length bytes are scanned, not bytes.length. Each count is a short, so a run
      // longer than 32767 wraps to a negative value.
      for (int i = 1; i < length; i++) {
        matchByte = bytes[i];
        if (matchByte != lastByte) {
          runs[runIndex++] = rl;
          rl = 0;
          lastByte = matchByte;
        }
        rl++;
      }
      if (rl > 0) {
        runs[runIndex++] = rl;
      }
    } catch (Exception e) {
    }
    return runIndex;
  }

  /**
   * Get list of archives if defined.
   *
   * @return Archive list.
   */
  public static final String getArchiveList() {
    return archiveList;
  }

  /**
   * Get list of cabs if defined.
   *
   * @return Cab list.
   */
  public static final String getCabList() {
    return cabList;
  }

  /**
   * Set archive names (a list) and cabs, if any. Anything up to and including the first "null" in
   * the archive list is dropped.
   *
   * @param archives Archive list
   * @param cabs Cab list
   */
  public static final void setArchiveLists(String archives, String cabs) {
    archiveList = archives;
    cabList = cabs;
    try {
      if (archiveList != null) {
        // The match ignores case, so "NULL" also counts. Locale.ENGLISH keeps the lowercasing
        // independent of the default locale.
        int i = archiveList.toLowerCase(Locale.ENGLISH).indexOf("null");
        if (i >= 0) {
          // Skips past the four letters of "null": "x,null,a.jar" becomes ",a.jar". The cab list
          // is kept unchanged.
          archiveList = archiveList.substring(i + 4);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Fetch the resource for the log name and return its URL followed by its text.
   *
   * @param logName if null, uses default.
   * @return String.
   */
  public static final String fetchUrlText(Object c, String logName) {
    try {
      URL u = ServerUrls.getResourceUrl(logName);
      // No resource URL gives null. A failure below instead returns the exception text, so callers
      // that log the result still record the error.
      if (u == null) {
        return null;
      }
      String t = u + ": \n \n";
      byte[] b = fetchUrl(u, null, -1, logName);
      if (b != null) {
        // The bytes are decoded with the platform default charset.
        t = t + new String(b);
      }
      return new String(t);
    } catch (Exception e) {
      jiLogManager.handleException(logName, e);
      return e.toString();
    }
  }

  /**
   * Show an error dialog with the system report, after logging the report and the document trace.
   *
   * @param disableLog Selects the longer message.
   * @param activationListener ActivationListener.
   */
  public static final void showErrorDialog(boolean disableLog, ActivationListener activationListener, PageListener pageListener,
      String logName, DocumentPanel panel) {
    try {
      String data = buildSystemReport(logName);
      String titl = MessageResources.getMessage(426, logName);
      String mesg;
      if (disableLog) {
        mesg = MessageResources.getMessage(428, logName) + "\n" + MessageResources.getMessage(429, logName);
      } else {
        mesg = MessageResources.getMessage(427, logName);
      }
      // Both reports go to the log before the dialog is shown, so they are recorded even if the
      // dialog call fails.
      jiLogManager.logText(logName, data);
      jiLogManager.logText(logName, buildTraceReport(panel));
      DialogUtil.showDialog(titl, mesg, null, data, activationListener, logName, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Describe the size of the first archive or, in cab mode, of the first cab.
   */
  private static final String describeArchives(String logName, String messageId) {
    // This starts empty and never becomes null, so each described entry is preceded by a newline.
    // An empty string means nothing was described.
    String archiveSizes = "";
    if ((archiveList != null) && !ConfigFlags.isCabMode()) {
      try {
        // Only the first comma separated name is measured, resolved against the base URL. Any
        // failure leaves whatever text was built so far.
        StringTokenizer st = new StringTokenizer(archiveList, ",");
        if (st.hasMoreTokens()) {
          String nm = st.nextToken();
          if (archiveSizes != null) {
            archiveSizes = archiveSizes + "\n";
          }
          archiveSizes = archiveSizes + "Archive (" + nm + "): ";
          archiveSizes = archiveSizes
              + getUrlSize(new URL(ServerUrls.getBaseUrl(logName), nm), logName, messageId + "/UtilGetArchSizes1");
        }
      } catch (Exception e) {
      }
    }
    if ((cabList != null) && ConfigFlags.isCabMode()) {
      try {
        StringTokenizer st = new StringTokenizer(cabList, ",");
        if (st.hasMoreTokens()) {
          String nm = st.nextToken();
          if (archiveSizes != null) {
            archiveSizes = archiveSizes + "\n";
          }
          archiveSizes = archiveSizes + "Cabbase (" + nm + "): ";
          URL u = new URL(ServerUrls.getBaseUrl(logName), nm);
          archiveSizes = archiveSizes + getUrlSize(u, logName, "UtilGetArchSizes2");
        }
      } catch (Exception e) {
      }
    }
    return archiveSizes;
  }

  /**
   * Log all trace option settings and system information the first time; afterwards only log the
   * version.
   *
   * @param a Applet.
   * @param activationListener ActivationListener.
   * @param logName if null, uses default.
   */
  public static final void logOptions(Component a, ActivationListener activationListener, PageListener pageListener, String logName) {
    // When the JVM check is enabled, nothing is logged at all.
    if (!isJvmCheckEnabled()) {
      // The full list is written only once per run. Later calls log just the version line.
      if (!optionsLogged) {
        jiLogManager.logText(logName, "");
        jiLogManager.logText(logName, "Options...");
        jiLogManager.logText(logName, "Annot = " + jiLogManager.isTrace(12));
        jiLogManager.logText(logName, "Annotation Management = " + jiLogManager.isTrace(6));
        jiLogManager.logText(logName, "Applet = " + jiLogManager.showAppletMethods);
        jiLogManager.logText(logName, "Applet Lifecycle = " + jiLogManager.isTrace(4));
        jiLogManager.logText(logName, "Burn = " + jiLogManager.isTrace(3));
        jiLogManager.logText(logName, "Cache = " + jiLogManager.isTrace(21));
        jiLogManager.logText(logName, "Decomp = " + jiLogManager.isTrace(18));
        jiLogManager.logText(logName, "Dir = " + jiLogManager.isTrace(29));
        jiLogManager.logText(logName, "Disabled Dialogs = " + jiLogManager.isTrace(20));
        jiLogManager.logText(logName, "Exception = " + jiLogManager.isTrace(5));
        jiLogManager.logText(logName, "Extended Cache = " + jiLogManager.isTrace(9));
        jiLogManager.logText(logName, "File = " + jiLogManager.isTrace(22));
        jiLogManager.logText(logName, "Filter = " + jiLogManager.isTrace(30));
        jiLogManager.logText(logName, "Finalize = " + jiLogManager.isTraceFinalize());
        jiLogManager.logText(logName, "Focus = " + jiLogManager.isTrace(0));
        jiLogManager.logText(logName, "Image Adjustment = " + jiLogManager.isTrace(27));
        jiLogManager.logText(logName, "Javacript = " + jiLogManager.isTrace(31));
        jiLogManager.logText(logName, "Keys = " + jiLogManager.isTrace(32));
        jiLogManager.logText(logName, "Net = " + jiLogManager.isTrace(24));
        jiLogManager.logText(logName, "Paint = " + jiLogManager.isTrace(26));
        jiLogManager.logText(logName, "Prefetch = " + jiLogManager.isTrace(25));
        jiLogManager.logText(logName, "Print = " + jiLogManager.isTrace(35));
        jiLogManager.logText(logName, "Pro = " + jiLogManager.isTrace(34));
        jiLogManager.logText(logName, "Quick = " + jiLogManager.isTrace(1));
        jiLogManager.logText(logName, "Scrollbar = " + jiLogManager.isTrace(8));
        jiLogManager.logText(logName, "Sec1 = " + jiLogManager.isTrace(28));
        jiLogManager.logText(logName, "Shutdown Dialog = " + jiLogManager.isTrace(2));
        jiLogManager.logText(logName, "Source = " + jiLogManager.isTrace(19));
        jiLogManager.logText(logName, "Sync = " + jiLogManager.isTrace(33));
        jiLogManager.logText(logName, "Trace = " + jiLogManager.isTrace(11));
        jiLogManager.logText(logName, "Time = " + jiLogManager.isTraceTime());
        logSystemInfo(a, activationListener, pageListener, logName, false);
        // The HTML document is fetched only when trace option 14 is on, because the fetch goes
        // over the network.
        if (isReadyFor(logName)) {
          if (jiLogManager.isTrace(14)) {
            jiLogManager.logText(logName, "HTML = " + fetchUrlText(a, logName));
          } else {
            jiLogManager.logText(logName, "HTML document fetch disabled by default");
          }
        }
        optionsLogged = true;
      } else {
        jiLogManager.logText(logName, "V1 Version: " + ResourceUtil.formatVersion(logName, isTrace()) + " "
            + MessageResources.getBuildLabel(logName));
      }
    }
  }

  /** Log version, archive, platform, encoding and security property information. */
  public static final void logSystemInfo(Component a, ActivationListener activationListener, PageListener pageListener,
      String logName, boolean full) {
    try {
      String data = "";
      jiLogManager.logText(logName, "");
      jiLogManager.logText(logName, "V1 Version: " + ResourceUtil.formatVersion(logName, isTrace()) + " "
          + MessageResources.getBuildLabel(logName));
      jiLogManager.logText(logName, describeArchives(logName, "UtilshowProps"));

      jiLogManager.logText(logName, "Platform: " + getPlatform(logName));
      if (getParentName() != null) {
        jiLogManager.logText(logName, "Installation Path: " + getParentName());
      }
      jiLogManager.logText(logName, "Character encoding: " + TextUtils.defaultLabel);
      Properties p = SecurityProps.loadProperties(logName);
      Enumeration e = p.propertyNames();
      String key;
      String s2;
      String data2 = "";
      // With max at 1 every property ends in a newline. A larger max would put that many entries
      // on one line, separated by ",   ".
      int max = 1;
      int c = max;
      while (e.hasMoreElements()) {
        key = e.nextElement().toString();
        s2 = data2 + key + " = " + p.getProperty(key);
        c--;
        if (c == 0) {
          c = max;
          data2 = s2 + "\n";
        } else {
          data2 = s2 + ",   ";
        }
      }
      // The property list is logged only when isLogEnabled() returns false.
      if (!isLogEnabled()) {
        jiLogManager.logText(logName, data2);
      }
      data = data + data2;
      if (full) {
        try {
          data = data + "\n";
          data = data + FontSettings.getFontInfo(activationListener, logName);
        } catch (Exception exc) {
        }
      }
      data = data + "\n\nPlatform: " + getPlatform(logName) + ", default encoding: " + getDefaultEncoding(logName) + ", using: " + TextUtils.defaultLabel;
    } catch (Exception e) {
      jiLogManager.logText(logName, e.toString());
    }
  }

  /** Default platform encoding, detected once and cached. */
  public static final String getDefaultEncoding(String logName) {
    try {
      // This flag overrides the cache and always yields null.
      if (encodingUnavailable) {
        return null;
      }
      // Detection runs once. The result, including "Unknown", is kept for later calls.
      if (!defaultEncodingResolved) {
        defaultEncoding = detectEncoding();
        defaultEncodingResolved = true;
      }
    } catch (Exception e) {
    }
    return defaultEncoding;
  }

  /**
   * Detect encoding for "Test String".
   *
   * @return Text label encoding.
   */
  public static final String detectEncoding() {
    String encoding = "Unknown";
    try {
      // The sample text does not affect the result. A reader built without a charset reports the
      // platform default encoding's name.
      byte[] b = "Test String".getBytes();
      ByteArrayInputStream bis = new ByteArrayInputStream(b);
      InputStreamReader inputStreamReader = new InputStreamReader(bis);
      encoding = inputStreamReader.getEncoding();
      inputStreamReader.close();
      bis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return encoding;
  }

  /** Character encoding in use, resolved once and cached. */
  public static final String getCharacterEncoding(String logName) {
    try {
      if (encodingUnavailable) {
        return null;
      }
      if (!characterEncodingResolved) {
        // TextUtils.defaultLabel is read only on the first call. Later changes to it are not
        // picked up.
        if (TextUtils.defaultLabel != null) {
          characterEncoding = TextUtils.defaultLabel;
        } else {
          characterEncoding = detectEncoding();
        }
        characterEncodingResolved = true;
      }
    } catch (Exception e) {
    }
    return characterEncoding;
  }

  /** String form of the object with "<equals>" replaced by "="; empty for null. */
  public static final String toUnescapedString(Object o) {
    // For example "a<equals>b" becomes "a=b".
    if (o != null) {
      return replaceString(o.toString(), "<equals>", "=");
    }
    return "";
  }

  /**
   * Create a graphic view for the name and message, prefixing the application title when the name
   * needs it.
   */
  public static final GraphicView createGraphic(DocumentPanel context, PageImage image, ActivationListener activationListener,
      String name, String message, String logName, boolean ignoreClip, int logId, int fillId) {
    String msg = name;
    // When a prefix is needed, the name is replaced by the application title plus message 246
    // rather than kept after it.
    if (needsAppPrefix(msg)) {
      msg = AppResources.getAppTitle(logName) + " " + MessageResources.getMessage(246, logName);
    }
    return (GraphicView) DialogUtil.createView(msg, message, context, null, activationListener, logName, "=", 0, true, true);
  }
}
