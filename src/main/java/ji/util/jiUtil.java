/*
 * Static utility that holds the viewer's process-wide state and the rules that read it: memory
 * budgets, read and progress counters, remembered passwords, a registry of parent objects by id,
 * cached viewer icons and the end of a session. Methods that take a file-name string look up that
 * document's options through DocumentFlags, DocumentSettings, Config and Platform, so the same
 * call can answer differently for different documents. Sessions are counted: incrementNesting is
 * called once per session, and releaseSession decrements the count. Shared caches, threads and
 * resources are torn down only when the count falls to zero or below. The memory unit is either
 * set explicitly through setMemoryUnit or derived lazily on the first computeLimit call, and every
 * limit here is a multiple or fraction of it.
 */
package ji.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Hashtable;
import app.annotate.KeyMapping;
import app.awt.ItemList;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import html.filter.FilterFactory;
import ji.font.FontSettings;
import app.graphic.DialogUtil;
import app.io.DataSource;
import app.io.DocumentSource;
import app.net.AttachmentLoader;
import app.net.EventSender;
import app.util.AppUtil;
import app.util.CacheCleaner;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.Environment;
import app.util.Platform;
import app.util.TextUtils;
import app.util.VersionInfo;
import ji.net.cookie.CookieManager;
import ji.res.MessageResources;
import ji.res.ResourceUtil;
import ji.res.jiRepository;
import ji.secure.Encryptor;
import ji.v1event.ActivationListener;
import ji.v1event.EventHandler;
import ji.v1event.KeyHandler;
import valritor.io.NetRenderer;

import valritor.logging.jiLogManager;

/**
 * Final class with only static members. It also writes static state inherited from TextUtils, such
 * as noteStore, cachedImage, cachedIcon, strictMode, defaultFlag, margin and maxWidth, so changes
 * there affect these methods.
 */
public final class jiUtil extends TextUtils
{
     private static boolean initialized = false;

     public static boolean debugMode = false;

     public static ItemList utilCache = new ItemList("jiUtil1");

     private static ItemList utilLock = new ItemList("jiUtil15");

     private static KeyHandler utilEvents = new KeyHandler("jiUtil");

     private static EventHandler eventHandler = new EventHandler();

     public static Rectangle bounds = null;

     public static boolean fullScreen = false;

     public static boolean appletMode = false;

     public static boolean headless = false;

     public static boolean standalone = false;

     /* true once the memory unit has been set or derived */
     private static boolean memoryConfigured = false;

     /* memory unit in bytes */
     private static long memoryUnit = 1048576L;

     /**
      * Fifteen memory units; with the default 1 MiB unit this is 15,728,640 bytes. setMemoryUnit
      * recomputes it whenever the unit changes.
      */
     private static long memoryLimit = 15L * memoryUnit;

     /**
      * A quarter of memoryLimit: 15,728,640 / 4 = 3,932,160 bytes by default. getMemoryThreshold
      * returns it.
      */
     private static long memoryThreshold = memoryLimit / 4L;

     /* download progress */
     public static double progress = 0.0;

     /* bytes read so far */
     public static long bytesRead = 0L;

     private static int stepCount = 1;

     public static NetRenderer classContext;

     private static boolean extLoading = false;

     private static boolean skmokEnabled = false;

     private static boolean sessionFlag = false;

     public static boolean showErrors = true;

     public static boolean appletFlag = false;

     public static String statusText = "";

     public static boolean enabled = true;

     public static boolean repositoryEnabled = true;

     public static boolean viewMode = false;

     private static boolean lowMemoryMode = false;

     private static boolean skmok1Enabled = false;

     private static boolean cacheEnabled = true;

     public static String documentId = "";

     public static long lastTime = 0L;

     public static String homeName = "";

     public static String agentName = "";

     public static long endTimeMs = 0L;

     public static String appName = "";

     public static long elapsedMillis = 0L;

     public static long startMillis = 0L;

     public static long sizeBytes = 0L;

     public static int loadCount = 0;

     public static int saveCount = 0;

     public static int printCount = 0;

     public static int drawCount = 0;

     public static int paintCount = 0;

     public static int zoomCount = 0;

     public static int rotateCount = 0;

     public static long loadTime = 0L;

     public static long saveTime = 0L;

     public static long printTime = 0L;

     public static int imageCount = 0;

     public static int pageCount = 0;

     public static int tileCount = 0;

     public static int stripCount = 0;

     public static int rowCount = 0;

     public static int columnCount = 0;

     public static int bandCount = 0;

     public static int blockCount = 0;

     public static int frameCount = 0;

     public static int layerCount = 0;

     public static int regionCount = 0;

     public static int segmentCount = 0;

     public static int sliceCount = 0;

     public static int chunkCount = 0;

     public static int cacheHits = 0;

     public static int cacheMisses = 0;

     public static int readCount = 0;

     public static int writeCount = 0;

     public static int openCount = 0;

     public static int closeCount = 0;

     public static int errorCount = 0;

     public static int warningCount = 0;

     public static int retryCount = 0;

     public static int skipCount = 0;

     public static int waitCount = 0;

     public static int lockCount = 0;

     public static int flushCount = 0;

     public static int scaleCount = 0;

     public static int cropCount = 0;

     public static int fillCount = 0;

     public static int clipCount = 0;

     public static int decodeCount = 0;

     public static int encodeCount = 0;

     public static int filterCount = 0;

     public static int fontCount = 0;

     public static int glyphCount = 0;

     public static int annotationCount = 0;

     public static int linkCount = 0;

     public static int noteCount = 0;

     public static int markCount = 0;

     public static int searchCount = 0;

     public static int hitCount = 0;

     public static int requestCount = 0;

     public static int responseCount = 0;

     public static int threadCount = 0;

     public static long totalTime = 0L;

     public static byte[] cachedBytes = null;

     public static byte[] bufferBytes = null;

     public static byte[] spareBytes = null;

     public static String bufferedName = null;

     private static int pendingCount = 0;

     public static boolean printing = false;

     private static boolean encodingUnavailable = false;

     public static boolean busy = false;

     private static boolean encodingChecked = false;

     public static boolean selected = false;

     private static long bufferSize = 2097152L;

     private static boolean smoothing = true;

     public static int offsetX = 0;

     public static int offsetY = 0;

     private static boolean paperAnnotations = false;

     private static boolean pendingRepaint = false;

     private static boolean pendingResize = false;

     private static boolean antialias = true;

     private static boolean dragEnabled = false;

     public static int orientation = 0;

     private static boolean printPreview = false;

     public static boolean landscape = false;

     public static boolean duplex = false;

     private static boolean scaling = false;

     public static String lastSavePath = "";

     public static String archiveName = null;

     public static boolean archiveMode = false;

     private static boolean agentMatched = false;

     private static boolean agentChecked = false;

     private static boolean netscapeChecked = false;

     private static boolean netscapeMatched = false;

     public static String archiveList = null;

     public static String cabList = null;

     private static double scaleX = 0.5;

     private static double scaleY = 0.5;

     private static boolean zipSupport = false;

     private static boolean threadedRequests = false;

     private static boolean compatMode = false;

     private static int depth = 0;

     private static boolean automation = false;

     private static int printLevel = 0;

     /* number of open sessions */
     private static int nesting = 0;

     /**
      * Stays at this value until the matching resolved flag below is set.
      */
     private static String defaultEncoding = "ISO-8859-1";

     private static boolean defaultEncodingResolved = false;

     private static String characterEncoding = "ISO-8859-1";

     private static boolean characterEncodingResolved = false;

     private static int mode = 1;

     private static String[] hiddenNames = null;

     private static String[] gifTypes = null;

     private static int languageCount = 0;

     public static String localeName = null;

     private static String[] languageNames = null;

     private static String[] languageCodes = null;

     private static String[] countryCodes = null;

     private static String[] sortedHiddenNames = null;

     private static String[] fontNames = null;

     private static String[] fontFiles = null;

     private static String[] encodingNames = null;

     public static boolean fontSubstitution = false;

     public static boolean fontEmbedding = false;

     private static ItemList lineFillCache = null;

     private static String lastMessage = null;

     private static EventSender eventThread = null;

     private static boolean sessionReady = false;

     /**
      * Returned by getTimeout; no method in this class changes it.
      */
     private static long timeout = 330L;

     /**
      * Starts at 3; setMinLevel only ever replaces it with 2 or 3, so getLevelFor returns 2 or 3.
      */
     private static int minLevel = 3;

     private static boolean setupComplete = false;

     private static boolean webMode = true;

     private static boolean autoLoad = true;

     /* cached password entries */
     private static ItemList storedPasswords = null;

     private static Encryptor cipher = null;

     private static boolean cloning = false;

     private static String overrideValue = null;

     public static String parentName = null;

     public static String parentTitle = null;

     public static ItemList objectCache = null;

     public static boolean cancelled = false;

     public static boolean progressShown = false;

     public static boolean extendedMode = false;

     private static boolean mappingEnabled = false;

     public static int blockSize = 64;

     public static int smallFileSize = 512000;

     public static int largeFileSize = 1048576;

     public static int maxEntries = 200;

     public static int maxThreads = 32;

     public static int maxRetries = 10;

     public static int maxPages = 24;

     public static boolean downloadForBurn = true;

     public static int maxMemoryBytes = 10485760;

     public static boolean syncImagePool = true;

     public static String programName = null;

     public static String searchType = null;

     public static String serverType = null;

     /* text shown for null values */
     private static String nullMarker = "<N>";

     private static KeyMapping annotation = null;

     private static int colorLevel = 2;

     public static boolean resourcesInstalled = true;

     public static boolean overlaysFirst = true;

     public static boolean jnlpInitialized = true;

     public static boolean segmentation = false;

     public static boolean modalListening = false;

     /* parent objects by id */
     public static ItemList parentCache = new ItemList("jiUtilParents");

     /**
      * Together with lastParent, a one-entry memo of the last successful getParentObject lookup.
      * setParentObject clears both on every change.
      */
     public static String lastParentKey = null;

     public static Object lastParent = null;

     private static Hashtable textTable = new Hashtable<>();

     public static long lastAccess = 0L;

     private static String cachePathName = null;

     /**
      * Headroom that getFreeMemory subtracts from the JVM's free memory (16 MiB).
      */
     private static long defaultHeap = 16777216L;

     /**
      * Fallback byte limit (8 MiB) that getMemoryLimit uses when no limit is configured and the
      * platform reports no maximum memory.
      */
     private static long defaultMemoryLimit = 8388608L;

     public static boolean serverWait = false;

     private static int customRotation = -1;

     private static boolean classLoaderCheck = false;

     public static boolean debugEnabled = true;

     /**
      * Receives logMessage text, and also the progress value while performance tracing is on.
      */
     public static ReportCounters stats = new ReportCounters();

     public static boolean serverMode = false;

     public static Thread workerThread = null;

     public static long lastStart = 0L;

     private static boolean shuttingDown = false;

     private static boolean shutdownDone = false;

     static Object lock = new Object();

     /**
      * Stores the flag in serverMode as well, so isTrace and computeLimit read this last setting
      * and do not query the log manager.
      */
     public static final void setTrace(boolean b) {
          jiLogManager.setTrace(20, b);
          serverMode = b;
     }

     public static final boolean isTrace() {
          return serverMode;
     }

     public static final void logMessage(String s) {
          stats.log(s);
     }

     public static final boolean isDebugEnabled() {
          return debugEnabled;
     }

     public static final void setDebugEnabled(boolean b) {
          debugEnabled = b;
     }

     public static final void setClassLoaderCheck(boolean classLoaderCheck) {
          jiUtil.classLoaderCheck = classLoaderCheck;
     }

     public static final boolean isClassLoaderCheck() {
          return classLoaderCheck;
     }

     /* configured limit in megabytes, else a platform default */
     public static final long getMemoryLimit(String skmFile) {
          // A configured positive value is taken as megabytes: 64 becomes 64 × 1024 × 1024 =
          // 67,108,864 bytes. Otherwise the limit is the JVM maximum capped at 50 MiB (52,428,800
          // bytes), or the 8 MiB default. An exception in the platform check is printed and the
          // result stays 0.
          long l = 0;
          if (DocumentFlags.getLong(skmFile, DocumentFlags.memoryLimitMb) > 0) {
               l = DocumentFlags.getLong(skmFile, DocumentFlags.memoryLimitMb) * 1024 * 1024;
          } else {
               try {
                    if (Platform.hasMaxMemory(skmFile)) {
                         l = Math.min(Runtime.getRuntime().maxMemory(), 50 * 1024 * 1024);
                    } else {
                         l = defaultMemoryLimit;
                    }
               } catch (Exception exception) {
                    exception.printStackTrace();
               }
          }
          return l;
     }

     public static final long getFreeMemory(String skmFile) {
          // Reports only memory above the 16 MiB reserve. A 20 MiB maximum free gives 4,194,304
          // bytes, while 16 MiB or less, including the -1 from getMaxFreeMemory, gives 0. When
          // memory cannot be measured the result is 1, not 0.
          long l = 0;
          if (Platform.canMeasureMemory()) {
               long maxFree = getMaxFreeMemory(skmFile);
               if (maxFree > defaultHeap) {
                    l = maxFree - defaultHeap;
               }
          } else {
               l = 1;
          }
          return l;
     }

     public static final long getMaxFreeMemory(String skmFile) {
          if (Platform.hasMaxMemory(skmFile)) {
               // The heap the JVM could still supply: heap not yet allocated plus the free part of
               // what is allocated. For example, max 256 MiB, total 64 MiB and free 10 MiB give
               // 202 MiB. The result is -1 when the platform reports no maximum.
               return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
          } else {
               return -1;
          }
     }

     public static final String getCachePathName() {
          return cachePathName;
     }

     public static final void setCachePathName(String s) {
          cachePathName = s;
     }

     /**
     * Removes the entry from the note storage.
     *
     * @param parentId parent id
     */
     public static final void clearParentName(String parentId) {
          // The inherited field is checked before getNoteStore is called, so nothing happens when
          // no store exists. The removal runs under the store's own monitor, so other code that
          // synchronizes on the store sees it happen all at once.
          if (TextUtils.noteStore != null) {
               ItemList noteContainer = getNoteStore();
               synchronized (noteContainer) {
                    noteContainer.remove(parentId);
               }
          }
     }

     public static final String getVersion() {
          return VersionInfo.getVersionText();
     }

     public static final String getNullMarker() {
          return nullMarker;
     }

     /* packs ints to bytes, high byte first (length must be multiple of 4) */
     public static final void packInts(int[] intArray, int in, int items, byte[] bytes, int type, int length) {
          // Each group of four output bytes holds one int, high byte first. Output always starts
          // at bytes[0], while in shifts only the int source. For example, 0x01020304 becomes 01
          // 02 03 04. The first byte needs no mask because the cast keeps only the low 8 bits of
          // the shifted value.
          for (int i = 0; i < length; i += 4) {
               int ione = intArray[in + i / 4];
               bytes[i] = (byte) (ione >> 24);
               bytes[i + 1] = (byte) ((ione >> 16) & 0xff);
               bytes[i + 2] = (byte) ((ione >> 8) & 0xff);
               bytes[i + 3] = (byte) (ione & 0xff);
          }
     }

     public static final void addBytesRead(long nbytes) {
          // A running total across calls; it goes back to zero only through resetBytesRead.
          bytesRead += nbytes;
     }

     public static final void resetBytesRead() {
          bytesRead = 0;
     }

     public static final long getBytesRead() {
          return bytesRead;
     }

     public static final void setProgress(double d) {
          // The public field is always updated. The copy into stats is made only while performance
          // tracing is enabled.
          progress = d;
          if (jiLogManager.isTrace(jiLogManager.TRACE_PERFORMANCE)) {
               stats.progress = d;
          }
     }

     public static final double getProgress() {
          return progress;
     }

     public static final void setCancelled(boolean bCancelled) {
          cancelled = bCancelled;
     }

     public static final void setProgressShown(boolean flag) {
          progressShown = flag;
     }

     public static final void setExtendedMode(boolean extendedMode) {
          jiUtil.extendedMode = extendedMode;
     }

     public static final boolean isExtendedMode() {
          return extendedMode;
     }

     public static final void setParentName(String parentName) {
          jiUtil.parentName = parentName;
     }

     public static final String getParentName() {
          return parentName;
     }

     public static final boolean isSupported() {
          return (true);
     }

     public static final void storePassword(String skmFileName, String password) {
          try {
               // Both storePassword and hasPassword build the entry the same way, through
               // AppUtil.toLowerCaseFor with mode 2, so a stored entry matches a later check
               // exactly. The list is created on first use, and duplicates are skipped. An empty
               // name, or any exception, leaves nothing stored and reports no error.
               if (!isEmpty(skmFileName)) {
                    if (!hasPassword(skmFileName, password)) {
                         if (storedPasswords == null) {
                              storedPasswords = new ItemList("jiUtilPasswords");
                         }
                         storedPasswords.add(AppUtil.toLowerCaseFor(skmFileName, 2, password));

                    }
               }
          } catch (Exception exception) {
          }
     }

     /**
      * Linear scan of the stored entries for an exact match with the built key. The result is
      * false when nothing has been stored, the name is empty or an exception is thrown.
      */
     public static final boolean hasPassword(String skmFileName, String password) {
          boolean found = false;

          try {
               if (storedPasswords != null && !isEmpty(skmFileName)) {
                    String cached = AppUtil.toLowerCaseFor(skmFileName, 2, password);
                    for (int i = 0; i < storedPasswords.size(); i++) {
                         String temp = (String) storedPasswords.elementAt(i);
                         if (!isEmpty(temp) && temp.equals(cached)) {
                              found = true;
                              return found;
                         }
                    }
               }
          } catch (Exception exception) {
          }

          return found;
     }

     public static final boolean isAvailable() {
          return (true);
     }

     public static final boolean isWebMode() {
          return webMode;
     }

     public static final void setWebMode(boolean webMode) {
          jiUtil.webMode = webMode;
     }

     /**
     * Gets the logging level for the specified file.
     * Returns 2 unless a custom level is configured for a debug build.
     *
     */
     public static final int getLevelFor(String skmFile) {
          // minLevel is used only when the file's custom-level flag is on and the build is a debug
          // build; in every other case the level is fixed at 2.
          if (DocumentSettings.isEnabled(DocumentFlags.customLevel, skmFile) && Config.isDebugBuild()) {
               return minLevel;
          }
          return 2;
     }

     /**
     * Sets the logging level.
     * Only levels 2 and 3 are accepted.
     */
     public static final void setMinLevel(int newLevel) {
          // Any value other than 2 or 3 returns before the assignment, so setMinLevel(5) leaves
          // the current level unchanged.
          switch (newLevel) {
               case 2: {
                    break;
               }
               case 3: {
                    break;
               }
               default: {
                    return;
               }
          }

          minLevel = newLevel;
     }

     public static final boolean isLevelAbove2(String skmFile) {
          // Uses the same gate as getLevelFor. Past the gate the result is true only while
          // minLevel is 3.
          if (DocumentSettings.isEnabled(DocumentFlags.customLevel, skmFile) && Config.isDebugBuild()) {
               return (getLevelFor(skmFile) > 2);
          }
          return false;
     }

     /**
      * In a browser on platform 1.3 or later, the result is true when no panel is registered for
      * the file, or when the panel's class loader or the shared context passes isTrusted. Older
      * browser platforms give false. Outside a browser, the result is true only when class-loader
      * checking is on or AppUtil is loaded, a panel is found, and one of the two passes isTrusted;
      * a missing panel gives false there.
      */
     public static final boolean isUsable(String skmFile) {
          if (Platform.isBrowser(skmFile)) {
               if (Platform.isAtLeast(1, 3)) {
                    DocumentPanel panel = findParentObject(skmFile);
                    if (panel != null) {
                         if (!isTrusted(panel.getClass().getClassLoader()) && !isTrusted(getContext())) {
                              return false;
                         }
                         return true;
                    }
                    return true;
               }
          } else {
               if (isClassLoaderCheck() || AppUtil.isLoaded()) {
                    DocumentPanel panel = findParentObject(skmFile);
                    if (panel != null) {
                         if (!isTrusted(panel.getClass().getClassLoader()) && !isTrusted(getContext())) {
                              return false;
                         }
                         return true;
                    }
               }
          }
          return false;
     }

     public static final long getTimeout() {
          return timeout;
     }

     public static final void setStrictMode(boolean b) {
          TextUtils.strictMode = b;
     }

     public static final boolean isAllowed() {
          return (true);
     }

     public static final boolean isPermitted() {
          return (true);
     }

     public static final boolean isCacheable(String skmFile) {
          // The disabled flag wins: if it is set, the enabled option is not consulted.
          if (DocumentSettings.isEnabled(DocumentFlags.cachingDisabled, skmFile)) {
               return false;
          }
          return DocumentFlags.getBoolOptionValue(skmFile, DocumentFlags.cachingEnabled);
     }

     /* sets the memory unit and the limits derived from it */
     public static final void setMemoryUnit(long unit) {
          // Marking the unit as configured stops computeLimit from replacing it with a derived
          // unit. For example, a 2 MiB unit gives a limit of 31,457,280 bytes and a threshold of
          // 7,864,320 bytes.
          memoryConfigured = true;
          memoryUnit = unit;
          memoryLimit = 15L * memoryUnit;
          memoryThreshold = memoryLimit / 4L;
     }

     public static final long getMemoryThreshold() {
          return memoryThreshold;
     }

     public static final boolean isInches(String skmFile) {
          // The comparison is exact and case-sensitive, and it puts the literal first, so a
          // missing units setting gives false instead of throwing.
          if ("inches".equals(DocumentFlags.forKey(skmFile).getStringFor(DocumentFlags.units))) {
               return true;
          }
          return false;
     }

     public static final void setMode(int mode) {
          jiUtil.mode = mode;
     }

     public static final int getMode() {
          return mode;
     }

     public static final String[] getGifTypes() {
          return gifTypes;
     }

     public static final String[] getHiddenNames() {
          return hiddenNames;
     }

     /* base name of the viewer icon */
     private static final String pickIconPrefix(String skmFile) {
          // The first matching case wins: view mode, then the alternate viewer flag, then the pro
          // configuration, then the default prefix.
          if (isViewMode()) {
               return "v1rl";
          }
          if (DocumentSettings.isEnabled(DocumentFlags.altViewer, skmFile)) {
               return "vv";
          }
          if (Config.isPro(skmFile)) {
               return "vlpro";
          }
          return "vl1";
     }

     /* loads and caches one of the two viewer icons (1 or 2) */
     public static final java.awt.Image loadIcon(int iconIndex, Component parentComponent, ActivationListener listener, String skmFile) {
          // Each icon is loaded at most once. The finally block sets the loaded flag even when the
          // load throws or returns null, so a failed load is not retried and later calls keep
          // returning null. Both indexes use the same name, for example vl1.gif and vl1.v1 for the
          // default prefix. Index 1 passes the primary icon data and index 2 the secondary; any
          // other index returns null.
          try {
               String iconPrefix = pickIconPrefix(skmFile);
               char pathSep = '.';

               int imageType = 11;

               switch (iconIndex) {
                    case 1:
                         if (TextUtils.cachedImage == null && !TextUtils.cachedImageSet) {
                              try {
                                   TextUtils.cachedImage = jiRepository.loadImage(imageType, parentComponent, iconPrefix + ".gif", iconPrefix + pathSep + "v1", listener, Config.getIconData(skmFile).getPrimary(), skmFile, true);
                              } finally {
                                   TextUtils.cachedImageSet = true;
                              }
                         }
                         return TextUtils.cachedImage;
                    case 2:
                         if (TextUtils.cachedIcon == null && !TextUtils.cachedFlag) {
                              try {
                                   TextUtils.cachedIcon = jiRepository.loadImage(imageType, parentComponent, iconPrefix + ".gif", iconPrefix + pathSep + "v1", listener, Config.getIconData(skmFile).getSecondary(), skmFile, true);
                              } finally {
                                   TextUtils.cachedFlag = true;
                              }
                         }
                         return TextUtils.cachedIcon;
                    default:
                         return null;
               }
          } catch (Exception exception) {
               exception.printStackTrace();
          }
          return null;
     }

     public static final void setDefaultFlag(boolean flag) {
          TextUtils.defaultFlag = flag;
     }

     public static final boolean isRepositoryUsable(String skmFile) {
          // True only when the repository is enabled and the file name does not pass the inherited
          // isValidNumber test.
          if (repositoryEnabled) {
               return !isValidNumber(skmFile);
          }
          return false;
     }

     public static final boolean isViewMode() {
          return viewMode;
     }

     public static final void setRepositoryEnabled(boolean bRepositoryEnabled) {
          repositoryEnabled = bRepositoryEnabled;
     }

     public static final void setViewMode(boolean b) {
          viewMode = b;
     }

     /**
      * Pairs with releaseSession, which decrements the same counter and releases shared resources
      * when it reaches zero.
      */
     public static final void incrementNesting() {
          nesting += 1;
     }

     public static final int getNesting() {
          return nesting;
     }

     /* releases the session's resources; shared ones go with the last session */
     public static final void releaseSession(String skmFile) {
          // Cookies and the log writer are released for this file on every call, before the count
          // is decremented. Any exception ends the remaining steps without being reported.
          try {
               CookieManager.remove(skmFile);

               jiLogManager.setLogWriter(skmFile, null);

               nesting -= 1;
               // Shared resources are torn down only by the last session. The test is <= 0, so if
               // releaseSession runs more often than incrementNesting, teardown still runs and the
               // counter goes negative.
               if (nesting <= 0) {
                    AppUtil.removeKeyListener(skmFile, (Component) null);

                    // The event thread is shut down before the reference is dropped, so a later
                    // session that creates a new one never overlaps the old one still running.
                    if (eventThread != null) {
                         eventThread.shutdown();
                         eventThread = null;
                    }
                    if (lineFillCache != null) {
                         lineFillCache.removeAll();
                         lineFillCache = null;
                    }

                    DialogUtil.closeAll();
                    jiRepository.clear();

                    jiRepository.release(skmFile);
                    MessageResources.release(skmFile);

                    reset();
                    MessageResources.clear();
                    FontSettings.release(skmFile, true);

                    if (cipher != null) {
                         cipher.dispose();
                         cipher = null;
                    }

                    if (objectCache != null) {
                         objectCache.removeAll();
                         objectCache = null;
                    }

                    AttachmentLoader.release(skmFile);
                    DataSource.clearAll();
                    FilterFactory.release(skmFile);

                    classContext = null;
               }

               // Runs on every release, not only the last one, as does the CacheCleaner step after
               // it.
               if (AppUtil.loaderContext != null) {
                    AppUtil.loaderContext.release();
               }

               CacheCleaner.release(skmFile);

               // Settings are reset after CacheCleaner.release has run for this file, and only
               // when no sessions remain.
               if (nesting <= 0) {
                    DocumentSettings.reset();
               }

          } catch (Exception e) {
          }
     }

     public static final void setPrintLevel(int level) {
          printLevel = level;
     }

     /**
      * A hit on the memo returns the remembered object without locking parentCache. On a miss, the
      * lookup result replaces lastParent. A null result leaves lastParent null, so the next call
      * looks up again, and the key is updated only on success. A null id never uses the memo.
      */
     public static final synchronized Object getParentObject(String parentId) {
          if (lastParentKey == null || parentId == null || lastParent == null || !lastParentKey.equals(parentId)) {
               if (parentCache != null) {
                    synchronized (parentCache) {
                         lastParent = parentCache.get(parentId);
                         if (lastParent == null) {
                              return null;
                         }
                         lastParentKey = parentId;
                         return lastParent;
                    }
               } else {
                    jiLogManager.logText("Unknown", "getParent failed");
                    return null;
               }
          }

          return lastParent;
     }

     /**
     * Returns the parent object for the id, falling back to the related parent id.
     *
     * @param parentId parent id
     */
     public static final DocumentPanel findParentObject(String parentId) {
          // Objects that are not DocumentPanel instances count as not found. The fallback id comes
          // from DocumentPanel.initWheelSupport. Using the fallback, or finding nothing, is logged
          // under the id involved.
          Object obj = getParentObject(parentId);
          if (obj instanceof DocumentPanel) {
               return (DocumentPanel) obj;
          }

          String newParentId = DocumentPanel.initWheelSupport(parentId);
          if (newParentId != null) {
               Object newObj = getParentObject(newParentId);
               if (newObj instanceof DocumentPanel) {
                    jiLogManager.logText(newParentId, "Tried to find parent object for " + parentId + ", but resorted to " + newParentId);
                    return (DocumentPanel) newObj;
               }
          }

          jiLogManager.logText(parentId, "Unable to find parent object for " + parentId);

          return null;
     }

     /**
     * Adds or replaces the object for the id; a null object removes it.
     * @param obj  object to register
     */
     public static final synchronized void setParentObject(Object obj, String parentId) {
          // Any existing entry is removed before the put, so the new object replaces the old one.
          // A null id with a non-null object only removes the entry under a null key and adds
          // nothing.
          if (parentCache != null) {
               synchronized (parentCache) {
                    if (obj == null) {
                         lastParentKey = null;
                         lastParent = null;
                         parentCache.remove(parentId);
                    } else {
                         parentCache.remove(parentId);
                         if (parentId != null) {
                              parentCache.put(parentId, obj);
                         }
                    }
               }
          }
          // The memo is cleared on every call. Without this, a replaced id could still return the
          // old object: after panelA is memoized as p1, setParentObject(panelB, "p1") must make
          // the next lookup return panelB.
          lastParentKey = null;
          lastParent = null;
     }

     /**
     * Tests whether the file is allowed by the listing for the type;
     * with no names configured every file is allowed.
     */
     public static final boolean isListed(String skmFile, String typeName) {
          // False when listing is disabled for the type or the file name is empty, and true when
          // no names are configured. Otherwise the file is listed only if a configured rule
          // matches it without regard to case. The file name is lowercased before normalizeName,
          // while each rule is normalized first and lowercased after.
          if (DocumentFlags.getBoolOptionValue(typeName, DocumentFlags.listingEnabled) && !isEmpty(skmFile)) {
               if (DocumentFlags.getValues(typeName, DocumentFlags.listedNames) != null) {
                    boolean listed = false;
                    String fileLowerCase = normalizeName(skmFile.toLowerCase());

                    for (int i = 0, n = DocumentFlags.getValues(typeName, DocumentFlags.listedNames).length; i < n; i++) {
                         String rule = DocumentSettings.getValue(typeName, DocumentFlags.listedNames, i);
                         if (normalizeName(rule).toLowerCase().equals(fileLowerCase)) {
                              listed = true;
                         }
                    }
                    return listed;
               }
               return true;
          }
          return false;
     }

     public static final boolean isAutomation() {
          return automation;
     }

     public static final void setEncodingUnavailable(boolean b) {
          encodingUnavailable = b;
     }

     /**
      * The result depends only on the file's knownPath option.
      */
     public static final boolean isKnownPath(boolean bCodyInstalled, String skmFile) {
          boolean known = false;

          if (DocumentFlags.getBoolOptionValue(skmFile, DocumentFlags.knownPath)) {
               known = true;
          }
          return known;
     }

     public static final void setDepth(int d) {
          depth = d;
     }

     public static final int getDepth() {
          return depth;
     }

     public static final long computeLimitWithFlags(int type, boolean repositoryPanel, boolean bRepositoryPanel, boolean bFilter, String skmFile) {
          // The filter flag is folded into bRepositoryPanel. With bFilter true, computeLimit takes
          // the branches that return one unit instead of ten.
          return computeLimit(type, repositoryPanel, bRepositoryPanel || bFilter, skmFile);
     }

     /* memory limit for an image of the given type */
     public static final long computeLimit(int type, boolean repositoryPanel, boolean bRepositoryPanel, String skmFile) {
          // The unit is derived only if setMemoryUnit has not already set it: 2 MiB when the
          // platform reports a maximum memory, 1 MiB otherwise. Once derived or set, it is not
          // derived again.
          if (!memoryConfigured) {
               memoryConfigured = true;
               if (Platform.hasMaxMemory(skmFile)) {
                    memoryUnit = 1024L * 1024L * 2L;
               } else {
                    memoryUnit = 1024L * 1024L;
               }
          }

          long value = memoryUnit;

          // The branches are tried in order and the first match decides the result. A known path
          // gets 500 units, which with a 2 MiB unit is 1,048,576,000 bytes.
          if (isKnownPath(repositoryPanel, skmFile)) {
               value = memoryUnit * 500L;

          } else if (Platform.isMac(skmFile) && Platform.hasMaxMemory(skmFile)) {
               // On a Mac that reports maximum memory, the limit is ten units (20 MiB with the
               // derived 2 MiB unit). In low-memory mode it is half a unit.
               if (!lowMemoryMode) {
                    value *= 10L;
               } else {
                    value = memoryUnit / 2;
               }

          } else if (Platform.isReducedMemory(skmFile)) {
               // On reduced-memory platforms only type 6 drops to half a unit; every other type
               // keeps one unit.
               if (type == 6) {
                    value = memoryUnit / 2;
               }
          } else if (AppUtil.isJvmCheckEnabled()) {
               if (!bRepositoryPanel) {
                    value *= 10L;
               } else {
                    value = memoryUnit;
               }
          } else if (!lowMemoryMode) {
               if (!bRepositoryPanel) {
                    value *= 10L;
               } else {
                    value = memoryUnit;
               }
          } else if (isTrace()) {
               value = memoryUnit;
          } else {
               value = memoryUnit / 2;
          }
          return value;
     }

     public static final void setLowMemoryMode(boolean flag) {
          lowMemoryMode = flag;
     }

     public static final long computeLimitAlias(int imageType, boolean repositoryPanel, boolean bRepositoryPanel, boolean bFilter, String skmFile) {
          return computeLimitWithFlags(imageType, repositoryPanel, bRepositoryPanel, bFilter, skmFile);
     }

     public static final void setThreadedRequests(boolean b) {
          threadedRequests = b;
     }

     public static final boolean isThreadedRequests() {
          return threadedRequests;
     }

     public static final boolean isZipSupport() {
          return zipSupport;
     }

     public static final void setZipSupport(boolean b) {
          zipSupport = b;
     }

     public static final void setWindowSize(Dimension d) {
          // Width goes into the inherited margin field and height into maxWidth. A null dimension
          // leaves both unchanged.
          if (d != null) {
               margin = d.width;
               maxWidth = d.height;
          }
     }

     public static final void setScale(double x, double y) {
          scaleX = x;
          scaleY = y;
     }

     public static final double getScaleX() {
          return scaleX;
     }

     public static final String getCachePath(String skmFile) {
          // Throws instead of returning null when no DataSource is registered for the file, after
          // logging the failure.
          DataSource store = DataSource.get(skmFile);
          if (store != null) {
               return store.getCachePath();
          }
          jiLogManager.logText(skmFile, "******* No cache path found");
          throw new RuntimeException("No cache path found for " + skmFile);
     }

     public static final void clearIfNotFirstRun(boolean isFirstRun, String skmFile) {
          // Does nothing on the first run. On later runs, message resources for the file and
          // cached resources are dropped, then the inherited reset runs.
          if (!isFirstRun) {
               MessageResources.release(skmFile);
               ResourceUtil.clear();
               reset();
          }
     }

     public static final void setScaling(boolean b) {
          scaling = b;
     }

     public static final void setMappingEnabled(boolean flag) {
          mappingEnabled = flag;
     }

     public static final boolean isMappingEnabled() {
          return mappingEnabled;
     }

     public static final boolean isScalingOrAutomation() {
          return scaling || isAutomation();
     }

     public static final void setPrintPreview(boolean b) {
          printPreview = b;
     }

     public static final boolean isPrintPreview() {
          return printPreview;
     }

     public static final void setSessionFlag(boolean b) {
          sessionFlag = b;
     }

     public static final boolean isSessionFlag() {
          return sessionFlag;
     }

     /* only changed when the matching key is given */
     public static final void setSkmokEnabled(boolean b, String s) {
          if (s != null) {
               if (s.equals("skmok")) {
                    skmokEnabled = b;
               }
          }
     }

     public static final boolean isSkmokEnabled() {
          return skmokEnabled;
     }

     /* only changed when the matching key is given */
     public static final void setSkmok1Enabled(boolean b, String skmFile) {
          if (skmFile != null) {
               if (skmFile.equals("skmok1")) {
                    skmok1Enabled = b;
               }
          }
     }

     public static final String decodeText(String in, String skm, String type) {
          return DocumentSource.decode(in, skm, type);
     }

     public static final String buildMessage(String language) {
          // Joins messages 247, 248 and 249 in the given language. Each is followed by a newline,
          // including the last one.
          return MessageResources.getMessage(247, language) + "\n" + MessageResources.getMessage(248, language) + "\n" + MessageResources.getMessage(249, language) + "\n";
     }

     public static final void setPendingCount(int i) {
          pendingCount = i;
     }

     public static final int getPendingCount() {
          return pendingCount;
     }

     public static final void setActiveFor(boolean b, String parentId) {
          Environment.get(parentId).setActive(b);
     }

     public static final void setSmoothing(boolean b) {
          smoothing = b;
     }

     public static final boolean isPaperAnnotations() {
          return paperAnnotations;
     }

     public static final void setPaperAnnotations(boolean b) {
          paperAnnotations = b;
     }

     public static final void setAntialias(boolean b) {
          antialias = b;
     }

     public static final boolean isAntialias() {
          return antialias;
     }

     public static final void setDragEnabled(boolean b) {
          dragEnabled = b;
     }

     public static final boolean isSmoothing() {
          return smoothing;
     }

     public static final boolean isActiveFor(String parentId) {
          return Environment.get(parentId).isEnabled();
     }

     /* true when running in a browser whose working directory names netscape */
     public static final boolean isNetscape(String skmFile) {
          boolean netscape = false;
          if (Platform.isBrowser(skmFile)) {
               // Any exception, such as a refused property read, leaves the result false.
               // Lowercasing uses AppUtil.toLowerCaseFor with mode 1 before the substring search.
               try {
                    String path = Platform.getSystemProperty("user.dir");
                    if (path != null) {
                         if (AppUtil.toLowerCaseFor(path, 1, skmFile).indexOf("netscape") >= 0) {
                              netscape = true;
                         }
                    }
               } catch (Exception exception) {
               }
          }
          return netscape;
     }

}
