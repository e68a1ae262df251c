/*
 * Gathers static helpers: an applet's jar class loader, the locale table, URL reading with an
 * adaptive read size, size formatting, wildcard matching, bitmap run-length coding, system and
 * document reports, path-to-URL resolution, key and mouse relays, and a registry of viewer objects
 * per instance key. The class keeps its shared state in static fields, so every viewer in the
 * process sees the same caches, counters and flags. The locale table, the encodings and the
 * workaround flags are resolved lazily and cached, and the loader context exists only once
 * initLoader has run. Most methods take a string key that selects per-instance settings and the
 * log, and many swallow exceptions in favour of a default result.
 */
package app.util;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import viewer.applet.jiApplet;
import app.awt.ItemList;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import app.net.AttachmentLoader;
import ji.res.MessageResources;
import ji.res.ResourceUtil;
import ji.res.jiRepository;
import ji.sec.SecurityProps;
import ji.v1event.ActivationListener;
import ji.v1event.EventSupport;
import valritor.io.ContextClassLoader;
import valritor.io.JarLoaderContext;
import valritor.io.LoaderContext;
import valritor.net.ConnectionHelper;
import valritor.util.ArchiveUrls;
import valritor.util.CodecSettings;
import valritor.util.StartupUtil;

import valritor.logging.jiLogManager;
import java.awt.Component;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import app.awt.NamedThread;
import app.io.DelegatingOutputStream;
import app.io.DocumentSource;
import ji.v1base.BasePanel;
import ji.v1base.BaseTask;
import ji.v1event.AwtKeyHook;
import ji.v1event.Event;
import ji.v1event.EventHandler;
import ji.v1event.KeyHandler;
import ji.v1event.KeyHook;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import ji.font.FontSettings;
import app.graphic.GraphicView;
import app.image.PageImage;
import ji.res.AppResources;
import ji.v1event.PageListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import app.awt.DimensionRef;
import app.awt.Resolution;
import html.filter.ConfigurableFilter;
import html.filter.DecoderFilter;
import html.filter.FilterOption;
import html.filter.FilterState;
import html.filter.ImageFilter;
import valritor.util.VmInfo;
import java.io.File;
import app.io.DataSource;
import app.io.FileStreamAdapter;
import app.net.UrlEncoder;
import valritor.util.StreamCodec;
import java.awt.Image;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import app.awt.LongPoint;
import app.awt.PolygonExt;
import app.image.ImageView2;
import app.io.ServerAccess;
import ji.render.PixelSource;
import ji.v1event.MouseEventRelay;
import valritor.io.DirectoryUtils;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import app.annotate.AnnotationHost;
import app.annotate.KeyMapping;
import app.io.EncodingStream;
import ji.secure.Encryptor;
import valritor.io.IoManager;
import valritor.zip.ZipArchive;
import html.filter.BaseFilter;
import app.net.HttpRequestUtil;
import ji.net.cookie.CookieUtil;
import valritor.io.LicensedClassLoader;
import valritor.io.LoadTask;
import valritor.net.ConnectionSettings;
import valritor.util.jvm;
import java.lang.reflect.Method;
import java.text.BreakIterator;

public final class AppUtil extends TextUtils {
    private static EventSupport eventSupport = new EventSupport();
    public static Rectangle bounds = null;
    public static LoaderContext loaderContext;
    private static boolean loaderInitializing = false;
    public static boolean flagged = false;
    public static String statusText = "";
    public static boolean allowed = true;
    public static boolean ready = false;
    private static boolean pending = false;
    private static boolean checked = false;
    private static boolean useCache = true;
    public static String lastMessage = "";
    public static long startTime = 0L;
    public static long endTime = 0L;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static int mode = 0;
    public static int state = 0;
    public static int level = 0;
    public static int count = 0;
    public static long timestamp = 0L;
    public static byte[] cachedBytes = null;
    public static byte[] bundleBytes = null;
    public static byte[] bufferBytes = null;
    public static String bundleName = null;
    private static boolean initialized = false;
    public static boolean refreshNeeded = false;
    private static boolean loaded = false;
    public static boolean dialogShown = false;
    /**
     * 2097152 bytes, that is 2 x 1024 x 1024 (2 MiB); getCacheLimit hands it out.
     */
    private static long cacheLimit = 2097152L;
    private static boolean primed = false;
    private static boolean secure = false;
    /**
     * Each cached property answer below is paired with a ...Checked flag that records a completed
     * lookup, so a lookup that finished is not repeated for the rest of the process.
     */
    private static boolean mozillaWorkaround = false;
    private static boolean mozillaWorkaroundChecked = false;
    private static boolean mozillaAgent = false;
    private static boolean mozillaAgentChecked = false;
    private static double ratio = 0.5;
    /**
     * hasGifType compares these entries without regard to case; while the array is null its answer
     * is false.
     */
    private static String[] imageTypes = null;
    /**
     * localeCount is the number of rows parseLocals accepted; the seven arrays below are parallel,
     * so index i of each one describes the same locale row.
     */
    private static int localeCount = 0;
    public static String currentLocaleName = null;
    private static String[] localeNames = null;
    private static String[] localeCodes = null;
    private static String[] localeFiles = null;
    private static String[] localeExtras = null;
    private static String[] localeDefaultValues = null;
    private static String[] localeMacValues = null;
    private static String[] localeUnixValues = null;
    private static String preferredLocale = null;
    private static String encoding = null;
    /**
     * 16777216 bytes (16 MiB). bufferSize2 and quarterMemoryLimit are initialised from it further
     * down, after this field, so both start at 4194304.
     */
    private static long memoryLimit = 16777216L;
    public static boolean localsLoaded = false;

    /**
     * Runs the Platform detection steps for the codebase and caches the workaround property
     * between them. The detections run again on every call, but the property lookup is kept in
     * static flags, so later calls with another codebase reuse its first answer.
     */
    public static final void initFromCodebase(String codebase) {
        Platform.detectOs(codebase);
        checkWorkaround(codebase);
        Platform.detectVm(codebase);
        Platform.detectBrowser(codebase);
        Platform.detectToolkit(codebase);
    }

    // Reads the "mozilla.workaround" property once and caches the result
    private static final boolean checkWorkaround(String codebase) {
        String secProp = null;

        if (!mozillaWorkaroundChecked) {
            try {
                // When isJvmCheckEnabled is true the property is not read, yet the checked flag
                // below is still set, so the answer stays false for the rest of the process.
                if (!isJvmCheckEnabled()) {
                    secProp = SecurityProps.getProperty("mozilla.workaround", codebase);
                    if (secProp != null) {
                        // toLowerCaseFor with mask 1 uses English case rules when bit 1 of the
                        // instance's case mask is set. The test is a substring match, so a value
                        // such as "TRUE" or "true;x" turns the workaround on.
                        if (toLowerCaseFor(secProp, 1, codebase).
                                    indexOf("true") >= 0) {
                            mozillaWorkaround = true;
                        }
                    }
                }
                // Reached only when no exception was thrown, so a lookup that failed is tried
                // again on the next call.
                mozillaWorkaroundChecked = true;
            } catch (Exception e) {
            }
        }
        return mozillaWorkaround;
    }

    /**
     * Returns the cached answer without reading the property; it stays false until checkWorkaround
     * has run through initFromCodebase.
     */
    public static final boolean isMozillaWorkaround() {
        return mozillaWorkaround;
    }

    // Reads the "http.agent" property once and caches whether it names mozilla
    public static final boolean isMozillaAgent(String codebase) {
        String agent = null;

        if (!mozillaAgentChecked) {
            try {
                // As with the workaround flag, the property is skipped when isJvmCheckEnabled is
                // true, and the lower-cased substring test makes any agent text containing the
                // searched word count, whatever its case.
                if (!isJvmCheckEnabled()) {
                    agent = SecurityProps.getProperty("http.agent", codebase);
                    if (agent != null) {
                        if (toLowerCaseFor(agent, 1, codebase).
                                    indexOf("mozilla") >= 0) {
                            mozillaAgent = true;
                        }
                    }
                }
                // Set only after a lookup without exception; a failure leaves the flag false, so
                // the lookup runs again on the next call.
                mozillaAgentChecked = true;
            } catch (Exception e) {
            }
        }
        return mozillaAgent;
    }
    
    public static final boolean isNetworkReady(String codebase) {
        return Platform.isNetworkReady(codebase);
    }

    public static final boolean isInstanceEnabled(String codebase) {
        return InstanceSettings.get(codebase).isEnabled();
    }

    public static final long getCacheLimit() {
        return cacheLimit;
    }

    /**
     * Removes child 0 until the container is empty; an exception ends the loop and leaves the
     * remaining children in place. A null panel does nothing.
     */
    public static final void removeAll(Container panel, String codebase) {
        if (panel != null) {
            try {
                while (panel.getComponentCount() > 0) {
                    panel.remove(panel.getComponent(0));
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Exact comparison against "gif" after lower-casing; a null entry in imageTypes throws, which
     * is answered with false.
     */
    public static final boolean hasGifType() {
        try {
            if (imageTypes != null) {
                for (int i = 0; i < imageTypes.length; i++) {
                    if (imageTypes[i].toLowerCase().equals("gif")) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static final void setUseCache(boolean value) {
        useCache = value;
    }
    
    public static final boolean isUseCache() {
        return useCache;
    }
    
    /**
     * Builds the shared jar loader context once per process: it does nothing when loaderContext
     * already exists or no applet is given. Being synchronized, it keeps two applets from building
     * contexts at the same time, and isLoaded, closeContext and getContext take the same class
     * lock.
     */
    public static final synchronized void initLoader(jiApplet applet) {
        try {
            if ((loaderContext == null) && (applet != null)) {
                // The jarClassLoader parameter defaults to true. When ResourceUtil.isSet reports
                // the instance, the parameter is read again with default false, so an absent
                // parameter then turns the jar loader off while an explicit "true" keeps it on.
                boolean useExtLoader =
                    parseBooleanOrDefault(applet.getParameter("jarClassLoader"), true);
                if (useExtLoader) {
                    try {
                        if (ResourceUtil.isSet(applet.getInstanceId(),
                                    false)) {
                            useExtLoader =
                                parseBooleanOrDefault(applet.getParameter("jarClassLoader"), false);
                        }
                    } catch (Throwable t) {
                    }
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
                    jiLogManager.logText(applet.getInstanceId(),
                            "Using ext class loader: " + useExtLoader);
                }
                if (useExtLoader) {
                    try {
                        // Marks the build as running so isLoaded already answers true; the finally
                        // block clears it whatever the outcome.
                        loaderInitializing = true;
                        // When the applet's class loader is a LicensedClassLoader that reports
                        // isLicensed, no new context is built.
                        if (!isLicensedLoader(applet.getClass().
                                    getClassLoader())) {
                            boolean cacheJarMem =
                                parseBooleanOrDefault(applet.getParameter("cacheJarMem"),
                                    true);
                            parseBooleanOrDefault(applet.getParameter("secureClassLoaderThread"),
                                    false);
                            // The archive list comes from the first of "archive", "cache_archive"
                            // and "cache-archive" that is set; each read is guarded on its own, so
                            // a failing lookup only moves on to the next name.
                            String archive = null;
                            try {
                                archive = applet.getParameter("archive");
                            } catch (Exception e) {}
                            if (archive == null) {
                                try {
                                    archive =
                                        applet.getParameter("cache_archive");
                                } catch (Exception e) {}
                            }
                            if (archive == null) {
                                try {
                                    archive =
                                        applet.getParameter("cache-archive");
                                } catch (Exception e) {}
                            }
                            // classpath.jars is split on commas and semicolons and each token
                            // trimmed: "a.jar; b.jar" gives {"a.jar", "b.jar"}. StringTokenizer
                            // returns no empty tokens, so the array sized by countTokens is filled
                            // exactly; with the parameter absent it stays null.
                            String jars =
                                applet.getParameter("classpath.jars");
                            String[] classpathJars = null;
                            if (!StartupUtil.isEmpty(jars)) {
                                StringTokenizer st =
                                    new StringTokenizer(jars, ",;");
                                classpathJars = new String[st.countTokens()];
                                String item;
                                int index = 0;
                                while (st.hasMoreElements()) {
                                    item = st.nextToken();
                                    if (!StartupUtil.isEmpty(item)) {
                                        item = item.trim();
                                    }
                                    classpathJars[index++] = item;
                                }
                            }
                            // acm.jars is split the same way into its own array.
                            String acmJars =
                                applet.getParameter("acm.jars");
                            String[] acmClasspathJars = null;
                            if (!StartupUtil.isEmpty(acmJars)) {
                                StringTokenizer st =
                                    new StringTokenizer(acmJars, ",;");
                                acmClasspathJars =
                                        new String[st.countTokens()];
                                String item;
                                int index = 0;
                                while (st.hasMoreElements()) {
                                    item = st.nextToken();
                                    if (!StartupUtil.isEmpty(item)) {
                                        item = item.trim();
                                    }
                                    acmClasspathJars[index++] = item;
                                }
                            }
                            // Archive names are resolved against the applet's codebase;
                            // cacheJarMem is passed on to the context together with these URLs.
                            URL[] urls =
                                ArchiveUrls.toUrls(applet.getCodeBase(),
                                                   archive,
                                                   ArchiveUrls.DEFAULT,
                                                   null);
                            JarLoaderContext pm =
                                new JarLoaderContext(applet.getClass(),
                                                    urls,
                                                    applet.getCodeBase(),
                                                    cacheJarMem,
                                                    false);
                            // Both jar lists are handed over before start. loaderContext is
                            // assigned only after start returns, so a context whose start throws
                            // is never published and the outer catch logs the failure.
                            pm.setClasspathJars(classpathJars);
                            pm.setAcmJars(acmClasspathJars);
                            pm.start();
                            loaderContext = pm;
                        }
                    } finally {
                        loaderInitializing = false;
                    }
                }
            }
        } catch (java.lang.Throwable ex) {
            jiLogManager.handleException(applet.getInstanceId(),
                                         ex);
        }
    }
    
    /**
     * Closes the shared context when there is one. Otherwise it looks at the class loader of obj
     * and closes that loader's context, so obj must not be null in that case. loaderContext keeps
     * its reference after close, so isLoaded still answers true.
     */
    public static final synchronized void closeContext(String codebase,
                                                  Object obj) {
        if (loaderContext != null) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
                jiLogManager.logText(codebase,
                        "Closing context ready for ACM clear");
            }
            loaderContext.close();
        } else {
            ClassLoader cl = obj.getClass().getClassLoader();
            if (cl instanceof ContextClassLoader) {
                LoaderContext context = ((ContextClassLoader)cl).getContext();
                if (context != null) {
                    context.close();
                }
            }
        }
    }
    
    private static final synchronized LoaderContext getContext() {
        return loaderContext;
    }
    
    public static final synchronized boolean isLoaded() {
        return ((loaderContext != null) || loaderInitializing);
    }
    
    /**
     * Loads through Class.forName, not through the shared context, and creates the object with its
     * public no-argument constructor; an empty name gives null.
     */
    public static final Object newInstance(String name)
            throws Exception {
        Object instance = null;
        Class key = name.length() > 0 ?
            loadClassFrom(name, (LoaderContext)null, (String)null): null;
        if (key != null) {
            instance = key.newInstance();
        }
        return instance;
    }

    /**
     * Same as newInstance but loads through the shared loader context when initLoader has built
     * one; base selects the applet that loadClassFrom reads.
     */
    public static final Object newInstanceFrom(String className, String base)
            throws Exception {
        Object retObject = null;
        Class obj = null;

        if (className.length() > 0) {
            obj = loadClassFrom(className, getContext(), base);
            if (obj != null) {
                retObject = obj.newInstance();
            }
        }
        return retObject;
    }
    
    public static final Class loadClass(String classname)
            throws ClassNotFoundException {
        return loadClassFrom(classname, (LoaderContext)null,
                                    (String)null);
    }

    public static final Class loadClassIn(String classname,
                                              String base)
            throws ClassNotFoundException {
        return loadClassFrom(classname, getContext(), base);
    }
    
    // Loads through the given context's class loader, or the default one when there is none
    public static final Class loadClassFrom(String classname,
                                            LoaderContext pm,
                                            String base)
            throws ClassNotFoundException {
        // With a context, getApplet(base) must find an applet, since its codebase goes into the
        // request; without one, Class.forName uses the loader of this class.
        Class retObj = null;

        if (pm != null) {
            Applet applet = getApplet(base);
            retObj =
                    pm.getClassLoader(new CacheCleaner.Request(base,
                                                         true,
                                                         applet.getCodeBase(),
                                                         null,
                                                         applet),
                                      base).loadClass(classname);
        } else {
            retObj = Class.forName(classname);
        }
        return retObj;
    }
    
    public static final void setPrimed(boolean value) {
        primed = value;
    }

    /**
     * Shows the dialog unless the panel suppresses dialogs, and then sets dialogShown; this method
     * never clears that flag.
     */
    public static final void runGraphic(String base,
                                           String name,
                                           ActivationListener target,
                                           String algid,
                                           DocumentPanel panel) {
        if (!panel.isDialogSuppressed()) {
            DialogUtil.show(base, name, null, null, target, algid, false);
            dialogShown = true;
        }
    }

    /**
     * Maps codes 1, 2 and 3 to messages 305, 306 and 307; any other code, and any failure, gives
     * message 308. For example getMessage(2, base) returns message 306.
     */
    public static final String getMessage(int code, String base) {
        try {
            switch (code) {
                case 1:
                    return MessageResources.getMessage(305, base);
                case 2:
                    return MessageResources.getMessage(306, base);
                case 3:
                    return MessageResources.getMessage(307, base);
                default:
                    return MessageResources.getMessage(308, base);
            }
        } catch (Exception e) {
            return MessageResources.getMessage(308, base);
        }
    }

    public static final void yieldThread() {
        try {
            Thread.yield();
        } catch (Exception e) {
        }
    }
    
    /**
     * All four openConnection variants end in openConnectionImpl; this one passes no base and no
     * listener, and passes showcons as true.
     */
    public static final URLConnection openConnection(URL url,
                                                     boolean agentFlag,
                                                     String codebase)
        throws Exception {
        return openConnection(url, (String)null, agentFlag, codebase,
                              (AttachmentLoader.Listener)null);
    }

    public static final URLConnection openConnection(URL url,
                                                   String base,
                                                   boolean agentFlag,
                                                   String codebase,
                                                   AttachmentLoader.Listener listener)
        throws Exception {
        return openConnectionImpl(url, base, agentFlag, false,
                                  codebase, true, listener);
    }

    public static final URLConnection openConnection(URL url,
                                                   boolean agentFlag,
                                                   String codebase,
                                                   boolean showcons)
        throws Exception {
        return openConnectionImpl(url, (String)null, agentFlag, false, codebase, showcons,
                                  (AttachmentLoader.Listener)null);
    }

    /**
     * Identical to the first overload except that the uncached flag is true.
     */
    public static final URLConnection openUncachedConnection(URL url0,
                                                             boolean agentFlag,
                                                             String codebase)
        throws Exception {
        return openConnectionImpl(url0, (String)null, agentFlag, true,
                                  codebase, true, (AttachmentLoader.Listener)null);
    }
    
    private static final URLConnection openConnectionImpl(URL url,
                                                   String base,
                                                   boolean agentFlag,
                                                   boolean uncachedFlag,
                                                   String codebase,
                                                   boolean showcons,
                                                   AttachmentLoader.Listener listener)
        throws Exception {
        // ConnectionOptions receives codebase as its name, showcons as the answer of
        // isOutputRequest, listener as the connection customiser, base as the Accept header value
        // and uncachedFlag as the answer of useLanguageHeaders; ConnectionHelper does the opening
        // and retrying.
        return ConnectionHelper.openConnectionWithRetry(url,
                            agentFlag,
                            new ConnectionOptions(codebase,
                                                          showcons,
                                                          listener,
                                                          base,
                                                          uncachedFlag));
    }

    // Adds the client codebase as a request header on HTTP connections
    public static final void setClientCodebase(URLConnection conn,
                                                 String codebase) {
        if ((conn != null) && (conn instanceof HttpURLConnection)) {
            URL expectedURL = null;
            try {
                // A failure to find the client codebase is only logged, and only with net tracing
                // on; the header is then left out.
                expectedURL = Config.getClientCodebase(codebase);
            } catch(Throwable t) {
                if (jiLogManager.isTraceNet()) {
                    jiLogManager.logText(codebase,
                        System.currentTimeMillis() +
                        "> Net: Unable to retrieve client codebase");
                }
            }
            try {
                if (expectedURL != null) {
                    String str = expectedURL.toExternalForm();
                    if (!StartupUtil.isEmpty(str)) {
                        // The address is encoded with HeaderEncoder before it becomes the
                        // X-Client-Codebase header. Errors here, such as setRequestProperty on a
                        // connection that is already connected, are swallowed.
                        str = HeaderEncoder.encode(str);
                        conn.setRequestProperty("X-Client-Codebase", str);
                    }
                }
            } catch(Throwable t) {
            }
        }
    }
    
    /**
     * True only when the instance has DocumentFlags, a non-empty CHECK_KEY string, Config allows
     * the check and the CHECK_FLAG option is on.
     */
    public static final boolean canCheck(String codebase) {
        boolean val = false;
        DocumentFlags rtp = null;
        
        rtp = DocumentFlags.forKey(codebase);
        if ((rtp != null) && !isEmpty(rtp.getStringFor(DocumentFlags.CHECK_KEY)) && Config.isCheckEnabled(codebase)
                && rtp.getBoolOption(DocumentFlags.CHECK_FLAG)) {
            val = true;
        }
        return val;
    }
    
    /**
     * Like canCheck but without the boolean option: flags present, a non-empty ALLOW_KEY string
     * and Config.isAllowEnabled.
     */
    public static final boolean isAllowed(String codebase) {
        boolean val = false;
        DocumentFlags rtp = null;
        
        rtp = DocumentFlags.forKey(codebase);
        if ((rtp != null) && !isEmpty(rtp.getStringFor(DocumentFlags.ALLOW_KEY)) && Config.isAllowEnabled(codebase)) {
            val = true;
        }
        return val;
    }
    
    /**
     * The code is normalized first; a blank code or "-" leaves the previous preference in place,
     * and any other value replaces it.
     */
    public static final void setLocaleName(String code) {
        code = normalize(code);
        if (!isEmpty(code)) {
            if (!code.equals("-")) {
                preferredLocale = code;
            }
        }
    }

    /**
     * Answers "mac" on a Mac, "win" on Windows and "uni" otherwise; an exception during detection
     * answers "win".
     */
    public static final String getPlatformName(String codebase) {
        try {
            if (Platform.isMac(codebase)) {
                return "mac";
            } else if (Platform.isMac(codebase) ||
                       Platform.isWindows()) {
                return "win";
            } else {
                return "uni";
            }
        } catch (Exception e) {
            return "win";
        }
    }

    // Looks up a locale, falling back from "xx-yy" to "xx_yy" and then to "xx"
    public static final String getLocalized(String locale,
                                             String codebase) {
        // A null locale gives null, as does debugEnabled, which loadLocals sets when the table
        // could not be loaded.
        if (locale == null) {
            return null;
        }

        if (debugEnabled) {
            return null;
        }

        try {
            // Chinese locales are mapped before lookup: zh-tw, zh-hk and zh-mo, with '-' or '_',
            // become "zh_tw", and any other code starting with "zh" becomes "zh_cn". For example
            // "zh-HK" is looked up as "zh_tw" and "zh" as "zh_cn".
            String lookup = locale.toLowerCase(); // determine language and country
            String result = null;
            if (lookup != null) {
                if (lookup.replace('-', '_').equals("zh_tw")) {
                    lookup = "zh_tw";
                } else if (lookup.replace('-', '_').equals("zh_hk")) {
                    lookup = "zh_tw";
                } else if (lookup.replace('-', '_').equals("zh_mo")) {
                    lookup = "zh_tw";
                } else if (lookup.startsWith("zh")) {
                    lookup = "zh_cn";
                }
            }
            
            // loadLocals parses the table before each lookup. findLocale also applies the matching
            // row's system properties and sets currentLocaleName, so a successful lookup has side
            // effects.
            loadLocals(codebase);
            result = findLocale(lookup, codebase);
            
            // The fallbacks narrow the code step by step: "de-AT" is tried as "de-at", then
            // "de_at", then "de". The first match wins, and null means no form matched any row.
            if (result == null) {
                if (lookup.indexOf("-") > -1) {
                    lookup = lookup.replace('-', '_');
                    result = findLocale(lookup, codebase);
                }
                if (result == null) {
                    int pos = lookup.indexOf('_');
                    if (pos > -1) {
                        lookup = lookup.substring(0,pos);
                        result = findLocale(lookup, codebase);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            jiLogManager.handleException(codebase, e);
        }
        return null;
    }
    
    /**
     * Linear scan over localeCodes, which parseLocals lower-cased, so the lookup must be lower
     * case too. On a match the row's default value is applied first, then the Mac value on a Mac
     * or the Unix value on a platform that is neither Mac nor Windows; Windows gets only the
     * default.
     */
    private static final String findLocale(String lookup, String codebase) {
        try {
            for (int ii = 0; ii < localeCount; ii++) {
                if (localeCodes[ii].equals(lookup)) {
                    // The returned name is the row's file column without folder and extension, for
                    // example "res/de.txt" gives "de".
                    String result = stripExtension(localeFiles[ii]);
                    applyLocaleValue(localeDefaultValues[ii]);
                    if (Platform.isMac(codebase)) {
                        applyLocaleValue(localeMacValues[ii]);
                    } else if (!Platform.isMac(codebase) &&
                               !Platform.isWindows()) {
                        applyLocaleValue(localeUnixValues[ii]);
                    }
                    currentLocaleName = localeNames[ii];
                    return result;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(codebase, e);
        }
        return null;
    }
    
    // Returns the file name without its directory and extension
    private static final String stripExtension(String original) {
        // The starting value is always replaced. The cut is at the first dot after the last slash,
        // so "lang/msg.de.txt" gives "msg"; a name without a dot throws, which the catch in
        // findLocale turns into a null result.
        String noExt = "test.v1";
        int posv1 = original.lastIndexOf("/");
        if (posv1 >= 0) {
            String afterSlash = original.substring(posv1 + 1);
            noExt = afterSlash.substring(0, afterSlash.indexOf("."));
        } else {
            noExt = original.substring(0, original.indexOf("."));
        }
        return noExt;
    }
    
    /**
     * Supplies the locale table bytes in advance: loadLocals then parses these and does not fetch
     * locals.txt.
     */
    public static final void setArchive(byte[] storage) {
        cachedBytes = storage;
    }

    public static final void setBundle(byte[] storage,
                                         String name) {
        bundleBytes = storage;
        bundleName = name;
    }
    
    public static final void setResources(byte[] storage) {
        bufferBytes = storage;
    }

    /**
     * Returns null when the table was parsed or lookups are disabled, and the exception text when
     * loading failed.
     */
    public static final String loadLocals(String codebase) {
        try {
            if (!debugEnabled) {
                CodecSettings codecs = new CodecSettings();

                // The fetch runs only while cachedBytes is null; once bytes are held, every call
                // parses them again.
                if (cachedBytes == null) {
                    cachedBytes =
                        jiRepository.load(10, "locals.txt",
                                                      Config.getResourceBase(),
                                                      3,
                                                      null,
                                                      null,
                                                      codebase,
                                                      codecs);
                }
                if (cachedBytes != null) {
                    parseLocals(cachedBytes);
                } else {
                    // No bytes could be loaded: debugEnabled makes later getLocalized calls return
                    // null and stops this method from fetching again.
                    debugEnabled = true;
                }
            }
        } catch (Exception e) {
            debugEnabled = true;
            e.printStackTrace();
            return e.toString();
        }
        return null;
    }
    
    // Parses lines of seven quoted, comma separated columns into the locale tables
    private static final void parseLocals(byte[] localFile) {
        try {
            ItemList cl0 = new ItemList("jiUtil2");
            ItemList cl1 = new ItemList("jiUtil3");
            ItemList cl2 = new ItemList("jiUtil4");
            ItemList cl3 = new ItemList("jiUtil5");
            ItemList cl4 = new ItemList("jiUtil6");
            ItemList cl5 = new ItemList("jiUtil7");
            ItemList cl6 = new ItemList("jiUtil8");
            
            // The bytes are rewritten in place, which also changes cachedBytes: each line feed
            // (10) becomes a comma (44) and any other control byte a space. The whole file then
            // reads as one comma list consumed in groups of seven, so values cannot contain
            // commas.
            for (int ii = 0; ii < localFile.length; ii++) {
                if (localFile[ii] == 10) {
                    localFile[ii] = 44;
                } else if (localFile[ii] < 32) {
                    localFile[ii] = 32;
                }
            }
            StringTokenizer st = new StringTokenizer(new String(localFile), ",");
            int numTok = st.countTokens();
            String s0 = null;
            String s1 = null;
            String s2 = null;
            String s3 = null;
            String s4 = null;
            String s5 = null;
            String s6 = null;

            for (int ii = 0; ii < numTok; ii = ii + 7) {
                s0 = s1 = s2 = s3 = s4 = s5 = s6 = null;
                try {
                    s0 = unquote(st.nextToken());
                    s1 = unquote(st.nextToken());
                    s2 = unquote(st.nextToken());
                    s3 = unquote(st.nextToken());
                    s4 = unquote(st.nextToken());
                    s5 = unquote(st.nextToken());
                    s6 = unquote(st.nextToken());
                } catch (Exception e) {
                }
                if ((s0 != null) && 
                    (s1 != null) &&
                    (s2 != null) &&
                    (s3 != null) &&
                    (s4 != null) &&
                    (s5 != null) &&
                    (s6 != null)) {
                    cl0.add(s0);
                    cl1.add(s1);
                    cl2.add(s2);
                    cl3.add(s3);
                    cl4.add(s4);
                    cl5.add(s5);
                    cl6.add(s6);
                } else {
                    System.out.println("Incorrect file format: line " + (ii/7 + 1));
                    System.out.println(s0 + ", " + s1 + ", " + s2 +
                                       ", " + s3 + ", " + s4 +
                                       ", " + s5 + ", " + s6);
                    break;
                }
            }
            
            // The arrays are rebuilt only when at least one row was accepted; with none, the old
            // arrays stay but localeCount is 0, so findLocale matches nothing.
            localeCount = cl0.size();
            if (localeCount > 0) {
                localeNames = new String[localeCount];
                localeCodes = new String[localeCount];
                localeFiles = new String[localeCount];
                localeExtras = new String[localeCount];
                localeDefaultValues = new String[localeCount];
                localeMacValues = new String[localeCount];
                localeUnixValues = new String[localeCount];
                for (int ii = 0; ii < localeCount; ii++) {
                    localeNames[ii] = (String)cl0.get(ii);
                    // Column order: 1 display name, 2 code (lower-cased for findLocale), 3 extra,
                    // 4 file, 5 default value, 6 Mac value, 7 Unix value.
                    localeCodes[ii] = (String)cl1.get(ii);
                    if (localeCodes[ii] != null) {
                        localeCodes[ii] = localeCodes[ii].toLowerCase();
                    }
                    localeExtras[ii] = (String)cl2.get(ii);
                    localeFiles[ii] = (String)cl3.get(ii);
                    localeDefaultValues[ii] = (String)cl4.get(ii);
                    localeMacValues[ii] = (String)cl5.get(ii);
                    localeUnixValues[ii] = (String)cl6.get(ii);
                }
            }

            // Set even when no row was accepted.
            localsLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns the text between the first pair of double quotes, or null
    private static final String unquote(String value) {
        String result = null;
        if (value != null) {
            // For example a token holding "de" in quotes with spaces around gives de, a pair of
            // quotes with nothing between gives the empty string, and a token without any quote
            // gives null.
            int pos = value.indexOf("\"");
            if (pos >= 0) {
                String sub = value.substring(pos + 1);
                pos = sub.indexOf("\"");
                if (pos >= 0) {
                    result = sub.substring(0, pos);
                }
            }
        }
        return result;
    }

    /**
     * Below 1024 the value is shown in bytes with a space before the unit; above, the kilobyte or
     * megabyte unit follows the number directly. The fraction is the remainder in hundredths,
     * truncated: 1536 gives "1.50", 1100 gives "1.07" because 76 * 100 / 1024 is 7, and 2048 gives
     * "2" with no fraction.
     */
    public static final String formatSize(long value,
                                          String codebase) {
        long k = 0L;
        long l = 0L;
        
        if (value < 1024L) {    // bytes
            return "" + value + " " + MessageResources.getMessage(312, codebase);
        } else if (value < 1048576L) {  // Kilobytes
            k = value/1024L;
            l = ((value-(k*1024L))*100L)/1024L;
            if (l < 10L) {
                if (l != 0L) {
                    return "" + k + ".0" + l + MessageResources.getMessage(313, codebase);
                } else {
                    return "" + k + MessageResources.getMessage(313, codebase);
                }
            } else {
                return "" + k + "." + l + MessageResources.getMessage(313, codebase);
            }
        } else {        // Megabytes
            // Megabytes work the same way: 5500000 leaves 257120 over 5 MiB, and 25712000 /
            // 1048576 is 24, giving "5.24".
            k = value/1048576L;
            l = ((value-(k*1024L*1024L))*100)/1048576L;
            if (l < 10L) {
                if (l != 0L) {
                    return "" + k + ".0" + l + MessageResources.getMessage(314, codebase);
                } else {
                    return "" + k + MessageResources.getMessage(314, codebase);
                }
            } else {
                return "" + k + "." + l + MessageResources.getMessage(314, codebase);
            }
        }
    }

    /**
     * Same as formatSize except that kilobytes are truncated to whole numbers, so 1536 gives "1";
     * megabytes keep two decimals.
     */
    public static final String formatSizeShort(long value,
                                          String codebase) {
        long k = 0L;
        long l = 0L;
        
        if (value < 1024L) {    // bytes
            return "" + value + " " + MessageResources.getMessage(312, codebase);
        } else if (value < 1048576L) {  // Kilobytes
            k = value/1024L;
            return "" + k + MessageResources.getMessage(313, codebase);
        } else {        // Megabytes
            k = value/1048576L;
            l = ((value-(k*1024L*1024L))*100)/1048576L;
            if (l < 10L) {
                if (l != 0L) {
                    return "" + k + ".0" + l + MessageResources.getMessage(314, codebase);
                } else {
                    return "" + k + MessageResources.getMessage(314, codebase);
                }
            } else {
                return "" + k + "." + l + MessageResources.getMessage(314, codebase);
            }
        }
    }

    // Matches target against a pattern where '*' is any sequence and '?' any single character
    public static final boolean wildcardMatch(String target, String pattern) {
        int patternIndex = 0;

        // Matching is case-sensitive and both strings must be non-null. Each '?' and each literal
        // character consume exactly one target character.
        for (int ii = 0; ii < target.length(); ii++) {
            // pattern exhausted while target characters remain
            if (patternIndex >= pattern.length()) {
                return false;
            }
            char controlChar = pattern.charAt(patternIndex);
            char targetChar = target.charAt(ii);
            switch (controlChar) {
                case '*':
                    // A '*' that ends the pattern matches whatever is left of the target.
                    if (patternIndex >= pattern.length()-1) {
                        return true;
                    }
                    // Otherwise every suffix of the target from here on is tried against the rest
                    // of the pattern, so "report.txt" against "*.txt" succeeds once the suffix
                    // ".txt" is reached; each further star nests another level of this search.
                    for (int jj = ii; jj < target.length(); jj++) {
                        String restOfTarget = target.substring(jj);
                        String restOfPattern = pattern.substring(patternIndex+1);
                        boolean result = wildcardMatch(restOfTarget, restOfPattern);
                        if (result) {
                            return true;
                        }
                    }
                    return false;
                case '?':
                    patternIndex++;
                    break;
                default:
                    if (targetChar != controlChar) {
                        return false;
                    }
                    patternIndex++;
                    break;
            }
        }
        // target exhausted; the rest of the pattern may only be '*' characters
        int counter = patternIndex;
        for (; counter < pattern.length(); counter++) {
            if (pattern.charAt(counter) == '*') {
                continue;
            } else {
                break;
            }
        }
        // So "abc" matches "abc**" but not "abc?", because '?' needs a character.
        if (counter == pattern.length()) {
            return true;
        }
        return false;
    }

    // '#' matches a digit, '@' a non-digit and '*' any single character
    public static final boolean matchPattern(String val,
                                              String pattern) {
        // If there are no wildcard characters, use simple equals
        if ((pattern.indexOf("#") < 0) &&
            (pattern.indexOf("@") < 0) &&
            (pattern.indexOf("*") < 0)) {
            return val.equals(pattern);
        }
        // With wildcards, lengths must agree and each position is tested on its own: "AB12"
        // matches "@@##" while "A1" does not match "##". A character equal to the pattern's
        // character always passes, even a literal '#'.
        if (val.length() != pattern.length()) {
            return false;
        }
        char[] valueChars = val.toCharArray();
        char[] patternChars = pattern.toCharArray();
        
        for (int ii = 0; ii < val.length(); ii++) {
            if (valueChars[ii] != patternChars[ii]) {
                if (patternChars[ii] == '#') {
                    if (!Character.isDigit(valueChars[ii])) {
                        return false;
                    }
                } else if (patternChars[ii] == '@') {
                    if (Character.isDigit(valueChars[ii])) {
                        return false;
                    }
                } else if (patternChars[ii] != '*') {
                    return false;
                }
            }
        }
        return true;
    }

    // Returns an int representing the inverse of the input RGB color value,
    // keeping the alpha bits unchanged
    public static final int invertColor(int rgb) {
        // Each colour channel becomes 255 minus itself while the alpha byte is kept: 0xFF102030
        // gives 0xFFEFDFCF.
        return ((rgb & 0xff000000) |
            ((255- ((rgb & 0xff0000) >> 16)) << 16) |
            ((255- ((rgb & 0xff00) >> 8)) << 8) |
            (255 - (rgb & 0xff)));
    }

    // Returns an opaque Color representing the inverse of the input Color
    public static final Color invertColor(Color c) {
        return new Color(invertColor(c.getRGB()));
    }

    // Return a normalized angle
    public static final double normalizeAngle(double angle) {
        // Adds or subtracts whole turns until the angle lies from 0 inclusive to 360 exclusive:
        // -30 gives 330 and 725 gives 5. Each loop step removes one turn, so very large angles
        // take many steps.
        double retval = angle;
        while (retval >= 360.0) {
            retval = retval - 360.0;
        }
        while (retval < 0.0) {
            retval = retval + 360.0;
        }
        return retval;
    }
    
    /**
     * Set by setReady and read by isReady and isReadyFor.
     */
    private static boolean jiInitialized = false;
    
    /**
     * One handler shared by every window: installKeyListener loads its bindings once, and the
     * register, bind, unbind and enable methods below all act on it.
     */
    private static KeyHandler utilEvents = new KeyHandler("jiUtil");
    private static EventHandler eventHandler = new EventHandler();

    /**
     * A quarter of memoryLimit, 4194304 bytes, since memoryLimit is initialised earlier in the
     * class.
     */
    private static long bufferSize2 = memoryLimit / 4;

    /**
     * 0 allows reading only, 1 writing only and 2 both, as isReadable and isWritable read it.
     */
    private static int accessMode = 2;
    public static String title = null;
    public static String appName = "";
    public static String agentName = "";
    public static String documentId = "";
    private static String lastError = null;

    /**
     * Created on first use by getParentId; maps a component's hashCode text to the resource name
     * of its enclosing document panel.
     */
    public static ItemList parentIdCache = null;
    public static boolean enabled = true;
    
    public static boolean missingFileShown = false;
    public static int counter = 0;
    public static int bestFitCount = 0;
    public static int pendingCount = 0;
    public static int completedCount = 0;
    
    private static boolean suppressFonts = false;
    
    public static int blockSize = 0;
    
    private static KeyHook keyHook = null;
    private static int nesting = 0;
    
    public static Thread currentThread = null;
    public static boolean active = false;
    public static long lastStart = 0;
    
    
    public static final void setTitle(String s) { title = s; }
    public static final String getTitle() { return title; }

    /**
     * Values other than 0, 1 and 2 are ignored and the mode stays as it was.
     */
    public static final void setAccessMode(int newAccessMode) {
        if (newAccessMode == 0 || newAccessMode == 1 || newAccessMode == 2)
            accessMode = newAccessMode;
    }
    public static final boolean isReadable() { return accessMode == 0 || accessMode == 2; }
    public static final boolean isWritable() { return accessMode == 1 || accessMode == 2; }
    public static long bytesRead = 0;
    public static long bytesWritten = 0;
    public static long readTime = 0;
    public static long writeTime = 0;
    public static long totalTime = 0;
    
    /**
     * Negative angles are raised by whole turns first. Only exact right angles survive and
     * anything else maps to 0: -90 gives 270, 450 gives 90 and 45 gives 0.
     */
    public static final int normalizeRightAngle(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        
        switch (angle % 360) {
            case 0: return 0;
            case 90: return 90;
            case 180: return 180;
            case 270: return 270;
            default: return 0;
        }
    }
    
    public static final int parseLeadingInt(String str, int defaultVal, boolean allowDec) {
        if (str == null) return defaultVal;
        if (str.length() == 0) return defaultVal;
        
        // With allowDec the text from the first dot on is dropped, so "12.7" parses as 12; a dot
        // at index 0 is not cut, so ".5" reaches toInt whole.
        if (allowDec) {
            int idx = str.indexOf(".");
            if (idx > 0) str = str.substring (0, idx);
        }

        
        return toInt (str, defaultVal);
    }
    
    /**
     * Picks the TEXT_SETTING or the NUMERIC_SETTING integer option of the given type.
     */
    public static final int lookupResource(boolean isNumeric, String type) {
        if (!isNumeric)
            return DocumentFlags.getIntOption(type, DocumentFlags.TEXT_SETTING);
        else
            return DocumentFlags.getIntOption(type, DocumentFlags.NUMERIC_SETTING);
    }
    
    
    
    /**
     * Always ends with an exception; the dialog appears only once per process, guarded by
     * missingFileShown. A null key falls back to defaultKey for the name.
     */
    public static final void reportMissingFile(String key, String defaultKey, String messageTxt, String supportId) throws Exception {
        String name = key == null ? defaultKey : key;
            
        if (!missingFileShown) {
            // A null message becomes "<name> not found", a given one has defaultKey replaced by
            // key. Only on the first call is the advice text appended, so later calls throw with
            // the plain message.
            if (messageTxt == null) {
                messageTxt = name + " not found";
            } else {
                if (key != null) {
                    messageTxt = replaceAll(messageTxt, defaultKey, key);
                }
            }
            
            messageTxt += "\n\nPlease ensure the above file exists before using this version of viewONE";
            
            DialogUtil.showMessage(messageTxt, null, supportId);
            
            missingFileShown = true;
        }
        
        if (messageTxt == null) {
            throw new Exception(name + " not found");
        } else {
            throw new Exception(messageTxt);
        }
    }

    /**
     * Drops every character Character.isISOControl reports, that is U+0000 to U+001F and U+007F to
     * U+009F; a null string throws.
     */
    public static final String stripControlChars(String str) {
        StringBuffer buffer = new StringBuffer();
        char[] chars = str.toCharArray();
        
        for (int i = 0; i < chars.length; i++) {
            if (!Character.isISOControl(chars[i])) {
                buffer.append(chars[i]);
            }
        }
        
        return buffer.toString();
    }

    // Trims surrounding spaces, then drops blanks, control characters, dots and path separators
    public static final String sanitizeName(String str) {
        String result = str;
        
        try {
            if (result != null) {
                // Leading and trailing spaces go first; then dots, slashes, backslashes and blanks
                // are dropped everywhere, so " a/b.c " gives "abc". A null string is returned as
                // null.
                while (result.startsWith(" ")) {
                    result = result.substring(1);
                }
                while (result.endsWith(" ")) {
                    result = result.substring(0, result.length() - 1);
                }
                
                char[] chars = result.toCharArray();
                result = "";
                for (int i = 0; i < chars.length; i++) {
                    if ((chars[i] & 0xFF) > 32 && chars[i] != '.' && chars[i] != '/' && chars[i] != '\\') {
                        result = result + chars[i];
                    }
                }
            }
        } catch (Exception e) {}
        
        return result;
    }

    public static final String capitalize(String str) {
        String result = str;
        
        try {
            if (result != null) {
                // Upper-cases the whole string and keeps only its first character from that:
                // "hello" gives "Hello". An empty string throws inside and is returned unchanged.
                result = str.toUpperCase().substring(0, 1) + str.substring(1);
            }
        } catch (Exception e) {}
        
        return result;
    }

    /**
     * With the key hook enabled, one AwtKeyHook is created and installed on the first window
     * passed in, and later windows rely on that hook. Without the hook option, or when creating or
     * installing it throws on that first call, the shared handler is added as a plain key
     * listener. Bindings load from the document's key path only on the first call in the process,
     * guarded by active.
     */
    public static final void installKeyListener(String documentId, Component window) {
        boolean hooked = false;                    
        
        try {
            if (Platform.isKeyHookEnabled()) {
                if (keyHook == null) {
                    keyHook = new AwtKeyHook();
                    keyHook.setHandler(utilEvents);
                    keyHook.install(window);
                }
                
                hooked = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (!hooked) {
            window.addKeyListener(utilEvents);
        }
        
        if (!active) {
            utilEvents.load(Config.keyPathOf(documentId));
            active = true;
        }
    }

    /**
     * The hook is uninstalled only while nesting is 0; incrementNesting raises it on each viewer
     * start, so once a start has been counted the hook stays installed. keyHook keeps its
     * reference after uninstall. Without the hook option the plain listener is removed.
     */
    public static final void removeKeyListener(String docId, Component window) {
        boolean hooked = false;                    
        
        if (Platform.isKeyHookEnabled()) {
            if (keyHook != null) {
                if (nesting == 0) {
                    keyHook.uninstall();
                }
            }
            
            hooked = true;
        }
        
        if (!hooked && window != null) {
            window.removeKeyListener(utilEvents);
        }
    }

    public static final void addKeyListener(KeyListener window, Component panel) {
        
        // The panel's own key handling is detached for a BasePanel, or cancelled for a BaseTask,
        // before the listener and the panel are registered together.
        if (panel instanceof BasePanel) {
            ((BasePanel) panel).detachKeyListener();
        } else if (panel instanceof BaseTask) {
            ((BaseTask) panel).cancel();
        }
        
        utilEvents.register(window, panel);
    }
    
    public static final void registerListener(KeyListener kl) {
        utilEvents.register(kl);
    }
    
    public static final void bindKey(int keyCode, Component panel) {
        utilEvents.bind(keyCode, panel);
    }
    
    public static final void unbindKey(int keyChar, Component window) {
        utilEvents.unbind(keyChar, window);
    }
    
    public static final void attachKeys(DocumentPanel panel) {
        utilEvents.register((Component) panel);        
    }
    
    public static final void setKeysEnabled(boolean enabled) {
        utilEvents.setEnabled(enabled);
    }
    
    /**
     * Returns the whole body of the URL or null. A negative length asks the server for the content
     * length; a length of zero or less, a missing connection or any exception all give null. type
     * is the instance key for options and the log.
     */
    public static final byte[] fetchUrl(URL aURL, ActivationListener jmc, int length, String type) throws Exception {
        try {
            if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "URL: URLFile " + aURL + "...");
            
            URLConnection urlc = openConnection(aURL, true, type);
            
            if (urlc == null) {
                return null;
            }
            
            if (length < 0) {
                length = getConnectionLength(urlc, type);
            }
            
            if (length <= 0) {
                return null;
            }
            
            return readConnection(urlc, jmc, length, aURL.toString(), null, type);
        } catch (Exception e) {}
        
        return null;
    }
    
    /**
     * Opens a connection only to ask for its content length; any failure gives 0. encoding appears
     * only in the trace message.
     */
    public static final int getUrlSize(URL aURL, String type, String encoding) throws Exception {
        try {
            if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "(" + encoding + ") URL: Retieving URL Size...");
            
            URLConnection urlc = openConnection(aURL, true, type);
            
            if (urlc == null) {
                return 0;
            }
            
            return getConnectionLength(urlc, type);
        } catch (Exception e) {}
        
        return 0;
    }
    
    /**
     * Every pixel whose RGB equals aColor's RGB, and every pixel with alpha 0, becomes a OR
     * bColor's RGB, so a should carry the alpha bits. totalPixels and factor only gate the call;
     * the whole array is processed. Example: aColor white, bColor red and a 0xFF000000 turn
     * 0x00FFFFFF into 0xFFFF0000.
     */
    public static final boolean recolorPixels(int[] pixels, int totalPixels, int factor, Color aColor, Color bColor, int a) {
        boolean changed = false;
        
        try {
            if (pixels != null && totalPixels > 0 && factor > 0) {
                
                int source = aColor.getRGB() & 0xFFFFFF;
                int target = bColor.getRGB() & 0xFFFFFF;
                
                for (int i=0;i<pixels.length;i++) {
                    
                    if ((pixels[i] & 0xFFFFFF) == source) {
                        pixels[i] = a | target;
                        changed = true;
                    } else if ((pixels[i] & 0xFF000000) == 0) {
                        // fully transparent pixels also take the target colour
                        pixels[i] = a | target;
                        changed = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return changed;
    }
    
    
    public static final int getConnectionLength(URLConnection urlc, String type) throws Exception {
        return ConnectionHelper.retrieveContentLength(urlc, true, type);
    }

    public static final byte[] readConnection(URLConnection urlc, ActivationListener jmc, int length, String uri, String fileName, String type) throws Exception {
        return readConnection(urlc, jmc, length, uri, fileName, type, true);
    }
    
    /**
     * Reads the connection's body. With fileName it streams through a DocumentSource chunk by
     * chunk; with forceMemory and no file it fills one array of the full length. The listener gets
     * progress events (4 and 14, in percent), one delay warning (9) once the wait time passes and
     * a closing event (10) if warned. Exceptions are logged, not thrown, and the data read so far
     * is returned.
     */
    public static final byte[] readConnection(URLConnection urlc, ActivationListener jmc, int requestedLength, String uri, String fileName, String type, boolean forceMemory) throws Exception {
        byte[] buf = null;
        DocumentSource so = null;
        boolean doContinue = true;
        boolean warned = false;
        long startTime = System.currentTimeMillis();
        // NET_MAX_WAIT and _READY_TIME read the same option: the first times the warning in the
        // trailing read, the second in the main loop.
        int NET_MAX_WAIT = DocumentFlags.getIntOption(type, DocumentFlags.NET_WAIT_TIME);
        int length;
        
        if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Connection: Reading connection...");
        if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Connection: Retrieving " + uri + "...");
        
        // A negative requestedLength asks the server for the length; it also decides below whether
        // left-over bytes are read after the main loop.
        if (requestedLength < 0) {
            length = getConnectionLength(urlc, type);
        } else {
            length = requestedLength;
        }
        
        if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Connection: Retrieving " + length + " bytes...");
        
        InputStream is = null;
        try {
            // The read size starts at 2 KiB and never exceeds 100 KiB; activeWrites counts
            // consecutive fast, full reads.
            int initialRate = 2 * 1024;
            int maxRate = 100 * 1024;
            int readRate = initialRate;
            int activeWrites = 0;
            int _READY_TIME = DocumentFlags.getIntOption(type, DocumentFlags.NET_WAIT_TIME);
            
            if (fileName != null) {
                so = new DocumentSource(fileName, true, false, 0, false, false, type);
            }
            
            // A positive SIMULATED_DELAY option pauses for that many milliseconds after every
            // read.
            int simState = DocumentFlags.getIntOption(type, DocumentFlags.SIMULATED_DELAY);
            if (simState > 0) {
                jiLogManager.logText(type, "> readFromConnection(): Applying simulated delay to resource file of " + simState + " milliseconds");
            }
            
            // The body is read more than once only when file mode finds more data than the length
            // announced, through doContinue below.
            while (doContinue) {
                doContinue = false;
                
                // File mode, and memory mode without forceMemory, read into a chunk of readRate
                // bytes; forced memory mode allocates the whole length at once.
                if (so != null || !forceMemory) {
                    buf = new byte[readRate];
                } else {
                    buf = new byte[length];
                }
                
                if (buf != null) {
                    if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Retrieving...");
                    
                    is = urlc.getInputStream();
                    int totalRead = 0;
                    int n = 0;
                    
                    if (is != null) {
                        
                        long readStart = System.currentTimeMillis();
                        
                        // In file mode the loop runs until the announced length has passed through
                        // the chunk, in memory mode until the array is full. thresh is 1 % of that
                        // size and paces the progress events.
                        int expectedSize = (so != null) ? length : buf.length;
                        int thresh = expectedSize / 100;
                        int updCount = thresh;
                        
                        // Stops at the expected size or when read returns -1 at the end of the
                        // stream.
                        while (totalRead < expectedSize && n >= 0) {
                            // Memory mode writes at offset totalRead and never asks for more than
                            // the space left; file mode always reads to offset 0 and writes the
                            // chunk out at once.
                            if (so == null) {
                                readRate = Math.min(readRate, (buf.length - totalRead));
                                n = is.read(buf, totalRead, readRate);
                            } else {
                                n = is.read(buf, 0, readRate);
                            }
                            
                            // The simulated pause follows every read, the last one included.
                            if (simState > 0) {
                                jiLogManager.logText(type, "> readFromConnection(): Simulated delay " + simState + " milliseconds");
                                if (jiLogManager.monitorWaitLoops) jiLogManager.logText(type, "RFC Sleep2...");
                                StartupUtil.pause(simState, 59, type);
                                if (jiLogManager.monitorWaitLoops) jiLogManager.logText(type, "RFC Sleep2a...");
                            }
                            
                            
                            // Only positive counts advance; a read of 0 leaves the totals
                            // unchanged and the loop goes on.
                            if (n > 0) {
                                if (so != null) {
                                    so.write(buf, 0, n);
                                }
                                
                                totalRead += n;
                                updCount -= n;
                            }
                                
                            if (DocumentFlags.getBoolOptionValue(type, DocumentFlags.SLOW_READ)) {
                                StartupUtil.pause(100, 35, type);
                            }
                            
                            // grow the read size while full reads keep arriving quickly, shrink it otherwise
                            if (System.currentTimeMillis() - readStart < 400 && n >= readRate) {
                                // readStart is taken once before the loop, so a read counts as
                                // fast only within the first 400 ms of the pass; after that every
                                // read resets the counter.
                                activeWrites++;
                            } else {
                                activeWrites = 0;
                                
                                // The delay warning (event 9) is sent at most once, when the whole
                                // call has run longer than the wait option and the body is over 2
                                // KiB; the finally block then sends event 10.
                                if (System.currentTimeMillis() - startTime > _READY_TIME && warned == false && length > 2*1024) {
                                    
                                    try {
                                        if (jmc != null) jmc.onActivate(new Event (jmc, 9, ""));
                                        warned = true;
                                    } catch (Exception e) {
                                        
                                    }
                                }
                            }
                            
                            // After more than three fast, full reads in a row the size doubles on
                            // each further one up to 100 KiB: 2, 4, 8 up to 64, then 100 KiB.
                            // Otherwise it halves but not below 2 KiB, so the first three reads
                            // stay at 2 KiB.
                            if (activeWrites > 3) {
                                readRate = Math.min(maxRate, readRate * 2);
                                
                                // Only file mode swaps its chunk for one of the new size; memory
                                // mode keeps its single full-length array.
                                if (so != null && buf.length != readRate) {
                                    buf = new byte[readRate];
                                }
                                
                                
                            } else {
                                readRate = Math.max(readRate / 2, initialRate);
                                
                                if (so != null && buf.length != readRate) {
                                    buf = new byte[readRate];
                                }
                            }
                            
                            try {
                                // Progress goes out after each 1 % of the expected size, only for
                                // bodies over 2 KiB: for 500000 bytes thresh is 5000, so events
                                // come about every 5000 bytes, each carrying 100 * totalRead /
                                // expectedSize.
                                if (length > 2*1024 && updCount <= 0) {
                                    updCount = thresh;
                                    
                                    if (jmc != null) {
                                        jmc.onActivate(new Event (jmc, 4, "" + (100 * totalRead / expectedSize)));
                                        jmc.onActivate(new Event (jmc, 14, "" + (100 * totalRead / expectedSize)));
                                    }
                                }
                            } catch (Exception e) {
                                
                            }
                        }
                        
                        // Only when the length came from the server: if the stream still reports
                        // bytes available and their count differs from the length, they are read
                        // in pieces of whatever available reports. Memory mode grows the array by
                        // copying; file mode appends them to the file.
                        if (requestedLength < 0) {
                            n = is.available();
                            if (n > 0 && n != length) {
                                while (n > 0) {

                                    if (warned == false && System.currentTimeMillis() - startTime > NET_MAX_WAIT && length > 2*1024) {

                                        try {
                                            if (jmc != null) jmc.onActivate(new Event (jmc, 9, ""));
                                            warned = true;
                                        } catch (Exception e) {
                                            
                                        }
                                    }

                                    n = is.available();
                                    
                                    byte[] buf2 = new byte[n];
                                    
                                    int read = is.read(buf2, 0, buf2.length);
                                    if (read > 0) {
                                        if (so != null) {
                                            so.write(buf2, 0, read);
                                        } else {
                                            byte[] grown = new byte[totalRead + read];
                                            System.arraycopy(buf, 0, grown, 0, totalRead);
                                            System.arraycopy(buf2, 0, grown, totalRead, read);
                                            buf = grown;
                                        }

                                        totalRead += read;
                                    }

                                    if (simState > 0) {
                                        jiLogManager.logText(type, "> readFromConnection(): Simulated delay " + simState + " milliseconds");
                                        if (jiLogManager.monitorWaitLoops) jiLogManager.logText(type, "RFC Sleep2...");
                                        StartupUtil.pause(simState, 59, type);
                                        if (jiLogManager.monitorWaitLoops) jiLogManager.logText(type, "RFC Sleep2a...");
                                    }
                                }
                                
                                // more data than announced: a file read is repeated with the real size
                                doContinue = (so != null);
                                length = totalRead;
                            }
                                
                        } else {
                            // With an explicit length the bytes actually read become the length,
                            // which the trim below relies on.
                            length = totalRead;
                        }
                        
                        is.close();
                    }                            
                }
            }                    
        } catch (Exception ioe) {
            // Failures are logged rather than thrown, so the caller receives whatever the buffer
            // holds.
            jiLogManager.handleException (type, ioe);             
            if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Exception reading ..." + ioe.getMessage());
        } finally {
            // The stream and the file are closed on every path, and event 10 ends a warning that
            // was sent.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {}
            
            try {
                if (so != null) {
                    so.close();
                    so = null;
                }
            } catch (Exception e) {}
            
            try {
                if (warned && jmc != null) jmc.onActivate(new Event (jmc, 10, null));
            } catch (Exception e) {}
        }
        
        if (jiLogManager.isTraceNet()) jiLogManager.logText(type, "Connection: Retrieved " + length + " of " + buf.length + " bytes");
        
        try {
            // In memory mode with an explicit length a short read is trimmed: asking for 10000
            // bytes when the stream ends after 9000 returns a 9000-byte array.
            if (length < buf.length && fileName == null && forceMemory) {
                byte[] buf2 = new byte[length];
                System.arraycopy(buf, 0, buf2, 0, length);
                buf = buf2;
            }
        } catch (Exception e) {}
        
        return buf;
    }
    
    /**
     * Drains what the stream reports as available, into a file through DocumentSource or into a
     * ByteArrayOutputStream. Only the memory case returns bytes; file mode returns null. Reading
     * stops as soon as available() reports 0, even if more data arrives later, and the stream is
     * left open for the caller.
     */
    public static final byte[] readStream(InputStream is, ActivationListener jmc, String headers, String fileName, boolean forceMemory) throws Exception {
        if (is == null) return null;
        
        byte[] buf = null;
        OutputStream bos = null;
        boolean warned = false;
        long startTime = System.currentTimeMillis();
        int NET_MAX_WAIT = DocumentFlags.getIntOption(headers, DocumentFlags.NET_WAIT_TIME);
        
        
        int incr = 2*1024;
        
        int available = is.available();
        // bufSize only sizes the ByteArrayOutputStream; reads always go through the 2 KiB buf.
        int bufSize = Math.max(available, 2*1024);
        
        if (!forceMemory && fileName != null) {
            bufSize = Math.min(bufSize, 2*1024);
        }
        
        DocumentSource fo = null;
        
        buf = new byte[incr];
        
        try {
            if (is != null) {
                int bytesWritten = 0;

                // A file target is chosen only when fileName is given and forceMemory is false;
                // with forceMemory the bytes go to memory even when a name is given.
                if (fileName != null && !forceMemory) {
                    fo = new DocumentSource(fileName, true, false, 0, false, true, headers);
                    bos = new DelegatingOutputStream(fo);
                } else {
                    bos = new ByteArrayOutputStream(bufSize);
                }

                
                int initialCount = available;
                int curCount = initialCount;
                int capacity = 0;
                
                // capacity adds up what available() reported, and the inner loop reads until that
                // many bytes are written. A read larger than reported raises capacity by the
                // difference; a read of 0 or -1 removes the reported amount so the inner loop can
                // end.
                while ((available = is.available()) > 0) {
                    capacity += available;

                    while (bytesWritten < capacity) {

                        if (warned == false && System.currentTimeMillis() - startTime > NET_MAX_WAIT) {

                            try {
                                if (jmc != null) jmc.onActivate(new Event (jmc, 9, ""));
                                warned = true;
                            } catch (Exception e) {
                                
                            }
                        }

                        int n = is.read(buf);
                        if (n > 0) {
                            bos.write(buf, 0, n);
                            if (n > available) {
                                capacity += n-available;
                            }

                            bytesWritten += n;
                            curCount -= n;

                            try {
                                // A progress event (4) goes out each time about initialCount more
                                // bytes were written, initialCount being the first available()
                                // value, carrying 100 * bytesWritten / capacity.
                                if (curCount <= 0) {
                                    curCount = initialCount;

                                    if (jmc != null) jmc.onActivate(new Event (jmc, 4, "" + (100 * bytesWritten / capacity)));
                                }
                            } catch (Exception e) {

                            }
                        } else {
                            capacity -= available;
                        }
                    }
                }
            }
        } finally {
            try {
                if (fo != null) {
                    fo.close();
                    fo = null;
                }
            } catch (Exception e) {}
            
            try {
                // An event 4 with empty text is sent on every exit, followed by event 10 when the
                // delay warning was sent.
                if (jmc != null) jmc.onActivate(new Event (jmc, 4, ""));
            } catch (Exception e) {}
            
            try {
                if (warned && jmc != null) jmc.onActivate(new Event (jmc, 10, null));
            } catch (Exception e) {}
        }
        
        if (forceMemory && bos instanceof ByteArrayOutputStream) {
            buf = ((ByteArrayOutputStream) bos).toByteArray();
        } else {
            buf = null;
        }
        
        return buf;
    }
    
    /**
     * The prefix that loadText treats as inline text and normalizeVirtualPath maps to "MEM".
     */
    public static final String getVersionTag() {return "V!RF"; }
    
    // shortens long file names to 32 characters on legacy platforms
    public static final String buildCacheName(String fileName, String userName) {
        // The stem loses its dots. Only on a legacy VM with a stem over 32 characters is the name
        // rebuilt from the path, the first 32 stem characters and the extension; any other name
        // comes back unchanged.
        String path = UrlPathUtils.dirPrefix(fileName, userName);
        String name = UrlPathUtils.pathStem(fileName, userName);
        name = replaceAll(name, ".", "");
        String ext = MimeUtil.extensionOf (fileName);
        
        if (Platform.isLegacyVm()) {
            if (name.length() > 32) {
                name = name.substring(0,32);
                fileName = path + replaceAll(name + "." + ext, "..", ".");
            }
        }
        
        return fileName;
    }
    
    public static final int toArgb(Color col) {
        int a = 0xFF, r, g, b;
        
        // Alpha is fixed at 255; the shifted channels do not overlap, so the sum equals an OR.
        // Color(16, 32, 48) gives 0xFF102030, a negative int.
        a = a << 24;
        r = col.getRed() << 16;
        g = col.getGreen() << 8;
        b = col.getBlue();
        
        return a + r + g + b;
    }
    
    public static final String formatDuration(long elapsedTime) {
        // For example 1500 gives "1500 milliseconds (1.5 seconds)".
        return elapsedTime + " milliseconds (" + elapsedTime / 1000.0 + " seconds)";
    }
    
    public static final void startMonitor(String type) {
        // Starts the monitor thread only when the MONITOR_ENABLED setting is on, no monitor thread
        // is held and the last start lies more than 3 seconds back.
        if (DocumentSettings.getBooleanSetting(DocumentFlags.MONITOR_ENABLED, type)) {
            boolean startOK = true;

            if (lastStart != 0 && (System.currentTimeMillis() - lastStart) < 3000) {
                startOK = false;
            }
            
            if (startOK && currentThread == null) {
                MonitorTask target = new MonitorTask();
                
                currentThread = new NamedThread (type, target);             
                currentThread.start();
            }
        }
        
    }

    public static final void setReady(boolean isReady) { jiInitialized = isReady; }
    public static final boolean isReady() { return jiInitialized; }
    /**
     * The type is ignored; all instances share one ready flag.
     */
    public static final boolean isReadyFor(String type) {return isReady(); }
        
    public static final boolean isValidUrl(String url) {
        boolean valid = false;
        
        try {
            new URL (url);
            
            valid = true;
        } catch (Exception e) {}
        
        return valid;           
    }
    
    /**
     * Unwraps the registered object: a jiApplet gives its actual applet, a plain Applet itself, a
     * DocumentPanel its applet unwrapped the same way; anything else, or nothing registered, gives
     * null.
     */
    public static final Applet getApplet(String agentName) {
        Object agent = getParentObject(agentName);
        
        if (agent instanceof jiApplet) {
            return ((jiApplet) agent).getActualApplet();
        } else if (agent instanceof Applet) {
            return (Applet) agent;
        } else if (agent instanceof DocumentPanel) {
            Applet applet = ((DocumentPanel) agent).getApplet();
            if (applet instanceof jiApplet) {
                return ((jiApplet) applet).getActualApplet();
            } else {
                return applet;
            }
        } else {
            return null;
        }
    }        

    /**
     * Walks up from the component to the first DocumentPanel, itself included, and returns that
     * panel's resource name, or "" when there is none.
     */
    public static final String getParentId(Component panel){
        String name = "";
        
        try {
            if (panel == null) return name;
            
            if (parentIdCache == null) {
                parentIdCache = new ItemList("jiUtilParentId");
            }
            
            // Results are cached under the component's hashCode text, so components with equal
            // hash codes share one entry. A component without an enclosing panel is not cached,
            // and the walk repeats on each call.
            Object name2 = parentIdCache.get("" + panel.hashCode());
            if (name2 == null) {
                Component parent = panel;
                
                if (parent instanceof DocumentPanel) {
                    name = ((DocumentPanel) parent).getResourceName();
                    parentIdCache.put("" + panel.hashCode(), name);
                    
                } else {
                    do {
                        parent = parent.getParent();
                        if (parent == null) {
                            break;
                        }
                        
                        if (parent instanceof DocumentPanel) {
                            name = ((DocumentPanel) parent).getResourceName();
                            parentIdCache.put("" + panel.hashCode(), name);
                            break;
                        }
                    } while (parent != null);
                }
            } else {
                name = (String) name2;
            }
        } catch (Exception e) {}
                
        return name;                
    }
    
    // Splits the bits from xSize to ySize into run lengths of equal bits; returns the number of runs
    public static final int decodeRuns(int xSize, int ySize, byte[] data, int bitPos, short[] runLen) {
        // bitPos is used as a byte index, and bits are read most significant first. Runs start
        // with colour 0, so a leading 1 bit produces a first run of 0. Example: data {0xE0, 0x00},
        // xSize 0, ySize 8, bitPos 0 gives runs 0, 3, 5 and returns 3. runLen must hold every run.
        int runs = 0;
        int curColorChange = 0; 
        short lastRun = 0;
        
        
        int limit = data.length;
        
        int byteIdx = bitPos; 
        int bitTot = 7;
        int b = data[byteIdx++]; 
        try {
            for (int j = xSize; j < ySize; j++) {
                
                int ll = 1 & (b >>> (bitTot--));
                
                if (bitTot < 0) {
                    bitTot = 7;
                    if (byteIdx == limit) {
                        break;
                    } else {
                        b = data[byteIdx++];

                    }
                }
                
                if (ll != curColorChange) {
                    runLen[runs++] = lastRun;
                    curColorChange = ll;
                    lastRun = 1;
                } else {
                    lastRun++;
                }                
            }
            
            if (lastRun > 0)
                runLen[runs++] = lastRun;
        } catch (Exception e) {
            
        }
        
        return runs;
    }

  public static boolean debugEnabled2 = false;

  public static boolean headless = false;

  private static boolean initialized2 = false;
  public static long baseTime = 0L;
  public static int counterA4 = 0;
  public static int classCount = 0;
  public static long elapsedMillis2 = 0L;
  public static int counterAx = 0;
  public static int counterAy = 0;
  public static int counterAz = 0;

  public static int b1Count = 0;

  public static int columnCount = 0;
    /**
     * Once true, loadVersionInfo answers from versionInfoFound and does not load again.
     * When set, no encoding is reported.
     */
    public static boolean encodingUnavailable = false;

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
    // Example: {0, 0, 5, 5, 5, 0} gives runs 0, 2, 3, 1 and returns 4. Any change of byte value
    // starts a new run, so {1, 2} gives 1, 1. An empty array throws inside and 0 is returned; runs
    // must be large enough for every run.
    byte matchByte;
    byte lastByte;
    int runIndex = 0;
    short rl = 0;
    short rl2 = 0;
    short rl3 = 0;
    try {
      // We always start with a run. So if the first pixel is off,
      // give a zero value to start with.

      if (bytes[0] == 0) {
        runs[runIndex++] = 0;
      }

      lastByte = bytes[0];
      rl = 1;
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
    // The search ignores case: "NULL,viewer.jar" keeps ",viewer.jar", whose empty first entry the
    // comma tokenizer in describeArchives skips. Only the archive list is cut; the cab list is
    // stored as given.
    archiveList = archives;
    cabList = cabs;
    try {
      if (archiveList != null) {
        int i = archiveList.toLowerCase(Locale.ENGLISH).indexOf("null");
        if (i >= 0) {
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
      // The text is the resource URL, a separator and the body decoded with the platform's default
      // charset; a failed fetch leaves only the URL part, and an exception returns its text
      // instead.
      URL u = ServerUrls.getResourceUrl(logName);
      if (u == null) {
        return null;
      }
      String t = u + ": \n \n";
      byte[] b = fetchUrl(u, null, -1, logName);
      if (b != null) {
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
    // The system report and the panel's trace report are logged before the dialog, all in one try,
    // so a null panel makes buildTraceReport fail and no dialog is shown. disableLog selects
    // messages 428 and 429 instead of 427.
    try {
      String data = buildSystemReport(logName);
      String titl = MessageResources.getMessage(426, logName);
      String mesg;
      if (disableLog) {
        mesg = MessageResources.getMessage(428, logName) + "\n" + MessageResources.getMessage(429, logName);
      } else {
        mesg = MessageResources.getMessage(427, logName);
      }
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
    // Only the first entry of the list is measured, through a network request for its size.
    // archiveSizes starts empty and never becomes null, so the text always begins with a line
    // break followed by, for example, Archive (viewer.jar): 123456.
    String archiveSizes = "";
    if ((archiveList != null) && !ConfigFlags.isCabMode()) {
      try {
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
    // In cab mode the first cab is measured the same way.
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
    if (!isJvmCheckEnabled()) {
      if (!optionsLogged) {
        jiLogManager.logText(logName, "");
        jiLogManager.logText(logName, "Options...");
        jiLogManager.logText(logName, "Annot = " + jiLogManager.isTrace(jiLogManager.TRACE_ANNOT));
        jiLogManager.logText(logName, "Annotation Management = " + jiLogManager.isTrace(jiLogManager.TRACE_ANNOTATION_MANAGEMENT));
        jiLogManager.logText(logName, "Applet = " + jiLogManager.showAppletMethods);
        jiLogManager.logText(logName, "Applet Lifecycle = " + jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE));
        jiLogManager.logText(logName, "Burn = " + jiLogManager.isTrace(jiLogManager.TRACE_BURN));
        jiLogManager.logText(logName, "Cache = " + jiLogManager.isTrace(jiLogManager.TRACE_CACHE));
        jiLogManager.logText(logName, "Decomp = " + jiLogManager.isTrace(jiLogManager.TRACE_DECOMP));
        jiLogManager.logText(logName, "Dir = " + jiLogManager.isTrace(jiLogManager.TRACE_DIR));
        jiLogManager.logText(logName, "Disabled Dialogs = " + jiLogManager.isTrace(jiLogManager.TRACE_DISABLEDDIALOGS));
        jiLogManager.logText(logName, "Exception = " + jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION));
        jiLogManager.logText(logName, "Extended Cache = " + jiLogManager.isTrace(jiLogManager.TRACE_EXTENDED_CACHE));
        jiLogManager.logText(logName, "File = " + jiLogManager.isTrace(jiLogManager.TRACE_FILE));
        jiLogManager.logText(logName, "Filter = " + jiLogManager.isTrace(jiLogManager.TRACE_FILTER));
        jiLogManager.logText(logName, "Finalize = " + jiLogManager.isTraceFinalize());
        jiLogManager.logText(logName, "Focus = " + jiLogManager.isTrace(jiLogManager.TRACE_FOCUS));
        jiLogManager.logText(logName, "Image Adjustment = " + jiLogManager.isTrace(jiLogManager.TRACE_IMAGE_ADJUSTMENT));
        jiLogManager.logText(logName, "Javacript = " + jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT));
        jiLogManager.logText(logName, "Keys = " + jiLogManager.isTrace(jiLogManager.TRACE_KEYS));
        jiLogManager.logText(logName, "Net = " + jiLogManager.isTrace(jiLogManager.TRACE_NET));
        jiLogManager.logText(logName, "Paint = " + jiLogManager.isTrace(jiLogManager.TRACE_PAINT));
        jiLogManager.logText(logName, "Prefetch = " + jiLogManager.isTrace(jiLogManager.TRACE_PREFETCH));
        jiLogManager.logText(logName, "Print = " + jiLogManager.isTrace(jiLogManager.TRACE_PRINT));
        jiLogManager.logText(logName, "Pro = " + jiLogManager.isTrace(jiLogManager.TRACE_PRO));
        jiLogManager.logText(logName, "Quick = " + jiLogManager.isTrace(jiLogManager.TRACE_QUICK));
        jiLogManager.logText(logName, "Scrollbar = " + jiLogManager.isTrace(jiLogManager.TRACE_SCROLLBAR));
        jiLogManager.logText(logName, "Sec1 = " + jiLogManager.isTrace(jiLogManager.TRACE_FN_SECURITY));
        jiLogManager.logText(logName, "Shutdown Dialog = " + jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG));
        jiLogManager.logText(logName, "Source = " + jiLogManager.isTrace(jiLogManager.TRACE_SOURCE));
        jiLogManager.logText(logName, "Sync = " + jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED));
        jiLogManager.logText(logName, "Trace = " + jiLogManager.isTrace(jiLogManager.TRACE));
        jiLogManager.logText(logName, "Time = " + jiLogManager.isTraceTime());
        logSystemInfo(a, activationListener, pageListener, logName, false);
        if (isReadyFor(logName)) {
          if (jiLogManager.isTrace(jiLogManager.TRACE_HTML)) {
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
      if (encodingUnavailable) {
        return null;
      }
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
    if (o != null) {
      return replaceAll(o.toString(), "<equals>", "=");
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
    if (needsAppPrefix(msg)) {
      msg = AppResources.getTitle(logName) + " " + MessageResources.getMessage(246, logName);
    }
    return DialogUtil.createView(msg, message, context, null, activationListener, logName, "=", 0, true, true);
  }
    public static boolean appletFlag = false;
    
    public static int cacheCount = 0;
    public static long elapsedMillis = 0;
    public static int annotationsOffCount = 0;
    public static int totalCount = 0;
    public static int extraCount = 0;
    public static boolean optionFlag = false;
    
    public static int buildIncrement = 0;
    public static int majorVersion = 0;
    private static boolean versionInfoFound = false;
    
    private static ItemList currentDialog = null;
    
    public static Settings stats = new Settings();
    
    /**
     * Return some document information as a String.
     */
     
    public final static String buildReport(DocumentPanel q, PageImage v,
                                           ActivationListener lst, String cu, String localeID, 
                                           boolean paramid, int currpage, int num, ImageFilter filter)
    {
		String info = "";
        
		if (v == null) return info;
        
        try
        {
			info = AppResources.getTitle(localeID) + "  = " + capitalize(MessageResources.getMessage(100, localeID)) + " " +
				ResourceUtil.getDescription(localeID, isTrace()) + "\n";
			
			String name = v.versionText;
			
			if (!isBlank(name))
				info += MessageResources.getMessage(1304, localeID) + " = " +
					capitalize(MessageResources.getMessage(100, localeID)) + " " + name + "\n";
			
			if (!isBlank(v.extraInfo))
				info += MessageResources.getMessage(1363, localeID) +
					" = " + v.extraInfo + "\n";
			
			info += "\n";
			
			if (!isBlank(cu))
				info += capitalize(MessageResources.getMessage(270, localeID)) + " = " + cu + "\n";
			
			if (isReady())
			{
				String codeBaseStr = "";
				
				try
				{
					Applet vb = getApplet(localeID);
					URL url = vb.getCodeBase();
					
					if (url != null) codeBaseStr = url.toExternalForm();
				}
				catch (Exception noApplet)
				{
					// Ignore.
				}
				
				info += MessageResources.getMessage(79, localeID) + "=" + codeBaseStr + "\n";
			}
			
			if (paramid)
			{
				Hashtable params = v.parameters;
				
				if (params != null)
				{
					Enumeration e = params.keys();
					
					while (e.hasMoreElements()) 
					{
						String key = e.nextElement().toString();
						String val = params.get(key).toString();
						
						info += key + " = " + escapeEquals(val) + "\n";
					}
					
					info += "\n\n";
				}
			}
			
			if (v.documentUrl != null)
				info += MessageResources.getMessage(669, localeID) + " = " +
					escapeEquals(normalizeSlashes(v.documentUrl)) + "\n";
			else if (v.documentPath != null)
				info += MessageResources.getMessage(669, localeID) + " = " +
					escapeEquals(normalizeSlashes(v.documentPath)) + "\n";
			
			if (v.fileSize > 0)
				info += MessageResources.getMessage(1201, localeID) + " = " + formatSize(v.fileSize, localeID) + "\n";
			
			info += MessageResources.getMessage(670, localeID) + " = " + getMessage(v.formatCode, localeID) + "\n";
			
			Object encrypt = null;
			String js = v.formatName;
			
			if (v.formatNameOverride != null) js = v.formatNameOverride;
			
			info += MessageResources.getMessage(671, localeID) + " = " + js + "\n";
			
			js = v.formatDetail;
			
			if (v.formatDetailOverride != null) js = v.formatDetailOverride;
			
			info += MessageResources.getMessage(672, localeID) + " = " + js + "\n";
			
			js = v.formatExtra;
			
			if (v.formatExtraOverride != null) js = v.formatExtraOverride;
			
			info += " " + " = " + js + "\n";
			
			if (num > 1)
				info += MessageResources.getMessage(302, localeID) + " = " + currpage + "\n";
			
			js = " ";
			
			if (filter instanceof DecoderFilter)
			{
				DecoderFilter filter2 = (DecoderFilter) filter;
				
				js += describeFilterChoice(q, currpage, q.getPageLabel(1, null));
			}
			
			if (num > 0)
				info += MessageResources.getMessage(778, localeID) + " = " + num + js + "\n";
			else
				info += MessageResources.getMessage(778, localeID) + " = " + v.getPageCount() + js + "\n";
			
			if (filter instanceof FilterOption)
			{
				String s2 = null;
				FilterOption filter2 = (FilterOption) filter;
				
				if (filter2.isSheetView())
					s2 = MessageResources.getMessage(1810, localeID);
				else                  if (filter2.hasMultipleSheets())
					s2 = MessageResources.getMessage(1811, localeID);
				else
					s2 = MessageResources.getMessage(1812, localeID);
				
				info += MessageResources.getMessage(1809, localeID) + " = " + s2 + "\n";
			}
			
			int actualPage = v.pageIndex;
			
			if (v.displayPageIndex != -1 && v.displayPageIndex != v.pageIndex)
				actualPage = v.displayPageIndex;
			
			info += "\n" + MessageResources.getMessage(677, localeID) + " = " + actualPage + "\n";
			
			Resolution res = v.getResolution();
			DimensionRef dim = v.getPixelSize();
			Resolution unit = v.getPhysicalSize();
			
			String dpiStrX = MessageResources.getMessage(673, localeID) + " = " + 
				dim.width + " " + MessageResources.getMessage(675, localeID);
			String dpiStrY = MessageResources.getMessage(674, localeID) + " = " + 
				dim.height + " " + MessageResources.getMessage(675, localeID);
			
			if (FeatureCheck.isAllowed(DocumentFlags.SHOW_PHYSICAL_SIZE, localeID) &&
				DocumentFlags.getBoolOptionValue(localeID, DocumentFlags.SHOW_RESOLUTION))
			{
				if (res.getHorizontal() > 0.0)
				{
					// Inches as they are, otherwise converted to centimetres.
					if (FeatureCheck.isAllowed(DocumentFlags.USE_INCHES, localeID))
						dpiStrX += " (" + truncateAtDecimal("" + unit.getHorizontal(), 2) + " " +
							MessageResources.getMessage(1186, localeID).toLowerCase() + ")";
					else
						dpiStrX += " (" + truncateAtDecimal("" + (unit.getHorizontal() * 2.54), 2) + " " +
							MessageResources.getMessage(1188, localeID).toLowerCase() + ")";
				}
				
				if (res.getVertical() > 0.0)
				{
					if (FeatureCheck.isAllowed(DocumentFlags.USE_INCHES, localeID))
						dpiStrY += " (" + truncateAtDecimal("" + unit.getVertical(), 2) + " " +
							MessageResources.getMessage(1186, localeID).toLowerCase() + ")";
					else
						dpiStrY += " (" + truncateAtDecimal("" + (unit.getVertical() * 2.54), 2) + " " +
							MessageResources.getMessage(1188, localeID).toLowerCase() + ")";
				}
			}
			
			info += dpiStrX + "\n";
			info += dpiStrY + "\n";
			
			if (DocumentFlags.getBoolOptionValue(localeID, DocumentFlags.SHOW_RESOLUTION))
			{
				if (v.hasZoom() && v.getZoom() != v.getDefaultZoom())
				{
					info += MessageResources.getMessage(1308, localeID,
						new Object[]{ truncateToScale("" + v.getZoom(), localeID), 
					 	   truncateAtDecimal("" + res.getHorizontal(), 2) }) + "\n";
					info += MessageResources.getMessage(1309, localeID,
						new Object[]{ truncateToScale("" + v.getZoom(), localeID),
					 	   truncateAtDecimal("" + res.getVertical(), 2) }) + "\n";
				}
				else
				{
					info += "X " + MessageResources.getMessage(676, localeID) + " = " + 
						truncateAtDecimal("" + res.getHorizontal(), 2) + " dpi\n";
					info += "Y " + MessageResources.getMessage(676, localeID) + " = " + 
						truncateAtDecimal("" + res.getVertical(), 2) + " dpi\n";
				}
			}
			
			if (v.primaryCount > 0 || v.secondaryCount > 0)
			{
				info += "\n";
				info += MessageResources.getMessage(1221, localeID) + " = " + 
					q.getPrimaryTotal() + "\n";
				info += MessageResources.getMessage(1222, localeID) + " = " + 
					q.getSecondaryTotal() + "\n";
				info += "\n";
				info += MessageResources.getMessage(1217, localeID) + " = " + 
					v.primaryFirst + "\n";
				info += MessageResources.getMessage(1219, localeID) + " = " + 
					v.primarySecond + "\n";
				info += "\n";
				info += MessageResources.getMessage(1218, localeID) + " = " + 
					v.secondaryFirst + "\n";
				info += MessageResources.getMessage(1220, localeID) + " = " + 
					v.secondarySecond + "\n";
			}
			
			boolean separatorAdded = false;
			
			if (!isBlank(v.metadata))
			{
				StringTokenizer st = null;
				
				try
				{
					st = new StringTokenizer(v.metadata, ":");
					
					if (st.countTokens() > 0)
					{
						info += "\n";
						
						separatorAdded = true;
						
						while (st.hasMoreTokens())
						{
							info += formatLine(st.nextToken()) + "\n";
						}
					}
				}
				catch (Exception e)
				{
				}
			}
			
			if (v.transferRate > 0)
			{
				info += MessageResources.getMessage(723, localeID) + " = " +
					formatSize((long) (int) v.transferRate, localeID) + "/" + MessageResources.getMessage(663, localeID) +
					"\n";
			}
			
			long elapsed = 0;
			long rendElapsed = 0;
			
			try
			{
				if (v.loadTime > 0)
				{
					elapsed = v.loadTime;
					
					double elSecs = elapsed / 1000.0;
					String secsStr = "" + elSecs;
					String decFormat = "";
					int ep = secsStr.indexOf(".");
					
					if (ep > 0)
					{
						secsStr = secsStr.substring(0, Math.min(ep + 4, secsStr.length()));
					}
					
					if (elSecs == 1.0)
					{
						decFormat = secsStr + " " + MessageResources.getMessage(663, localeID);
					}
					else
					{
						decFormat = secsStr + " " + MessageResources.getMessage(664, localeID);
					}
					
					if (!separatorAdded)
					{
						info += "\n";
					}
					
					separatorAdded = true;
					
					info += MessageResources.getMessage(678, localeID) + " = " + decFormat + "\n";
				}
				
				if (v.renderTime > 0)
				{
					rendElapsed = v.renderTime;
					
					double elSecs = rendElapsed / 1000.0;
					String secsStr = "" + elSecs;
					String decFormat = "";
					int ep = secsStr.indexOf(".");
					
					if (ep > 0)
					{
						secsStr = secsStr.substring(0, Math.min(ep + 4, secsStr.length()));
					}
					
					if (elSecs == 1.0)
					{
						decFormat = secsStr + " " + MessageResources.getMessage(663, localeID);
					}
					else
					{
						decFormat = secsStr + " " + MessageResources.getMessage(664, localeID);
					}
					
					if (!separatorAdded)
					{
						info += "\n";
					}
					
					info += MessageResources.getMessage(679, localeID) + " = " + decFormat + "\n";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (!isBlank(v.metadata))
			{
				info += MessageResources.getMessage(1178, localeID) + " = " +
					formatSize(getBytesRead(), localeID)
					+ "\n";
			}
			
			info += "\n";
			
			if (stats.loadMillis > 0 && stats.reloadMillis == 0)
			{
				info += MessageResources.getMessage(1179, localeID) + " = " +
					formatMillis(stats.loadMillis, localeID) + "\n";
			}
			
			if (stats.reloadMillis > 0)
			{
				info += MessageResources.getMessage(1180, localeID) + " = " +
					formatMillis(stats.reloadMillis, localeID) + "\n";
			}
			
			if (q.getImageAt(DocumentFlags.SHOW_RENDER_TIMES))
			{
				if (stats.firstRenderMillis > 0 || stats.lastRenderMillis > 0)
				{
					if (stats.firstRenderMillis == stats.lastRenderMillis)
					{
						info += MessageResources.getMessage(1181, localeID) + " = " +
							formatMillis(stats.firstRenderMillis, localeID) + "\n";
					}
					else
					{
						info += MessageResources.getMessage(1182, localeID) + " = " +
							formatMillis(stats.firstRenderMillis, localeID) + "\n";
						info += MessageResources.getMessage(1183, localeID) + " = " +
							formatMillis(stats.lastRenderMillis, localeID) + "\n";
					}
				}
				
				info += "\n";
			}
			else
			{
				info += "\n";
			}
			
			ImageFilter handler = q.getDocument().getFilter();
			
			if (handler != null && handler instanceof ConfigurableFilter) 
			{
				ConfigurableFilter cat = (ConfigurableFilter) handler;
				Hashtable hashLoaders = cat.getPrimaryTable();
				Vector imageLoaders = null;
				
				if (hashLoaders != null) 
				{
					imageLoaders = new Vector(hashLoaders.keySet());
					
					if (imageLoaders != null && (!imageLoaders.isEmpty())) 
					{
						Collections.sort(imageLoaders);
						info += MessageResources.getMessage(1857, localeID) + "\n";
						info += MessageResources.getMessage(1716, localeID) + " = " + 
							MessageResources.getMessage(1717, localeID) + "\n";
						for (Enumeration e = imageLoaders.elements(); e.hasMoreElements(); ) 
						{
							String key = (String) e.nextElement();
							String value = (String) hashLoaders.get(key);
							info += key + " = " + value + "\n";
						}
						info += "\n";
					}
				}
				
				hashLoaders = cat.getImageProperties();
				
				if (hashLoaders != null) 
				{
					imageLoaders = new Vector(hashLoaders.keySet());
					
					if (imageLoaders != null && (!imageLoaders.isEmpty())) 
					{
						Collections.sort(imageLoaders);
						info += MessageResources.getMessage(1715, localeID) + "\n";
						info += MessageResources.getMessage(1716, localeID) + " = " + 
							MessageResources.getMessage(1717, localeID) + "\n";
						for (Enumeration e = imageLoaders.elements(); e.hasMoreElements(); ) 
						{
							String key = (String) e.nextElement();
							String value = (String) hashLoaders.get(key);
							info += key + " = " + value + "\n";
						}
						info += "\n";
					}
				}

				hashLoaders = cat.getFormProperties();
				
				if (hashLoaders != null) 
				{
					imageLoaders = new Vector(hashLoaders.keySet());
					
					if (imageLoaders != null && (!imageLoaders.isEmpty())) 
					{
						Collections.sort(imageLoaders);
						info += MessageResources.getMessage(1718, localeID) + "\n";
						info += MessageResources.getMessage(1719, localeID) + " = " + 
							MessageResources.getMessage(1720, localeID) + "\n";
						for (Enumeration e = imageLoaders.elements(); e.hasMoreElements(); ) 
						{
							String key = (String) e.nextElement();
							String value = (String) hashLoaders.get(key);
							info += key + " = " + value + "\n";
						}
						info += "\n";
					}
				}
			}
			
			if (handler != null && handler instanceof FilterState)
			{
				info += MessageResources.getMessage(1794, localeID) + " = " + v.formatName + "\n";
				info += "  = " + v.formatDetail + "\n";
				info += "  = " + v.formatExtra + "\n";
			}
			
			Hashtable prog = v.properties;
			
			if (prog != null)
			{
				Enumeration e = prog.keys();
				String[] ignoreKeys = new String[6];
				
				ignoreKeys[0] = MessageResources.getMessage(835, localeID).toLowerCase();
				ignoreKeys[1] = MessageResources.getMessage(836, localeID).toLowerCase();
				ignoreKeys[2] = MessageResources.getMessage(824, localeID).toLowerCase();
				ignoreKeys[3] = MessageResources.getMessage(825, localeID).toLowerCase();
				ignoreKeys[4] = MessageResources.getMessage(874, localeID).toLowerCase();
				ignoreKeys[5] = MessageResources.getMessage(853, localeID).toLowerCase();
				
				while (e.hasMoreElements())
				{
					String key = e.nextElement().toString();
					
					boolean ignored = false;
					
					String key2 = key.toLowerCase();
					
					for (int z = 0; z < ignoreKeys.length; z++)
					{
						if (key2.equals(ignoreKeys[z]))
						{
							ignored = true;
							
							break;
						}
					}
					
					if (!ignored)
					{
						info += key + " = " + prog.get(key) + "\n";
					}
				}
			}
		}
		catch (Exception e)
		{
			jiLogManager.logText(localeID, e.toString());
		}
		
		return info;
	}
    
    public final static String escapeEquals(String str)
    {
		return replaceAll(str, "=", "<EQ>");
	}
    
    private final static String formatMillis(long millis, String localeID)
    {
		String result = "0";
		
		if (millis > 0)
		{
			double elSecs = millis / 1000.0;
			String secsStr = "" + elSecs;
			String decFormat = "";
			int ep = secsStr.indexOf(".");
			
			if (ep > 0)
			{
				secsStr = secsStr.substring(0, Math.min(ep + 4, secsStr.length()));
			}
			
			if (elSecs == 1.0)
			{
				decFormat = secsStr + " " + MessageResources.getMessage(663, localeID);
			}
			else
			{
				decFormat = secsStr + " " + MessageResources.getMessage(664, localeID);
			}
			
			result = decFormat;
		}
		
		return result;
	}
    
    /**
     * Replace back slashes, and forward slashes followed by a back slash, with a single forward slash.
     */
    
    public final static String normalizeSlashes(Object msg)
    {
		return replaceAll(replaceAll(msg.toString(), "/\\", "/"), "\\", "/");
	}
    
    /**
     * Loads the MajorVersion and BuildIncrement of the VM once and
     * remembers whether they were found.
     */
    
    private final static boolean loadVersionInfo(String transNums)
    {
		boolean repeatedError = false;
		
		Properties props = null;
		
		if (!encodingUnavailable)
		{
			encodingUnavailable = true;
			
			if (ConfigFlags.isVersionCheckEnabled())
			{
				try
				{
					majorVersion = 0;
					buildIncrement = 0;
					props = PropertiesLoader.load(transNums);
					
					if (props != null)
					{
						repeatedError = true;
						
						String tmpStr = props.getProperty("MajorVersion");
						String buildStr = props.getProperty("BuildIncrement");
						
						if (tmpStr != null)
						{
							majorVersion = parseVersionPart(tmpStr, 0);
							
							if (buildStr != null)
							{
								buildIncrement = parseVersionPart(buildStr, 0);
							}
						}
					}
				}
				catch (Exception e)
				{
				}
			}
			
			versionInfoFound = repeatedError;
		}
		else
		{
			repeatedError = versionInfoFound;
		}
		
		return repeatedError;
	}
    
    /**
     * Returns true when running on a Microsoft VM.
     */
    
    public final static boolean isJvmCheckEnabled()
    {
		return VmInfo.isMicrosoftVm();
	}
    
    /**
     * Logs a note when an MS JVM build earlier than 3167 is found.
     * Always returns true.
     */
    
    public final static boolean checkJniSupport(String transNums, String className)
    {
		if (isJvmCheckEnabled())
		{
			loadVersionInfo(className);
			
			if (buildIncrement < 3167)
			{
				jiLogManager.logText(className, transNums +
					" disabled for MS JVM builds earlier than 3167 (JNI limitations)");
				jiLogManager.logText(className, "This MS JVM is release " + majorVersion + " build " + buildIncrement);
			}
		}
		
		return true;
	}
    
    /**
     * Does nothing.
     */
    
    public final static void yieldThread(Thread thrd)
    {
	}
    
    /**
     * Sets the thread to the lowest priority.
     */
    
    public final static void lowerPriority(Thread thrd)
    {
		try
		{
			thrd.setPriority(Thread.MIN_PRIORITY);
		}
		catch (Exception ue)
		{
		}
	}
    
    /**
     * If the path contains the given sub-directory, rebuilds the URL from the part of the
     * path after it, resolved against the base URL, with or without a trailing slash.
     */
    
    public final static URL resolveUrl(String path, String subdir,
									   URL base, boolean isDir, String id) throws Exception
	{
		String path2 = path;
		
		subdir = subdir.toLowerCase();
		
		String page = path.toLowerCase();
		int pi = page.indexOf(subdir);
		
		if (pi != -1)
		{
			int last = pi + subdir.length();
			
			if (path.length() > last && path.charAt(last) == '/')
				last++;
			
			path2 = openResource(base, path.substring(last), id).toString();
			
			if (isDir)
			{
				if (!path2.endsWith("/")) path2 += '/';
			}
			else
			{
				if (path2.endsWith("/")) path2 =
					path2.substring(0, path2.length() - 1);
			}
		}
		
		return new URL(path2);
	}

  public static boolean appletMode = false;
  public static boolean cleared = false;
  public static long lastTime = 0L;
  public static String homeName = "";
  public static long endTimeMs = 0L;
  public static int counterAq = 0;
  public static int counterAr = 0;
  public static int counterAs = 0;
  public static int columns = 0;
  public static int counterA = 0;
  public static int activeDialogs = 0;
  public static int counterA2 = 0;
  public static int counterA3 = 0;
  public static int counterA5 = 0;
  public static int counterA6 = 0;
  public static int counterA7 = 0;
  public static int counterA8 = 0;
  public static int counterA9 = 0;
  public static int annotationsOnCount = 0;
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
  public static int levelCi = 0;
  public static String outputPath = null;
  public static String localeName = null;
  private static String savedText = null;

  static Object lockFe = new Object();

  public static final URL getParentUrl(URL pURL, String logKey) {

    URL answer = null;
    final String schemeSeparator = "://";

    try {

      if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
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
        tail = tail.substring(0, queryStart);
      }

      // Handle case URL HHH has a trailing slash: convert /qqq/HHH/ to
      // /qqq/

      if (tail.charAt(tail.length()-1) == '/') {
        tail = tail.substring(0, tail.length()-1);
      }

      int last = tail.lastIndexOf('/') + 1;

      // Lop off the trailing component
      String mid = tail.substring(0, last);

      String urlString = leader + mid;

      if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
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
    if (port > -1) {
      answer = answer + ":" + port;
    }

    return answer;
  }

  public static final Object openResource(URL base, String path, String logKey) {
    boolean makeURL = false;
    return resolveResource(base, path, makeURL, logKey);
  }

  public static final Object resolveResource(URL base, String path, boolean makeURL, String logKey) {

    boolean traceNet = jiLogManager.isTrace(jiLogManager.TRACE_NET);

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
        if ("loose".equals(DocumentFlags.getStringOption(logKey, DocumentFlags.urlEncodingFlag))) {
          if (!fileURLCorrected) {
            String givenURL = url.toExternalForm();
            try {
              // try to encode the given URL
              String URLString = UrlEncoder.encode(givenURL, "UTF8", true, false);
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

        int size = ConnectionHelper.retrieveContentLength( urlCn, useCache, logKey);
        size = Math.max( size, 1);

        InputStream inputStream = null;
        try{
          if( size > 0 ){
            inputStream = urlCn.getInputStream();

            byte[] ba = new byte[1];

            answer = "";
            int now = inputStream.read( ba);

            while( now >= 0 ){
              answer += new String( ba);

              now = inputStream.read( ba);
            }

            inputStream.close();
          }
        } catch( Exception e){
        } finally {
          try {
            if( inputStream != null ){
              inputStream.close();
            }
          } catch( Exception e){
          }
        }
      }

    } catch( Exception ex ){
      ex.printStackTrace();
      if (!isLogging) {
        DialogUtil.showTimedMessage( "HTTP problem",
            ex.toString()+": "+query+"\n\n"+
            "Please check this URL is valid",
            comp, 60, null, aListener, logKey);
      } else {
        jiLogManager.logText( logKey, ex.getMessage()+": "+query );
      }
    }
    return answer;
  }
  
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
    try {
      answer += "T: " + AppResources.getTitle(fetchId) + "\n";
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
      answer += "CP: " + DataSource.getInstance(fetchId).getPath() + "\n";
    } catch (Exception ex) {
    }
    try {
      answer += "CR: " + DataSource.getInstance(fetchId).getType() + "\n";
    } catch (Exception ex) {
    }

    try {
      answer += "R: " + jiRepository.getDirectory(fetchId) + "\n";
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

    DataSource ds = DataSource.getInstance(fetchId);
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
        answer += "20: " + majorVersion + "." + buildIncrement + "\n";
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
    buf.append(panel.getDocumentInfoText());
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
      sum += (long) (255 - qp[i]-1);
    }

    String answer = "00000000000000000000" + sum;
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
      // ends when isWaitCancelled turns true, so the thread may still be alive on return.
      while ( currentThread.isAlive() && ! isWaitCancelled() ) {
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
    synchronized (lockFe) {
      try {
        System.out.flush();
        throw new Exception("trace");
      } catch (Exception ex) {
        ex.printStackTrace(System.out);
      }
    }
  }

  
  public static final void setTraceTag(String pLabel) {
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
      reader.decodeTo(ostream, 100*1024);
      ostream.close();
    } catch( Exception ex ){
      ex.printStackTrace();
      return;
    }
    finally{
      if( inFS != null ){
        try{ inFS.close(); } catch( Exception ignore ){}
        inFS = null;
      }
      if( outFS != null ){
        try{ outFS.close(); } catch( Exception ignore ){}
        outFS = null;
      }
    }
  }

  
  public static final boolean isLocalUrl(URL pUrl) {
    if (pUrl != null) {
      return AppUtil.isLocalUrl(pUrl.toString());
    } else {
      return false;
    }
  }
    private static KeyHandler keyHandler = new KeyHandler("jiUtil");
    private static MouseEventRelay mouseEvents = new MouseEventRelay();
    private static long quarterMemoryLimit = memoryLimit / 4L;
    public static double progress = 0;
    public static long numPages = 0;
    public static String openedText = "";
    public static long openedTime = 0l;
    public static String closedText = "";
    public static long closedTime = 0;
    public static long pageViews = 0;
    public static int openCount = 0;
    public static int closeCount = 0;
    public static int saveCount = 0;
    public static int newWindowCount = 0;
    public static int printPageCount = 0;
    public static long firstActionTime = 0;
    public static long lastActionTime = 0;
    public static int zoomAreaCount = 0;
    public static int zoomInCount = 0;
    public static int zoomOutCount = 0;
    public static int fitToWidthCount = 0;
    public static int fitToHeightCount = 0;
    public static int rotateClockwiseCount = 0;
    public static int rotateAntiClockwiseCount = 0;
    public static int rotate180Count = 0;
    public static int enhanceOnCount = 0;
    public static int enhanceOffCount = 0;
    public static int burnAnnotationsOnCount = 0;
    public static int burnAnnotationsOffCount = 0;
    public static int burnableAnnotationsOnCount = 0;
    public static int burnableAnnotationsOffCount = 0;
    public static int invertOnCount = 0;
    public static int invertOffCount = 0;
    public static int magnifierOnCount = 0;
    public static int magnifierOffCount = 0;
    public static int fullPageCount = 0;
    public static int twoPageCount = 0;
    public static int thumbsCount = 0;
    public static int thumbsWestCount = 0;
    public static int thumbsTopCount = 0;
    public static int thumbsEastCount = 0;
    public static int thumbsSouthCount = 0;
    public static int spareCount = 0;
    public static int flipHCount = 0;
    public static int flipVCount = 0;
    public static int helpCount = 0;
    public static int imageDraggedCount = 0;
    public static int imageScrolledCount = 0;
    public static int menusUsedCount = 0;
    public static int keysUsedCount = 0;
    public static long dataLength = 0;
    public static byte[] dataBytes = null;
    private static ItemList lineBytesCache = null;

    private static boolean debugMode = false;
    private static String exceptionText = null;
    private static int currentYear = -1;

    public static final boolean isLocalUrl(String filename) {
        boolean returnValue = false;
        if (filename != null) {
            if (filename.indexOf("file:") >= 0) {
                returnValue = true;
            }

            if (filename.indexOf("localhost/") >= 0) {
                returnValue = true;
            }

        }
        return returnValue;
    }

    public static final String zeroPad(int size, int fill) {
        String returnValue = "";
        int x = 0;
        String z = "" + size;
        int l = z.length();
        if (l < fill) {
            for (x = 0; x < fill - l; x++) {
                z = "0" + z;
            }

        } else if (l > fill) {
            z = z.substring(z.length() - fill, z.length());
        }
        returnValue = z;
        return returnValue;
    }

    public static final boolean isBlank(String mytext) {
        boolean returnValue = true;
        if (mytext != null && mytext.length() > 0) {
            mytext = trimText(mytext);
            if (mytext.length() > 0) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    public static final int getEventCount() {
        int returnValue = -1;
        try {
            if (keyHandler != null) {
                returnValue = keyHandler.getCount();
            }
        } catch (Exception eve) {
        }

        return returnValue;
    }

    public static final void flushEvents() {
        try {
            if (keyHandler != null) {
                keyHandler.flush();
            }
        } catch (Exception eve) {
        }

    }

    public static final void addMouseHandlers(Component c) {
        try {
            if (mouseEvents != null) {
                c.addMouseListener(mouseEvents);
                c.addMouseMotionListener(mouseEvents);
            }

        } catch (Exception eve) {
        }

    }

    public static final void removeMouseHandlers(Component c) {
        try {
            if (mouseEvents != null) {
                c.removeMouseListener(mouseEvents);
                c.removeMouseMotionListener(mouseEvents);
            }

        } catch (Exception eve) {
        }

    }

    public static final void addListener(MouseListener ml) {
        try {
            if (mouseEvents != null) {
                mouseEvents.addListener(ml);
            }

        } catch (Exception eve) {
        }

    }

    public static final void removeListener(MouseListener ml) {
        try {
            if (mouseEvents != null) {
                mouseEvents.removeListener(ml);
            }

        } catch (Exception eve) {
        }

    }

    public static final void addMotionListener(MouseMotionListener ml) {
        try {
            if (mouseEvents != null) {
                mouseEvents.addListener(ml);
            }

        } catch (Exception eve) {
        }

    }

    public static final void removeMotionListener(MouseMotionListener ml) {
        try {
            if (mouseEvents != null) {
                mouseEvents.removeListener(ml);
            }

        } catch (Exception eve) {
        }

    }

    public static final boolean hasPageFragment(Object o, String operID) {
        if (o != null) {
            if (o instanceof DocumentPanel.ListItem) {
                return true;
            } else if (o instanceof String) {
                return getPageNumber(o, -1, operID) != -1;
            } else {
                return getPageNumber(((URL) o).toString(), -1, operID) != -1;
            }
        } else {
            return false;
        }
    }

    public static final int getPageNumber(Object xo, int defPageNo, String operID) {
        String x = null;
        if (xo instanceof String || xo instanceof URL) {
            x = null;
            if (xo instanceof URL) {
                x = "" + xo;
            } else {
                x = (String) xo;
            }

            int retV = defPageNo;
            try {
                if (isValidUrl(x) || isPagedFilename(operID, x)) {
                    int i = x.indexOf("#");
                    if (i >= 0) {
                        if (FeatureCheck.isEnabled(DocumentFlags.PAGE_NUMBER_PARAM, operID)) {
                            String subFrag = UrlParams.getParam(x, "pageNumber");
                            retV = toInt(subFrag, defPageNo);
                        } else {
                            retV = toInt(x.substring(i + 1), 1);
                        }
                    }
                }
            } catch (Exception exmp) {
                retV = defPageNo;
            }

            return retV;
        } else {
            return xo instanceof DocumentPanel.ListItem ? ((DocumentPanel.ListItem) xo).index : defPageNo;
        }
    }

    public static final int getPageNumberOrOne(Object xo, String operID) {
        String x = null;
        if (xo != null) {
            if (xo instanceof URL) {
                x = xo.toString();
                return getPageNumber(x, 1, operID);
            } else {
                return getPageNumber(xo, 1, operID);
            }
        } else {
            return 1;
        }
    }

    public static final String stripPageFragment(String operID, String filename) {
        if (isPagedFilename(operID, filename)) {
            int i = filename.lastIndexOf((char) 35);
            if (i >= 0 && filename.length() > i + 1) {
                filename = filename.substring(0, i);
            }
        }

        return filename;
    }

    // True when the name only exists on disk once its "#..." suffix is removed.
    private static final boolean isPagedFilename(String operID, String filename) {
        if (filename != null && !isValidUrl(filename)) {
            File f = new File(filename);

            try {
                if (f.exists()) {
                    return false;
                }

                int i = filename.lastIndexOf((char) 35);
                if (i >= 0 && filename.length() > i + 1) {
                    String uu = filename.substring(0, i);
                    File g = new File(uu);
                    if (!g.exists()) {
                        return false;
                    }

                    if (jiLogManager.isTrace()) {
                        jiLogManager.logText(operID, "Determined actual filename to be " + uu + " from original " + filename);
                    }

                    return true;
                }
            } catch (SecurityException exmp) {
                jiLogManager.handleException(operID, exmp);
                if (jiLogManager.isTrace()) {
                    jiLogManager.logText(operID, "Unable to determine if filename contains a page separator due to security issue: " + filename);
                }

                return false;
            }

            return false;
        } else {
            return false;
        }
    }

    public static final void showHtmlParams(Component parentComponent, ActivationListener al, PageListener pl, String operID) {
        Hashtable params = null;

        try {
            Object parentObject = getParentObject(operID);
            if (parentObject instanceof jiApplet) {
                params = ((jiApplet) parentObject).htmlParamsList;
            } else if (parentObject instanceof DocumentPanel && ((DocumentPanel) parentObject).getJiApplet() != null) {
                params = ((jiApplet) ((DocumentPanel) parentObject).getJiApplet()).htmlParamsList;
            }
        } catch (Exception exmp) {
        }

        if (params != null) {
            try {
                String s = "";
                TreeMap containsMap = new TreeMap();
                Iterator keySetIterator = (new TreeMap(params)).keySet().iterator();
                String sepStr = "<=====>";
                Object keyObject = null;
                String oName = null;

                while (keySetIterator.hasNext()) {
                    keyObject = keySetIterator.next();
                    if (!isBlank((String) keyObject) && containsMap.get((String) keyObject) == null) {
                        containsMap.put((String) keyObject, keyObject);
                        oName = (String) params.get(keyObject);
                        s = s + keyObject + " " + sepStr + " " + oName + "\n";
                    }
                }

                containsMap.clear();
                containsMap = null;
                DialogUtil.showTextDialog("Processed tags", s, parentComponent, null, al, operID, sepStr, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final String getSystemInfo() {
        return VersionInfo.getVersionText();
    }

    public static final int getCurrentYear() {
        if (currentYear < 0) {
            currentYear = 1900 + (new Date()).getYear();
        }

        return currentYear;
    }

    public static final String formatDate(Date d, String operID) {
        return formatDateTime(d, DocumentFlags.getIntOption(operID, DocumentFlags.DATE_FORMAT), operID);
    }

    public static final String formatDateTime(Date d, String operID) {
        return formatDateOnly(d, DocumentFlags.getIntOption(operID, DocumentFlags.DATE_FORMAT), operID);
    }

    public static final String saveUsageReport(Component c, String operID) throws Exception {
        DocumentSource src = null;
        String toURL = ServerAccess.get(operID).getReportUrl();
        if (toURL != null) {
            src = new DocumentSource(toURL, true, false, 0, false, operID);
            if (src != null) {
                String theReport = "";
                theReport = theReport + "Report start: " + formatDateLocale(now(), (Locale) null) + "\n\n";
                theReport = theReport + "Document:\n\n";
                theReport = theReport + "DocumentId: " + documentId + "\n";
                theReport = theReport + "NumPages: " + numPages + "\n\n";
                theReport = theReport + "Opened: " + openedText + "\n";
                theReport = theReport + "Closed: " + closedText + "\n";
                theReport = theReport + "TotalOpenTime: " + (closedTime - openedTime) / 1000L + " seconds\n\n";
                theReport = theReport + "PageViews: " + pageViews + "\n";
                if (pageViews > 0L) {
                    theReport = theReport + "AverageTimePerPageView: " + (closedTime - openedTime) / 1000L / pageViews + " seconds\n\n";
                } else {
                    theReport = theReport + "AverageTimePerPageView: " + (closedTime - openedTime) / 1000L + " seconds\n\n";
                }

                theReport = theReport + "Function usage:\n\n";
                theReport = theReport + "Help: " + helpCount + "\n";
                theReport = theReport + "Open: " + openCount + "\n";
                theReport = theReport + "Close: " + closeCount + "\n";
                theReport = theReport + "Save: " + saveCount + "\n";
                theReport = theReport + "PrintPage: " + printPageCount + "\n";
                theReport = theReport + "ZoomArea: " + zoomAreaCount + "\n";
                theReport = theReport + "ZoomIn: " + zoomInCount + "\n";
                theReport = theReport + "ZoomOut: " + zoomOutCount + "\n";
                theReport = theReport + "FtoW: " + fitToWidthCount + "\n";
                theReport = theReport + "FtoH: " + fitToHeightCount + "\n";
                theReport = theReport + "BestFit: " + bestFitCount + "\n";
                theReport = theReport + "RotateClockwise: " + rotateClockwiseCount + "\n";
                theReport = theReport + "RotateAntiClockwise: " + rotateAntiClockwiseCount + "\n";
                theReport = theReport + "Rotate180: " + rotate180Count + "\n";
                theReport = theReport + "EnhanceOn: " + enhanceOnCount + "\n";
                theReport = theReport + "EnhanceOf: " + enhanceOffCount + "\n";
                theReport = theReport + "AnnotationsOn: " + annotationsOnCount + "\n";
                theReport = theReport + "AnnotationsOff: " + annotationsOffCount + "\n";
                theReport = theReport + "BurnAnnotationsOn: " + burnAnnotationsOnCount + "\n";
                theReport = theReport + "BurnAnnotationsOff: " + burnAnnotationsOffCount + "\n";
                theReport = theReport + "BurnableAnnotationsOn: " + burnableAnnotationsOnCount + "\n";
                theReport = theReport + "BurnableAnnotationsOff: " + burnableAnnotationsOffCount + "\n";
                theReport = theReport + "InvertOn: " + invertOnCount + "\n";
                theReport = theReport + "InvertOff: " + invertOffCount + "\n";
                theReport = theReport + "MagnifierOn: " + magnifierOnCount + "\n";
                theReport = theReport + "MagnifierOff: " + magnifierOffCount + "\n";
                theReport = theReport + "FullPage: " + fullPageCount + "\n";
                theReport = theReport + "TwoPage: " + twoPageCount + "\n";
                theReport = theReport + "Thumbs: " + thumbsCount + "\n";
                theReport = theReport + "ThumbeWest: " + thumbsWestCount + "\n";
                theReport = theReport + "ThumbsTop: " + thumbsTopCount + "\n";
                theReport = theReport + "ThumbsEast: " + thumbsEastCount + "\n";
                theReport = theReport + "ThumbsSouth: " + thumbsSouthCount + "\n";
                theReport = theReport + "FlipH: " + flipHCount + "\n";
                theReport = theReport + "FlipV: " + flipVCount + "\n";
                theReport = theReport + "ImageDragged: " + imageDraggedCount + "\n";
                theReport = theReport + "ImageScrolled: " + imageScrolledCount + "\n";
                theReport = theReport + "MenusUsed: " + menusUsedCount + "\n";
                theReport = theReport + "KeysUsed: " + keysUsedCount + "\n";
                theReport = theReport + "NewWindow: " + newWindowCount + "\n";
                theReport = theReport + "\n";
                theReport = theReport + "Report End.";
                src.write(theReport.getBytes());
                src.close();
            }
        }

        return toURL;
    }

    public static final void sendSaveCommand(String serverObject, Applet applet, Component parentComponent, ActivationListener al, String operID) throws Exception {
        if (serverObject != null) {
            serverObject = serverObject + "save=" + saveCount + "&printpage=" + printPageCount;
            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                jiLogManager.logText(operID, "Server object = " + serverObject);
            }

            httpFetch(serverObject, parentComponent, al, true, operID, false);
        }

    }

    public static final void sendPageEvent(ActivationListener al, int pageNo, String operID) {
        try {
            if (al != null) {
                boolean okToSend = true;
                if (al instanceof ImageView2) {
                    okToSend = !((ImageView2) al).isFullPage();
                }

                if (okToSend) {
                    // The fallback text is loaded once and shared through TextUtils.
                    if (TextUtils.fallbackName == null) {
                        fallbackName = MessageResources.getMessage(524, operID);
                    }

                    al.onActivate(new Event(al, 4, pageNo + ""));
                    if (pageNo > 0) {
                        al.onActivate(new Event(al, 1, TextUtils.fallbackName));
                    } else {
                        al.onActivate(new Event(al, 1, ""));
                    }
                }
            }
        } catch (Exception ex) {
        }

    }

    public static final String nullToEmpty(String s) {
        if (s != null) {
            return s;
        } else {
            return "";
        }
    }

    public static final int safeLength(String myText) {
        return isBlank(myText) ? 0 : myText.length();
    }

    // Repeatedly drops any point after the first whose coordinates exceed 250000.
    public static final PolygonExt removeOversizedShapes(PolygonExt pg) {
        boolean found = true;

        while (found) {
            found = false;
            int np = pg.count();

            for (int l = 1; l < np; ++l) {
                LongPoint lp = pg.getPoint(l);
                if (lp.x > 250000L || lp.y > 250000L) {
                    PolygonExt newPoly = new PolygonExt();

                    for (int k = 0; k < np; ++k) {
                        if (k != l) {
                            newPoly.addPoint(pg.getPoint(k));
                        }
                    }

                    pg = newPoly;
                    found = true;
                    break;
                }
            }
        }

        return pg;
    }

    public static final void releaseImage(Image i) {
        releaseImageCache(i, false);
    }

    public static final void releaseImageCache(Image i, boolean f) {
        try {
            if (i != null) {
                ImageProducer j = i.getSource();
                if (j instanceof PixelSource) {
                    ((PixelSource) j).release();
                }

                if (f) {
                    i.flush();
                }
            }
        } catch (Exception exmp) {
        }

    }

    public static final long getDirectorySize(String vDir, String operID) {
        long size = 0L;
        if (vDir != null) {
            String[] s = null;

            try {
                s = DirectoryUtils.listFiles(vDir, operID);

                for (int j = 0; j < s.length; ++j) {
                    String tempName = vDir + "/" + s[j];
                    if (DocumentSource.isDirectory(tempName, operID)) {
                        size += DocumentSource.getFileLength(tempName, operID);
                        size += getDirectorySize(tempName, operID);
                    } else {
                        size += DocumentSource.getFileLength(tempName, operID);
                    }
                }
            } catch (Exception ex) {
            }
        }

        return size;
    }

    public static final void deleteDirectory(String vDir, String operID) {
        deleteDirectoryContents(vDir, operID, false);
    }

    public static final void deleteDirectoryContents(String vDir, String operID, boolean test) {
        if (vDir != null) {
            String[] s = null;

            try {
                s = DirectoryUtils.listFiles(vDir, operID);

                for (int j = 0; j < s.length; ++j) {
                    String tempName = vDir + "/" + s[j];
                    if (!DocumentSource.delete(tempName, operID, test)
                            && (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_FILE))) {
                        jiLogManager.logText(operID, "Unable to delete " + tempName);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public static final byte[] readDocumentBytes(String readablePath, ActivationListener al, String operID) {
        byte[] buffer = null;

        try {
            String fileName = UrlPathUtils.fileNameOf(readablePath);
            fileName = toLowerCaseFor(fileName, 8, operID);
            String licensePrefix = getLicensePrefix(operID);
            licensePrefix = toLowerCaseFor(licensePrefix, 8, operID);
            if (!fileName.startsWith(licensePrefix)) {
                DocumentSource src = new DocumentSource(readablePath, false, false, 0, false, operID);
                buffer = new byte[(int) src.getLength()];
                src.read(buffer);
                src.close();
                src = null;
            }
        } catch (Exception exmp) {
            exmp.printStackTrace();
        }
        return buffer;
    }

    public static final String getAboutText(String operID) {
        String abtText = MessageResources.getMessage(9, operID) + " \n";
        abtText = abtText + MessageResources.getMessage(965, operID);
        return abtText;
    }

    // Searches separator-delimited "name=value" entries for paramName and returns its value.
    public static final String findHtmlParam(String paramName, String paramValue) {
        String paramValueReturn = "";
        if (paramValue != null) {
            paramValue = DocumentFlags.getStringOption(paramName, DocumentFlags.PARAM_SEPARATOR) + trimText(paramValue);
            String s = paramValue.toLowerCase();
            String tagStartStr = DocumentFlags.getStringOption(paramName, DocumentFlags.PARAM_SEPARATOR).toLowerCase();
            int tagStartStrLen = tagStartStr.length();

            for (int idxStart = s.indexOf(tagStartStr); idxStart >= 0; idxStart = s.indexOf(tagStartStr)) {
                s = s.substring(idxStart + tagStartStrLen);
                paramValue = paramValue.substring(idxStart + tagStartStrLen);
                int idxEnd = s.indexOf(tagStartStr);
                String entry;
                if (idxEnd >= 0) {
                    entry = trimText(paramValue.substring(0, idxEnd));
                } else {
                    entry = trimText(paramValue);
                }

                String entryLower = entry.toLowerCase();
                if (!isBlank(entryLower) && entryLower.startsWith(paramName.toLowerCase())) {
                    String rest = trimText(entry.substring(paramName.length()));
                    if (rest.startsWith("=")) {
                        String value = trimText(rest.substring(1));
                        if (!isBlank(value)) {
                            return value;
                        }
                    }
                }
            }
        }

        return paramValueReturn;
    }

    // Returns a cached array, keyed by pixel, with every inc-th entry set to pixel.
    public static final int[] getCachedLineFills(int pixel, int num, int inc) {
        if (lineBytesCache == null) {
            lineBytesCache = new ItemList("jiUtilLineFills");
        }

        int l = Math.max(num, 0);
        int increm = inc;
        String iS = "" + pixel;
        int[] linePixels = (int[]) lineBytesCache.get(iS);

        try {
            if (linePixels == null) {
                linePixels = new int[l];

                for (int y = 0; y < l; y += increm) {
                    linePixels[y] = pixel;
                }

                lineBytesCache.put(iS, linePixels);
            } else if (linePixels.length < l) {
                lineBytesCache.remove(iS);
                linePixels = new int[l];

                for (int y = 0; y < l; y += increm) {
                    linePixels[y] = pixel;
                }

                lineBytesCache.put(iS, linePixels);
            }
        } catch (Exception exmp) {
        }

        return linePixels;
    }

    public static final boolean getDebugMode() {
        return debugMode;
    }

    public static final void setDebugMode(boolean d) {
        debugMode = d;
    }

    public static final String normalizeVirtualPath(String src) {
        if (isBlank(src)) {
            return src;
        } else {
            return src.startsWith("V!RF") ? "MEM" : src;
        }
    }

	public static IoManager ioManager;
	public static long sharedTime = 0L;
	public static int sharedCount = 0;
	public static int sharedIndex = 0;
	public static int sharedLimit = 0;
	public static int sharedMode = 0;
	public static int sharedState = 0;
	public static int sharedFlags = 0;
	public static int sharedOption = 0;
	public static int sharedLevel = 0;
	public static int sharedStep = 0;
	public static int sharedSize = 0;
	public static long sharedStamp = 0L;
	public static byte[] sharedBytes = null;

	private static double threshold = .5;
	private static Encryptor cipher = null;
	private static boolean overrideSet = false;
	private static String overrideValue = null;

	private static KeyMapping annotation = null;

	/**
	 * Load a text file from a local file, may be encoded
	 * @param strFile file name, or the text itself when prefixed with "V!RF"
	 * @param ac annotation host
	 * @param encoding text encoding
	 * @param strThread thread id to use
	 * @param isCompressed true if the file data is compressed
	 * @param flagUI true to interact/prompt
	 * @return array of lines
	 */
	public static final String[] loadText(String strFile,AnnotationHost ac,String encoding, String strThread,boolean isCompressed, boolean flagUI) throws Exception {
		try {
			byte[] data = null;

			if (strFile.startsWith("V!RF")) {
				strFile = strFile.substring("V!RF".length());
				if (encoding != null)
					data = strFile.getBytes(encoding);
				else
					data = strFile.getBytes();
			} else {
				DocumentSource ds=null;
				FileStreamAdapter is=null;
				EncodingStream encoder =null;

				try {
					ds = new DocumentSource(strFile, false,false, 0, strThread);
					is = new FileStreamAdapter(ds);

					encoder =new EncodingStream(is);
					
					if(encoder.getEncoding()!=EncodingStream.Encoding.UNKNOWN){
						encoding=encoder.getEncoding().getName();
						encoder.skipMarker();
					}

					data = new byte[encoder.available()];
					encoder.read(data);

				} finally {
					if (encoder != null) {
						encoder.close();
					} else if(is!=null){
						is.close();
					}else if (ds != null)
						ds.close();
				}

				if (isCompressed) {
					data = ZipArchive.gunzipTo(data, null);
				}
			}

			return decodeLines(data, ac, encoding, strFile, strThread, flagUI);

		} catch (Exception ee) {
			ee.printStackTrace();
		}
	    return null;
	}


	/**
	 * Break text into strings by EOL markers
	 * @param text
	 * @return array of lines, if none retruns null
	 */
	public static final String[] splitLines(String text, String strFile) throws Exception {

		String[] items = null;

		Vector v = new Vector();
		String line = "";
		int type = 0;

		StringReader sr = new StringReader(text);
		BufferedReader lnr = new BufferedReader(sr);

		try {
			line = lnr.readLine();
			int word = 0;
			while (line != null) {

				if (line != null) {
					word++;
					v.addElement(line);
				}

				line = lnr.readLine();
			}
		} finally {
			try {
				if (lnr != null) {
					lnr.close();
					lnr = null;
				}
			} catch (java.io.IOException ioee) {
			}
		}


		//Eliminate comments
		if (v.size() > 0) {
			Vector vNew = new Vector();
			for (int i = 0; i < v.size(); i++) {
				String current = (String) v.elementAt(i);
				if (isBlank(trimNewlines(stripComment(current))))
					continue;
				vNew.addElement(current);
			}
			v = vNew;
		}

		if (v.size() > 0) {
			//trim and remove lines which contain only comments
			items = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				String current = (String) v.elementAt(i);

				current = trimNewlines(stripComment(current));

				//ignore blank lines
				if (isBlank(current))
					continue;

				if (current.startsWith("//"))
					current = "";
				else if (current.startsWith("<"))
					current = "";

				items[i] = current;

			}
		}

		return items;

	}

	public static final String[] loadTextOrPrompt(

	final String strS,
		final Component parent,
		String msg,
		final String thread,
		boolean okIfnull,
		final boolean smallPrompt) {

		try {
			String[] items = AppUtil.splitLines(strS, thread);

			if (items == null) {
				if (smallPrompt == false && okIfnull) {

					String body = "";
					if (msg != null)
						body += msg + "\n";

					body += " ----- " + MessageResources.getMessage(286, thread) + " -----";

					String title = AppResources.getTitle(thread);

					DialogUtil.showTimedMessage(title, body, parent, 60, null, null, thread);

				}
			}
			return items;

		} catch (Exception e) {
			jiLogManager.logText(thread, "Error processing file: " + e);
			jiLogManager.logText(thread, "Aborting");
			jiLogManager.handleException(thread, e);
			return null;

		}
	}

	/**
	 * Decodes text bytes and breaks them into strings by EOL markers
	 * @param textBytes encoded text
	 * @param ac annotation host, used to show a message when there is no content
	 * @param encoding text encoding, or null for the default
	 * @param msg message shown when there is no content
	 * @param strThread thread id
	 * @param flagPrompt true to interact/prompt
	 * @return array of lines, if none retruns null
	 */
	public static final String[] decodeLines(

	byte[] textBytes,
		AnnotationHost ac,
		String encoding,
		String msg,
		String strThread,
		boolean flagPrompt) throws Exception {

		String[] lines = null;

		try {
			ItemList items = new ItemList("jiUtilConvert1");
			int type = 0;

			String s = "";
			String line = "";

			if (encoding == null)
				encoding = getDefaultEncoding(strThread);

			ByteArrayInputStream bin = new ByteArrayInputStream(textBytes);
			InputStreamReader lnrS = null;
			BufferedReader lnr = null;

			//at most one retry with another encoding
			int number = 2;
			while (number-- > 0) {
				try {
					//Creates a reader from byte stream using selected encoding
					if (!isBlank(encoding))
						lnrS = new InputStreamReader(bin, encoding);
					else {
						lnrS = new InputStreamReader(bin);
					}
				} catch (Exception e) {
					jiLogManager.logText(
						strThread,
						"Error processing file with encoding: " + encoding);
					e.printStackTrace();

					encoding = getDefaultEncoding(strThread);
					jiLogManager.logText(
						strThread,
						"Using default encoding : " + encoding);
					lnrS = new InputStreamReader(bin, encoding);
				}

				if (jiLogManager.isTraceNet())
					jiLogManager.logText(
						strThread,
						"Encoding: " + encoding);

				try {
					lnr = new BufferedReader(lnrS);

					line = lnr.readLine();
					int word = 0;
					while (line != null) {

						if (line != null) {
							word++;
							items.add(line);
						}

						line = lnr.readLine();
					}

					number = 0;
				} catch (Exception e) {
					jiLogManager.logText(
						strThread,
						"Error processing file: " + e);

					jiLogManager.logText(
						strThread,
						"Error processing file with encoding: " + encoding);
					if (number > 0) {
						bin.reset();

						String defaultCode = getDefaultEncoding(strThread);
						if (defaultCode != null
							&& encoding != null) {

							if (defaultCode
								.equalsIgnoreCase(encoding))
								encoding = "";
							else
								encoding =
									getDefaultEncoding(strThread);
						} else
							encoding = getDefaultEncoding(strThread);

						jiLogManager.logText(
							strThread,
							"Retrying with with encoding: "
								+ (isBlank(encoding) ? "DEFAULT" : encoding));

						try {if (lnrS != null)lnrS.close();lnrS = null;} catch (IOException ioee) {
						}
						try {if (lnr != null)lnr.close();lnr = null;} catch (IOException ioee) {
						}

					}
					else
						jiLogManager.logText(strThread, "Aborting");

					jiLogManager.handleException(strThread, e);
				}

			}
			try {
				if (lnr != null)
					lnr.close();
				lnr = null;
				if (lnrS != null)
					lnrS.close();
				lnrS = null;
				if (bin != null)
					bin.close();
				bin = null;
			} catch (IOException ioee) {
			}

			//Eliminate comments
			if (items.size() > 0) {
				ItemList vNew = new ItemList("jiUtilConvert2");
				for (int i = 0; i < items.size(); i++) {
					String current = (String) items.get(i);
					if (isBlank(trimNewlines(stripComment(current))))
						continue;
					vNew.add(current);
				}
				items = vNew;
			}

			if (items.size() > 0) {
				//trim and remove lines which contain only comments
				lines = new String[items.size()];
				for (int i = 0; i < items.size(); i++) {
					String current = (String) items.get(i);

					current = trimNewlines(stripComment(current));

					//ignore blank lines
					if (isBlank(current))
						continue;

					if (current.startsWith("//"))
						current = "";
					else if (current.startsWith("<"))
						current = "";

					lines[i] = current;

				}
			} else if (ac != null) {
				String body = msg + "\n ----- " + MessageResources.getMessage(286, strThread) + " -----";

				if (ac.isDisabled() == false && flagPrompt == true) {
					DialogUtil.showTimedMessage(AppResources.getTitle(strThread), body, (ac == null ? null : ac.getComponent()), 60, null, null, strThread);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(strThread, e);
		}

		return lines;
	}

	public static final String encodeSecret(

String strIn) throws Exception {
		if (isBlank(strIn) == false) {

			//does not encode URLs
			if (strIn.toLowerCase().startsWith("url:"))
				return strIn;

			if (cipher == null)
				cipher = new Encryptor();

			byte[] enc =
				cipher.encode(strIn.getBytes(), 0, true);

			String strS = new String(enc);

			strS = strS.toUpperCase();

			return strS;

		}

		return strIn;
	}

	public static final String encodeSecretSafe(

	String strIn) throws Exception {
		if (isBlank(strIn) == false) {

			//does not encode URLs
			if (strIn.toLowerCase().startsWith("url:"))
				return strIn;

			try {
				if (cipher == null)
					cipher = new Encryptor();

				byte[] data =
					cipher.encode(strIn.toUpperCase().getBytes(), true);

				return new String(data);

			} catch (Exception e1) {
				return strIn;
			}
		}

		return strIn;
	}

	/**
	 * Checks a password, either against the key itself or, for a key starting
	 * with "url:", against the answer of a password server
	 * @param inValue password entered
	 * @param keyname expected password or "url:" followed by the server path
	 * @param loader
	 * @param parent
	 * @param strFile
	 * @param listener
	 * @return true if the password is valid
	 */
	public static final boolean checkPassword(

	final String inValue,
		final String keyname,

		final AttachmentLoader loader,
		final Object parent,
		final String strFile,
		final ActivationListener listener) {

		if (!isBlank(inValue) && !isBlank(keyname)) {

			if (keyname.toLowerCase().startsWith("url:")) {//remote lookup

				String op = keyname.substring(4) + inValue;

				URL urlResponse;
				String val2;
				try {
					urlResponse = new URL(Config.getBaseUrl(strFile), op);
					val2 = loader.beginFetchText(
						15,
						urlResponse,
						false,
						false,
						"",
						parent,
						listener,
						null);
				} catch (Exception mue) {
					DialogUtil.showError(mue, AppResources.getTitle(strFile), (Component) parent, 120, listener, strFile);
					return false;
				}

				//the response is returned as a file
				if (val2 != null) {

					try {
						DocumentSource ds =
							new DocumentSource(val2, false, false, 0, false, false, strFile);

						byte[] data = new byte[(int) ds.getLength()];

						ds.read(data);
						ds.close();
						ds = null;
						try {
							DocumentSource.delete(val2, strFile);
						} catch (Exception e) {
						}

						String responseText = new String(data);

						if (jiLogManager.isTraceNet())
							jiLogManager.logText(
								strFile,
								System.currentTimeMillis()
									+ "> NetPW: Response:"
									+ responseText);

						if (!isBlank(responseText)) {
							if (responseText.toLowerCase().indexOf("passwordok") >= 0) {
								if (jiLogManager.isTraceNet())
									jiLogManager.logText(strFile, System.currentTimeMillis() + "> NetPW: Response was PASSWORD OK!");

								return true;
							} else {
								if (jiLogManager.isTraceNet())
									jiLogManager.logText(strFile, System.currentTimeMillis() + "> NetPW: Response was INVALID PASSWORD!");

								return false;
							}
						} else {
							jiLogManager.logText(strFile, "Empty response from password server: "+keyname.substring(4));
							return false;
						}
					} catch (Exception ee) {
						DialogUtil.showError(ee, AppResources.getTitle(strFile), (Component) parent, 120, listener, strFile);
						return false;
					}
				}
				return false;
			}

			//local lookup
			return inValue.equals(keyname);
		}
		return false;
	}

	public static final boolean isLicensed(

	String strFile) {
		return Platform.isDebugMode()
			|| Platform.isKnownLicense(strFile)
			|| Platform.isEvaluation()
			|| isTrace();
	}

	public static final void clearOverride() {
		overrideSet = false;
		overrideValue = null;
	}

	public static final void setOverride(String override) {
		overrideSet = true;
		overrideValue = override;
	}

	public static final String getOverride() {
		return overrideValue;
	}

	public static final boolean hasOverride() {
		return overrideSet;
	}


	/**
	 * Unpacks a compressed array of run lengths
	 * @param packedShorts run lengths, the first one is the start
	 * @param rawLength unpacked length
	 * @param rawSize scaled length, negative for rawLength
	 * @return unpacked bytes
	 */
	public static final byte[] unpackRuns(
		short[] packedShorts,
		int rawLength,
		int rawSize) {
		return unpackRunsScaled(packedShorts, rawLength, rawSize, 0);
	}

	/**
	 * Unpacks a compressed array of run lengths
	 * @param packedShorts run lengths, the first one is the start
	 * @param rawLength unpacked length
	 * @param rawSize scaled length, negative for rawLength
	 * @param addSize extra bytes added to a scaled array
	 * @return unpacked bytes
	 */
	public static final byte[] unpackRunsScaled(
		short[] packedShorts,
		int rawLength,
		int rawSize,
		int addSize) {

		byte[] rawBits = new byte[rawLength];

		int current = 1;

		int index = 0;
		int size = packedShorts.length;

		if (rawSize < 0)
			rawSize = rawLength;

		if (size == 0)
			return new byte[rawSize];

		try {
			int cnt = 0;
			int cntOutside = 1;

			//first value is start
			cnt += packedShorts[0] & 0x0000FFFF;

			while (cnt < rawLength && cntOutside < size) {
				if (current == 1) {
					int total = cnt + (packedShorts[cntOutside] & 0x0000FFFF);
					for (int i = cnt; i < total; i++) {
						rawBits[i] = (byte) 0xFF; //ON

					}
					cnt = total;
				} else
					cnt += packedShorts[cntOutside] & 0x0000FFFF;

				current = 1 - current;
				cntOutside++;
			}

		} catch (Exception e) {
		}

		try {

			if (rawSize > 0 && rawLength != rawSize) {
				byte[] newBits = null;

				newBits = new byte[rawSize + addSize];

				for (int i = 0; i < rawSize; i++) {

					newBits[i] = rawBits[i * rawLength / rawSize];

				}
				rawBits = newBits;
			}
		} catch (Exception e) {
		}
	
		return rawBits;
	}

	/**
	 * Unpacks a compressed array of run lengths
	 * @param packedWithValue run lengths, the first one is the start
	 * @param length unpacked length
	 * @param rawWithValue scaled length
	 * @return unpacked bytes
	 */
	public static final byte[] expandBitmap(
		int[] packedWithValue,
		int length,
		int rawWithValue) {
		byte[] rawBits = new byte[length];
		int addbit = 1;
		int cnt = 0;
		cnt += packedWithValue[0] & 0x0000FFFF;
		int i = 1;
		int iMax = packedWithValue.length;


		try {
			for (; (cnt < length) && (i < iMax); i++) {
				if (addbit == 1) {

					int total = cnt + (packedWithValue[i] & 0x0000FFFF);

					for (int ii = cnt; ii < total; ii++) {
						rawBits[ii] = (byte) 0xFF;
					}

					cnt = total;
				} else
					cnt += (packedWithValue[i] & 0x0000FFFF);

				addbit = 1 - addbit;

			}
		} catch (Exception eee) {
		}

		//scale using linear conversion 		
		try {

			if (rawWithValue > 0 && length!= rawWithValue) {
				byte[] rawBits2 = new byte[rawWithValue];

				for (int ii = 0; ii < rawWithValue; ii++) {

					rawBits2[ii] = rawBits[ii * length / rawWithValue];
				}

				rawBits = rawBits2;
			}
		} catch (Exception cne) {
		}

		return rawBits;
	}

	/**
	 * Pack into byte arrays
	 * @param arrayARGB pixels packed into RGB
	 * @param width
	 * @param height
	 * @param typeBitmap -1 to set the bits of light pixels, else of dark ones
	 * @param pad32 true to pad rows to 32 bits
	 * @return
	 */
	public static final byte[] packBits(

	int[] arrayARGB,
		int width,
		int height,
		int typeBitmap,
		boolean pad32) {
		int cnt = 0;

		//bytes per row
		int wide = (width / 8);
		if (8 * wide != width)
			wide++;

		if (pad32) {
			int mod = wide % 4;
			if (mod > 0)
				wide = wide + 4 - mod;

		}

		byte[] packedBits = new byte[wide * height];

		try {
			int datasize = 0;
			boolean dark = true;
			int r, g, b;

			int value;

			dark = (typeBitmap == -1);

			int xlen = width;
			int bit = 0x80;
			cnt = -1;
			for (int y = 0; y < height; y++) {
				datasize = y * xlen;
				cnt = y * wide;
				bit = 0x80;

				for (int x = 0; x < xlen; x++) {
					value = arrayARGB[datasize + x];

					r = (value & 0x00ff0000) >> 16;
					g = (value & 0x0000ff00) >> 8;
					b = (value & 0x000000ff);

					if (dark == true) {

						if (r + g + b > (3 * 128)) {
							packedBits[cnt] = (byte) (packedBits[cnt] | bit);
						}

					} else
					if ((r + g + b) < (3 * 128)) {

						packedBits[cnt] = (byte) (packedBits[cnt] | bit);

					}

					bit >>= 1;

					if (bit == 0) {
						bit = 0x80;
						cnt++;
					}

				}

			}
		} catch (Exception e) {
		}

		return packedBits;

	}

	public static final short[] encodeRuns(byte[] packedBits) {
		return encodeRunsPadded(packedBits, false);
	}

	/**
	 * Encodes bytes as run lengths of equal values
	 * @param packedBits
	 * @param typeDark true to start with an empty run
	 * @return run lengths
	 */
	public static final short[] encodeRunsPadded(

	byte[] packedBits,
		boolean typeDark) {
		int predecessor = 0; //off
		int value = 0;
		short countPredecessor = 0;

		short[] packedShorts = new short[2 + packedBits.length];

		int iMax = packedBits.length;
		int cntFull = 0;

		if(typeDark)packedShorts[ cntFull++ ]=0;
				
		for (int i = 0; i < iMax; i++) {
			value = packedBits[i];

			if (value != predecessor) {
				packedShorts[cntFull++] = countPredecessor;
				predecessor = value;
				countPredecessor = 1;
			} else
				countPredecessor++;
		}

		//final cleanup
		if (countPredecessor > 0)
			packedShorts[cntFull++] = countPredecessor;

		//resize
		short[] shortsCorrect= new short[cntFull]; 
		System.arraycopy( packedShorts,0,shortsCorrect,0,cntFull );
		return shortsCorrect;
	}

	/** The bit depth pages are decoded in when nothing asks for another: full colour. */
	public static final int DEFAULT_BIT_DEPTH = 24;

	/** The brightness (0 to 255) below which thresholdRuns counts a pixel as dark. */
	public static final int PIXEL_FORMAT = 128;

	/**
	 * Encodes palette pixels as run lengths of dark and light values
	 * @param imageSrc palette indexes
	 * @param factor brightness below which a pixel is dark
	 * @param argb palette
	 * @return run lengths
	 */
	public static final short[] thresholdRuns(

	byte[] imageSrc,
		int factor,
		int[] argb) {
		int predecessor = 0;
		short cnt = 0;
		int cntFull = 0;

		int value = 0, valueR, valueG, valueB;
		int tapeLength = imageSrc.length;

		short[] packedShorts =
			new short[tapeLength + 1];

		for (int i = 0; i < tapeLength; i++) {

			value = argb[imageSrc[i] & 0x000000FF];	

			valueR = (value & 0x00FF0000) >> 16;
			valueG = (value & 0x0000FF00) >> 8;
			valueB = (value & 0x000000FF);

			value = valueR + valueG + valueB;

			if (value /3 <factor ) {
				value = 0;
			} else
				value = 1;

			if (value != predecessor) {
				packedShorts[cntFull++] = cnt;

				cnt = 1;
				predecessor = value;
			} else
				cnt++;

		}

		//final cleanup
		if (cnt > 0)
			packedShorts[cntFull++] = cnt;

        //resize and check
        short[] shortsCorrect = new short[cntFull];
        System.arraycopy(packedShorts, 0, shortsCorrect, 0,
            shortsCorrect.length);
        packedShorts = shortsCorrect;
		return packedShorts;

	}

	/**
	 * @param loader
	 * @param docRoot
	 * @param name
	 * @param listener
	 * @return always null
	 */
	public static final String readResponse(

	AttachmentLoader loader,
		Object docRoot,
		String name,
		ActivationListener listener) {

        return null;

	}


	public static final String nullIfSameIgnoreCase(

String strThread, String strCompare) {

		if (strThread != null && strCompare != null) {

			if (strThread.toLowerCase().equals(strCompare.toLowerCase()))
				return null;
		}
		return strThread;

	}

	public static final Object buildUrlLong(

		Object path,
		String queryStr,
		long indexLong,
		String strPage,
		int number,
		boolean encode) {
		
		return buildUrl(
			path,
			queryStr,
			indexLong + "",
			strPage,
			number,
			encode);
	}

	/**
	 * Constructs a URL with the values following two parameter names replaced
	 * 
	 * @param path original URL
	 * @param queryStr name of the first parameter
	 * @param indexStr new value of the first parameter
	 * @param strPage name of the second parameter
	 * @param number new value of the second parameter
	 * @param encode true to put braces around the first value
	 * @return URL, or null on error
	 */
	public static final Object buildUrl(
		Object path,
		String queryStr,
		String indexStr,
		String strPage,
		int number,
		boolean encode) {

		try {
			String path2 = path.toString();
			String priString;
			String strMidPath;
			int position;
			int length;

			position =
				path.toString().toLowerCase(Locale.ENGLISH)
					.indexOf(
						queryStr.toLowerCase(Locale.ENGLISH));
	
			if( position==-1)position= path2.indexOf( queryStr );
			if (position >= 0) {
				priString = path2.substring(0, position + queryStr.length());
				strMidPath =
					path2.substring(
						position + queryStr.length(),
						path2.length());

				length = strMidPath.indexOf("&");

				if (length >= 0) {
					if (encode == true)
						path2 =
							priString
								+ "%7B"
								+ indexStr
								+ "%7D"
								+ strMidPath.substring(length);
					else
						path2 =
							priString
								+ indexStr
								+ strMidPath.substring(length);
				} else
					path2 =
						priString
							+ indexStr;
			}

			position =
				path2.toLowerCase(Locale.ENGLISH)
					.indexOf(
						strPage.toLowerCase(Locale.ENGLISH));
	
			if( position==-1)position= path2.indexOf( strPage );

			if (position >= 0) {

				priString = path2.substring(0, position + strPage.length());

				strMidPath =
					path2.substring(
						position + strPage.length(),
						path2.length());

				length = strMidPath.indexOf("&");

				if (length >= 0) {
					path2 =
						priString
							+ number
							+ strMidPath.substring(length);
				} else
					path2 = priString + number;
			}

			return new URL(path2);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	public static final KeyMapping getAnnotationSet() {
		if (annotation == null)
			annotation = new KeyMapping();
		return annotation;
	}

	/**
	 * 
	 * @param note
	 * @param strSet
	 */
	public static final void setAnnotationSet(String[] note, String strSet) {
		annotation = new KeyMapping(note, strSet);
	}

	/**
	 * 
	 * @param rgbRaw
	 * @param strFile
	 * @return true if all pixels are gray
	 */
	public static final boolean isGrayscale( int[] rgbRaw, String strFile) {
		 
		boolean flag= true;
			
		try{	
			int step= -1;
			
			int ii = rgbRaw.length;
	
			int argb;
			int r,g,b;
			
			for(int i=0; i<ii; i++){
	
				argb = rgbRaw[i];
				
				//JUST EXIT EARLY
				r = (argb & 0x00ff0000)>>16;
				g = (argb & 0x0000ff00)>>8;
				b = (argb & 0x000000ff);
				if(r!=g ){
					return false;
				}if(r!=b ){
					return false;
				} if( g!=b ){
					return false;
					
				}
					
			}
		}catch(Exception e){
			jiLogManager.handleException( strFile, e );
		}
		return flag;
	}



	public static final boolean isGrayscaleRamp( int[] rgbRaw) {
		 
		boolean flag= true;
			
		try{	
			int ii = rgbRaw.length; 
		
		
			if(ii<255)return false;
			
			int argb;
			int r,g,b;


			
			int prior= -1;
			for(int i=0; i<ii; i++){		
	
				argb = rgbRaw[i];	
				
				r = (argb & 0x00ff0000)>>16;
				g = (argb & 0x0000ff00)>>8;
				b = (argb & 0x000000ff);
				if(r!=g ){
					return false;
				}if(r!=b ){
					return false;
				}
				if(i>0){
					if( prior==argb)
						return false;
				}
				prior=argb;				
					
			}
		}catch(Exception e){
		
		}
		return flag;
	}


	public static final boolean hasAtMostTwoColors(

int[] rgbRaw) {

		boolean flag = true;

		try {
			int ii = rgbRaw.length;

			int argb;
			int r, g, b;

			int[] rgbAccepted = new int[ii];
			int cntColors = 0;

			boolean flagOK = false;
			for (int i = 0; i < ii; i++) {

				argb = rgbRaw[i];

				if (argb != 0) {
					//JUST EXIT EARLY
					r = (argb & 0x00ff0000) >> 16;
					g = (argb & 0x0000ff00) >> 8;
					b = (argb & 0x000000ff);

					if ((r != 255 || g != 255 || b != 255) && r != b)
						return false;

				}

				//look for the color among the ones found so far
				flagOK = false;
				for (int z = 0; z < cntColors; z++)
					if (rgbAccepted[z] == argb) {
						flagOK = true;
						break;
					}

				if (flagOK == false) {
					rgbAccepted[cntColors++] = argb;
					if (cntColors > 2)
						return false;
				}
			}
		} catch (Exception e) {
		}
		return flag;
	}
  public static boolean trialMode=false;

  private static int downloadMode=1;
  private static boolean cacheEnabled=true;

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

  public static boolean featureFlag=false;
  private static boolean extendedFlag=false;

  private static ItemList dialog=null;
  public static boolean notifyFlag=false;
  private static Hashtable flagTable=new Hashtable();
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
			int rounded= (int)Math.round(time+0.5);


			if (rounded<=1) {

				timeLeft=timeLeft+"1"+ " "+MessageResources.getMessage(663,language);

			}else if (rounded<60) {

				timeLeft=timeLeft+""+rounded+" "+MessageResources.getMessage(664,language);

			}else if (rounded==60) {

				timeLeft=timeLeft+"1 "+MessageResources.getMessage(776,language);
			}else{

				rounded=(rounded+15)/60;//nearest hour

				String text="";
				if (rounded<=1)
					 text=MessageResources.getMessage(776,language);
				else text=MessageResources.getMessage(777,language);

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

  public static final OrderedProperties parseProperties(byte[] array,String encodingType,boolean flagCompressed) {

    OrderedProperties properties=null;

    try {

			String encoding=null;
			if (flagCompressed) {

				EncodingStream is=new EncodingStream(new ByteArrayInputStream(array));

				try {

					if (is.getEncoding()!=EncodingStream.Encoding.UNKNOWN) {

						encoding=is.getEncoding().getName();

						is.skipMarker();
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

  private static final synchronized int nextTempId() {
    return downloadMode++;
  }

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

    String xx=MessageResources.getMessage(271,lang);

    return resolveText(id,macroFlag,false,xx,lang,null);

  }

  public static final String describeFilterChoice(DocumentPanel dp,int i,String id) {

    String s="";
    ImageFilter filter=dp.getRenderer().getFilter();

    if (filter!=null&&(filter instanceof DecoderFilter)) {

      if (((DecoderFilter)filter).isRemoved()) {

				if (filter instanceof BaseFilter) {

					BaseFilter baseFilter=(BaseFilter)filter;

					if (baseFilter.hasNotice()) {

						s=MessageResources.getMessage(1856,dp.getId());
					}
				}

			} else if (((DecoderFilter)filter).supports(i))

        s=MessageResources.getMessage(1806,dp.getId(),new Object[]{id});
      else
        s=MessageResources.getMessage(1728,dp.getId(),new Object[]{id});
    }

    return s;
  }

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

  public static final String getLicensePrefix(String name) {

    String licensePrefix="lic";

    if (serverMode)  //Server licence prefix is "lic-server".
      licensePrefix=licensePrefix+"-server";

    if (!isEmpty(FeatureCheck.getText(DocumentFlags.LICENSE_SUFFIX,name)))
         licensePrefix=licensePrefix+"-"+FeatureCheck.getText(DocumentFlags.LICENSE_SUFFIX,name);

    return licensePrefix;
  }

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

  public static final boolean isStepEnabled(String name) {

    int stepSetup=FeatureCheck.getValue(DocumentFlags.STEP_SETUP,name);
    if (stepSetup==0)
             return FeatureCheck.isEnabled(DocumentFlags.STEP_DEFAULT,name);
    else return stepSetup==1;
  }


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


  public static final Class findViewerClass(String s)
  {

    Object obj=getApplet(s);
    if (obj instanceof Applet)
    {
      if (!(obj instanceof jiApplet))
      {
        if (jiLogManager.isTrace(jiLogManager.TRACE))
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
            if (jiLogManager.isTrace(jiLogManager.TRACE)==true)
              jiLogManager.logText(s,"ClassNotFoundException detecting start.jiViewONE");
          }
          if (viewerClass!=null)
          {
            if (jiLogManager.isTrace(jiLogManager.TRACE)==true)
              jiLogManager.logText(s,("Detected class "+viewerClass.getName()));
          }
        }
        else if (jiLogManager.isTrace(jiLogManager.TRACE))
          jiLogManager.logText(s,"Null CL.");
        return viewerClass;
      }
      if (jiLogManager.isTrace(jiLogManager.TRACE))
        jiLogManager.logText(s,"Wrong parent type, jiApplet.");
    }
    else if (jiLogManager.isTrace(jiLogManager.TRACE))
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

  public static final Locale[] getLocales(String s,boolean flag)
  {
    Locale[] locales=new Locale [0];
    if (ConfigFlags.isFullRuntime())
    {
      ReflectiveTarget reflectionutil=new ReflectiveTarget(s);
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


  public static final String toLowerCaseFor(String s,int i,String id)
  {
    if (isEmpty(s))
      return s;
    if ((FeatureCheck.getValue(DocumentFlags.ENGLISH_CASE_MASK,id)&i)==i)
      return s.toLowerCase(Locale.ENGLISH);
    return s.toLowerCase();
  }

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

  public static final boolean isSameDouble(double d1,double d2)
  {
    long l=Double.doubleToLongBits(d1);
    long other=Double.doubleToLongBits(d2);
    return l==other;
  }

  public static final String toJapaneseDigits(String string)
  {
    String result=string;
    if ((Locale.getDefault().getLanguage()).equals(Locale.JAPANESE.getLanguage()))
    {
      // code point of the full-width digit zero
      char[] cs={'\uff10'};
      int i=Character.codePointAt(cs,0);
      new String(cs);
      char[] chars=string.toCharArray();
      for (int j=0;j<chars.length;j++)
      {
        if (Character.isDigit(chars[j]))
        {
          int digit=Character.getNumericValue(chars[j]);
          char[] converted=Character.toChars(i+digit);
          chars[j]=converted[0];
        }
      }
      result=new String(chars);
    }
    return result;
  }

  static class ConnectionOptions implements ConnectionSettings
  {
    String url;
    AttachmentLoader.Listener config;
    String acceptType;
    boolean enabled;
    boolean secure;

    public ConnectionOptions(String url, boolean secure, AttachmentLoader.Listener config, String acceptType, boolean enabled)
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
          return DocumentFlags.getStringOption(url,DocumentFlags.CONNECTION_TEXT);
      }
      return null;
    }

    public boolean getBooleanOption(int i)
    {
      switch (i)
      {
        case 0:
          return DocumentFlags.getBoolOptionValue(url,DocumentFlags.CONNECTION_FIRST_FLAG);
        case 2:
          return DocumentFlags.getBoolOptionValue(url,DocumentFlags.CONNECTION_THIRD_FLAG);
        case 3:
          return DocumentFlags.getBoolOptionValue(url,DocumentFlags.CONNECTION_FOURTH_FLAG);
        case 1:
          return DocumentFlags.getBoolOptionValue(url,DocumentFlags.CONNECTION_SECOND_FLAG);
      }
      return false;
    }

    public int getIntOption(int i)
    {
      switch (i)
      {
        case 0:
          return DocumentFlags.getIntOption(url,DocumentFlags.CONNECTION_NUMBER);
      }
      return -1;
    }

    public String getLanguage()
    {
      return MessageResources.getTitle(url);
    }

    public void setCookie(URLConnection urlconnection, String s)
    {
      CookieUtil.addCookies(urlconnection, s);
    }

    public void setCookieHeader(URLConnection urlconnection, String s)
    {
      CookieUtil.addCookieHeaders(urlconnection, s);
    }

    public void sendCookie(URLConnection urlconnection, String s)
    {
      CookieUtil.addCookies(urlconnection, s);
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

    public void setAcceptHeader(URLConnection urlconnection)
    {
      if (this.acceptType!=null)
        urlconnection.setRequestProperty("Accept",this.acceptType);
    }

    public boolean useLanguageHeaders()
    {
      return this.enabled;
    }

    public boolean isOutputRequest()
    {
      return this.secure;
    }

    public void applyAuth(URLConnection urlconnection, String s)
    {
      HttpRequestUtil.setClientVersion(urlconnection, s);
    }

    public String getLoggedOutMessage()
    {
      return MessageResources.getMessage(1332,this.url);
    }
  }

  /*********************************************************************************/
  /*       Members the applet, the viewer's parts and this class call            */
  /*********************************************************************************/

  /** Set from the applet's parameters. */
  public static boolean encryptedConfig = false;
  public static String dotNetSecurityErrorURL = null;
  public static String dotNetSecurityErrorText = null;
  public static String dotNetSecurityErrorFile = null;
  public static boolean smoothScrolling = false;
  public static boolean editingAllowed = true;
  /** Time of the applet's latest size change, in milliseconds. */
  public static long lastResizeTime = 0;

  private static final Hashtable parentObjects = new Hashtable();
  private static final Hashtable shuttingDown = new Hashtable();
  private static String parentName = null;
  private static String currentInstance = null;
  private static boolean usingCustomClassLoader = false;
  private static boolean starting = false;
  private static boolean appletInitialized = false;
  private static boolean sessionFlag = false;
  private static int startupMode = 0;
  private static boolean interactive = true;
  private static final Hashtable knownPasswords = new Hashtable();
  private static int threadCount = 0;
  private static int viewMode = 0;
  private static int rulerMode = 0;
  private static int coordinateFormat = 0;
  private static String archives = null;
  private static String cabinets = null;
  private static final Hashtable popupIncludes = new Hashtable();
  private static final Hashtable reloads = new Hashtable();

  /** The text without leading and trailing spaces, tabs and line breaks; null stays null. */
  public static final String trimText(String s) {
    return (s == null) ? null : s.trim();
  }

  /** A parameter value without the quotes around it. */
  public static final String unwrapValue(String s) {
    return (s == null) ? null : stripQuotes(s.trim());
  }

  /**
   * The line up to a comment that starts with #. Lines that start with // are dropped by the
   * caller (loadText) itself, so // inside a line, as in an address, stays.
   */
  public static final String stripComment(String s) {
    if (s == null) return null;
    int hash = s.indexOf('#');
    return (hash < 0) ? s : s.substring(0, hash);
  }

  /** A line of a report, indented. */
  public static final String formatLine(String s) {
    return "  " + trimText(s);
  }

  public static final boolean isAsciiDigit(char c) {
    return c >= '0' && c <= '9';
  }

  public static final boolean isAsciiLetter(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  /**
   * True when the delimiter given is not set (null or blank), so that the built-in delimiter
   * applies.
   */
  public static final boolean isValidDelimiter(String delimiter) {
    return isBlank(delimiter);
  }

  /**
   * A path or address without surrounding blanks. Back slashes stay: resolveResource and buildUrl
   * read them to find UNC paths and doubled separators.
   */
  public static final String normalizeUrlString(String path) {
    return (path == null) ? null : path.trim();
  }

  /** The number at the start of a version part, such as 4 of "4b". */
  public static final int parseVersionPart(String s, int defaultValue) {
    if (s == null) return defaultValue;
    String t = s.trim();
    int end = 0;
    while (end < t.length() && isAsciiDigit(t.charAt(end))) end++;
    return (end == 0) ? defaultValue : toInt(t.substring(0, end), defaultValue);
  }

  public static final long parseLong(String s, long defaultValue) {
    try {
      return Long.parseLong(s.trim());
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  public static final double parseDouble(String s, double defaultValue) {
    try {
      return Double.parseDouble(s.trim());
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  /** The flags of a comma separated list, such as "true,false,yes"; null for null. */
  public static final boolean[] parseBooleans(String s) {
    String[] parts = splitList(s);
    if (parts == null) return null;
    boolean[] flags = new boolean[parts.length];
    for (int i = 0; i < parts.length; i++) {
      flags[i] = parseBoolean(parts[i]);
    }
    return flags;
  }

  /** The trimmed items of a comma separated list; null for null. */
  public static final String[] splitList(String s) {
    if (s == null) return null;
    StringTokenizer st = new StringTokenizer(s, ",");
    String[] parts = new String[st.countTokens()];
    for (int i = 0; i < parts.length; i++) {
      parts[i] = st.nextToken().trim();
    }
    return parts;
  }

  /**
   * A colour given as "#rrggbb", "rrggbb", "r,g,b" or a colour name such as "white"; null when it
   * is none.
   */
  public static final Color parseColor(String s) {
    if (isBlank(s)) return null;
    String t = s.trim();
    try {
      if (t.indexOf(',') > 0) {
        StringTokenizer st = new StringTokenizer(t, ",");
        return new Color(Integer.parseInt(st.nextToken().trim()), Integer.parseInt(st.nextToken().trim()),
            Integer.parseInt(st.nextToken().trim()));
      }
      if (t.startsWith("#")) t = t.substring(1);
      if (t.length() == 6) return new Color(Integer.parseInt(t, 16));
    } catch (Exception ex) {
    }
    try {
      java.lang.reflect.Field f = Color.class.getField(t.toLowerCase());
      return (Color) f.get(null);
    } catch (Exception ex) {
      return null;
    }
  }

  /** True when a report title is blank, so that the application title stands for it. */
  public static final boolean needsAppPrefix(String name) {
    return isBlank(name);
  }

  /** Applies a locale file's value "name=value" as a system property. */
  public static final void applyLocaleValue(String value) {
    if (value == null) return;
    int eq = value.indexOf('=');
    if (eq > 0) {
      try {
        System.setProperty(value.substring(0, eq).trim(), value.substring(eq + 1).trim());
      } catch (SecurityException ex) {
      }
    }
  }

  public static final String getPlatform(String key) {
    return Platform.getRuntimeInfo();
  }

  /** The folder the viewer was installed to, as the applet was told it. */
  public static final String getParentName() {
    return parentName;
  }

  public static final void setParentName(String name) {
    parentName = name;
  }

  /** The property list goes to the log only when the full log is not kept. */
  public static final boolean isLogEnabled() {
    return jiLogManager.isTrace(jiLogManager.TRACE);
  }

  public static final long getBytesRead() {
    return bytesRead;
  }

  /** No extension rules or exclusions are configured. */
  public static final boolean usesExtensionRules(String name) {
    return false;
  }

  public static final boolean isExtensionExcluded(int extension, String name) {
    return false;
  }

  /** The name of the trial icon file of an instance. */
  public static final String pickIconPrefix(String key) {
    return "trial";
  }

  /** The text of message id; the macro flag and the cached text are not used. */
  public static final String resolveText(int id, int macroFlag, boolean cached, String text, String lang, Object extra) {
    return MessageResources.getMessage(id, lang);
  }

  /** Adds the client's version header to a connection before it connects. */
  public static final void prepareConnection(URLConnection connection, String key) {
    try {
      connection.setRequestProperty("X-Client-Version", getVersion());
    } catch (Exception ex) {
    }
  }

  /**
   * True for a development trace build. No start argument or parameter turns it on, so it does
   * not pass the licence check that counts it.
   */
  public static final boolean isTrace() {
    return false;
  }

  /** The version of the viewer's build. */
  public static final String getVersion() {
    Package p = AppUtil.class.getPackage();
    String v = (p == null) ? null : p.getImplementationVersion();
    return (v == null) ? "" : v;
  }

  /** Nothing stops a wait on a thread early. */
  public static final boolean isWaitCancelled() {
    return false;
  }

  /** No start argument or parameter sets this flag. */
  public static final boolean isFlagCg() {
    return false;
  }

  /** No start argument or parameter sets this flag: the burn server named by annotationBurnURL is used. */
  public static final boolean isBurnServerDisabled() {
    return false;
  }

  /** Libraries load from the viewer's own cache; no start argument or parameter points elsewhere. */
  public static final boolean isLibraryOverride() {
    return false;
  }

  /** The resolution hidden (background) pages of Office documents are laid out at: their own size. */
  public static int hiddenPageDpi = 72;

  /** What an Office filter reports for its annotations-updated flag before one is stored. */
  public static boolean optionEnabled = false;

  /*********************************************************************************/
  /*                       Instances                                               */
  /*********************************************************************************/

  /** Registers the viewer object of an instance; null removes it (the applet's destroy). */
  public static final void setParentObject(Object parent, String key) {
    if (parent != null) parentObjects.put(key == null ? "" : key, parent);
    else parentObjects.remove(key == null ? "" : key);
  }

  public static final Object getParentObject(String key) {
    return parentObjects.get(key == null ? "" : key);
  }

  /**
   * The document panel registered for the id, falling back once to the id of the panel it was
   * opened from (DocumentPanel.initWheelSupport); null when none is registered.
   */
  public static final DocumentPanel findParentObject(String parentId) {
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

  public static final void registerApplet(jiApplet applet) {
    setParentObject(applet, applet.getInstanceId());
    Config.registerApplet(applet, applet.getInstanceId());
  }

  public static final void setCurrentInstance(String key) {
    currentInstance = key;
  }

  public static final String getCurrentInstance() {
    return currentInstance;
  }

  /** Counts the starts of viewers in this process. */
  public static final synchronized void incrementNesting() {
    nesting++;
  }

  public static final synchronized boolean isShuttingDown(String key) {
    return key != null && shuttingDown.containsKey(key);
  }

  public static final synchronized void setShuttingDown(String key, boolean b) {
    if (key == null) return;
    if (b) shuttingDown.put(key, Boolean.TRUE); else shuttingDown.remove(key);
  }

  public static final void releaseSession(String key) {
    parentObjects.remove(key == null ? "" : key);
    setShuttingDown(key, false);
  }

  /** The applet of the instance starts again: a second start is a reload of its page. */
  public static final synchronized void onAppletStart(String key) {
    String k = (key == null) ? "" : key;
    reloads.put(k, reloads.containsKey(k) ? Boolean.TRUE : Boolean.FALSE);
  }

  public static final synchronized boolean isReload(String key) {
    return Boolean.TRUE.equals(reloads.get(key == null ? "" : key));
  }

  public static final void setUsingCustomClassLoader(boolean b) {
    usingCustomClassLoader = b;
  }

  /** No workaround of an old runtime is needed. */
  public static final boolean hasWorkaroundFlag() {
    return false;
  }

  public static final boolean isNetscape(String key) {
    String browser = Platform.getSystemProperty("browser");
    return browser != null && browser.toLowerCase().indexOf("netscape") > -1;
  }

  public static final void setArchives(String archiveList, String cabList) {
    archives = archiveList;
    cabinets = cabList;
  }

  public static final void setStarting(boolean b) { starting = b; }
  public static final void setInitialized(boolean b) { appletInitialized = b; }
  public static final void setSessionFlag(boolean b) { sessionFlag = b; }
  public static final void setStartupMode(int mode) { startupMode = mode; }
  public static final void setThreadCount(int count) { threadCount = count; }
  public static final void setMode(int mode) { viewMode = mode; }
  public static final void setRulerMode(int mode) { rulerMode = mode; }
  public static final void setCoordinateFormat(int format) { coordinateFormat = format; }

  /** False while a modal error message is up (see setInteractive). */
  public static final boolean isInteractive() {
    return interactive;
  }

  public static final void setInteractive(boolean b) {
    interactive = b;
  }

  /** The text with its line breaks (CRLF, CR or LF) turned into lineBreak, when convert is set. */
  public static final String convertLineBreaks(String s, boolean convert, String lineBreak) {
    if (!convert || s == null) return s;
    String r = replaceAll(s, "\r\n", "\n");
    r = replaceAll(r, "\r", "\n");
    return replaceAll(r, "\n", lineBreak);
  }

  /** The rotate buttons of the annotation toolbar are always offered. */
  public static final boolean hasRotateButtons() {
    return true;
  }

  /** Remembers a password that was accepted for the document, so it is not asked for again. */
  public static final synchronized void rememberPassword(String password, String key) {
    if (password == null) return;
    String k = (key == null) ? "" : key;
    Vector known = (Vector) knownPasswords.get(k);
    if (known == null) {
      known = new Vector();
      knownPasswords.put(k, known);
    }
    if (!known.contains(password)) known.addElement(password);
  }

  /** True when the password was remembered, as it is or encoded as the password prompt remembers an entry. */
  public static final synchronized boolean isPasswordKnown(String password, String key) {
    Vector known = (Vector) knownPasswords.get((key == null) ? "" : key);
    return password != null && known != null && (known.contains(password) || known.contains(encode(password, 2, key)));
  }

  /** The applet lays its panel out with a border layout unless its size is fixed. */
  public static final boolean useBorderLayout() {
    return true;
  }

  public static final void setPopupIncludes(String includes, String key) {
    if (includes != null) popupIncludes.put(key == null ? "" : key, includes);
  }

  /** Logs the applet's identity when the applet trace is on. */
  public static final void traceApplet(jiApplet applet, Object a, Object b, String key) {
    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
      jiLogManager.logText(key, "Applet: " + applet.getClass().getName() + " " + applet.getInstanceId());
    }
  }

  /**
   * The document parameters read from a parameter file ("name=value" lines). Packed parameter
   * files are not unpacked here; null when there are no plain parameters.
   */
  public static final OrderedProperties parseParameters(byte[] data, String key, boolean packed) {
    if (data == null || packed) return null;
    try {
      OrderedProperties props = new OrderedProperties();
      props.load(new ByteArrayInputStream(data));
      return props;
    } catch (Exception ex) {
      jiLogManager.handleException(key, ex);
      return null;
    }
  }

  /** The address of the last document the repository read; none is kept. */
  public static final String getLastUrl() {
    return null;
  }

  /** Files the folder scan skips: hidden files and the scan's own log and list files. */
  public static final boolean isIgnoredFile(String path) {
    if (path == null) return true;
    String name = new java.io.File(path).getName();
    return name.startsWith(".");
  }

  /** A label without its mnemonic marks (&). */
  public static final String stripMnemonic(String s) {
    return (s == null) ? null : replaceAll(s, "&", "");
  }

  /** A label as shown on a button: without mnemonic marks and surrounding spaces. */
  public static final String normalizeText(String s) {
    return trimText(stripMnemonic(s));
  }

  /** "#rrggbb" of a colour. */
  public static final String formatColorString(Color c) {
    if (c == null) return null;
    String hex = Integer.toHexString(c.getRGB() & 0xffffff);
    while (hex.length() < 6) hex = "0" + hex;
    return "#" + hex;
  }

  public static final Color lightenColor(Color c) {
    return (c == null) ? null : c.brighter();
  }

  public static final int getPendingCount() {
    return pendingCount;
  }

  /** The delay, in milliseconds, before a tree selection made with the mouse is applied. */
  public static final int getTimeout() {
    return Config.clickDelay;
  }

  public static final boolean isHeadless() {
    return java.awt.GraphicsEnvironment.isHeadless();
  }

  /** The language of a browser language such as "de-DE", as the viewer names its languages. */
  public static final String lookupLanguage(String browserLanguage, String key) {
    if (browserLanguage == null) return null;
    String l = browserLanguage.trim().replace('-', '_');
    int sep = l.indexOf('_');
    return ((sep > 0) ? l.substring(0, sep) : l).toLowerCase();
  }

  /** No menu item is flagged for restricted use. */
  public static final boolean isFlagged(String menu) {
    return false;
  }

  /** No licence data names the file or a code of it. */
  public static final boolean isLicensedFile(String file) {
    return false;
  }

  public static final boolean checkCoFlag(int flag, String key) {
    return false;
  }

  private static final Hashtable panels = new Hashtable();
  private static final Vector trackedPanels = new Vector();

  /** The panels of the viewer registered under their names. */
  public static final void register(String name, BasePanel panel) {
    if (name != null && panel != null) panels.put(name, panel);
  }

  public static final void unregister(String name, BasePanel panel) {
    if (name != null && panels.get(name) == panel) panels.remove(name);
  }

  public static final void track(BasePanel panel) {
    if (panel != null && !trackedPanels.contains(panel)) trackedPanels.addElement(panel);
  }

  public static final void untrack(BasePanel panel) {
    trackedPanels.removeElement(panel);
  }

  /** No cancellation is requested from outside the renderers. */
  public static final boolean isCancelRequested() {
    return false;
  }

  /**
   * The pixels of a row given as run lengths that alternate between background and ink, starting
   * with background: 0 for background, 1 for ink. The row starts xOffset pixels into the runs;
   * count is the number of runs, or -1 to read runs until the row is full.
   */
  public static final byte[] runsToPixels(short[] runs, int width, int count, int xOffset) {
    byte[] pixels = new byte[Math.max(width, 0)];
    int pos = -xOffset;
    int n = (count < 0) ? runs.length : Math.min(count, runs.length);
    for (int i = 0; i < n && pos < width; i++) {
      int len = runs[i];
      if ((i & 1) == 1) {
        for (int x = Math.max(pos, 0); x < Math.min(pos + len, width); x++) pixels[x] = 1;
      }
      pos += len;
    }
    return pixels;
  }

  /** The locale of an instance's messages. */
  public static final Locale getLocale(String key) {
    String l = MessageResources.getLocale(key);
    String[] parts = l.split("_");
    return (parts.length > 1) ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
  }

  public static final Locale currentLocale() {
    return Locale.getDefault();
  }

  /** True once the instance is shutting down, so that long work stops. */
  public static final boolean isStopped(String key) {
    return isShuttingDown(key);
  }

  /** A hash of the text, to name spool files after it. */
  public static final long computeHash(String s) {
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    try {
      crc.update(s.getBytes("UTF-8"));
    } catch (java.io.UnsupportedEncodingException ex) {
      crc.update(s.getBytes());
    }
    return crc.getValue();
  }

  /** Text as it may stand in an XML attribute or HTML. */
  public static final String escapeHtml(String s) {
    return XmlEscaper.escapeXml(s);
  }

  public static final String escapeUrl(String s) {
    return XmlEscaper.escapeXml(s);
  }

  public static final String replaceToken(String s, String token, String value) {
    return replaceAll(s, token, value);
  }

  public static final String trim(String s) {
    return trimText(s);
  }

  /** A label or flag value of a toolbar setting, without surrounding spaces. */
  public static final String trimToolbarValue(String s) {
    return trimText(s);
  }

  /** Lower case, for comparing with the lower case tags of a format. */
  public static final String normalizeCase(String s) {
    return (s == null) ? null : s.toLowerCase();
  }

  /** Text with its %xx escapes decoded as UTF-8. */
  public static final String unescape(String s) {
    try {
      return java.net.URLDecoder.decode(s, "UTF-8");
    } catch (Exception ex) {
      return s;
    }
  }

  public static final boolean isBlankUrl(String s) {
    return isBlank(s);
  }

  /** True for a whole number. */
  public static final boolean isNumber(Object value, String key) {
    if (value == null) return false;
    try {
      Integer.parseInt(value.toString().trim());
      return true;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  /** The viewer object registered for the instance (its applet or document panel). */
  public static final Object getViewerObject(String key) {
    return getParentObject(key);
  }

  private static boolean conversationActive = false;

  /** A conversation dialog is open. */
  public static final void setActive(boolean b) {
    conversationActive = b;
  }

  /** The viewer runs with full rights, not read-only, and on its own page. */
  public static final boolean isReadOnly() {
    return false;
  }

  public static final boolean isEmbedded() {
    return false;
  }

  public static final boolean isSecure() {
    return false;
  }

  // ---- what the annotation editor asks

  /** The mode the text of an annotation is edited in; 0 edits it in place. */
  public static int textEditMode = 0;
  /** Stale flags of annotations are cleared once they are drawn. */
  public static boolean clearStaleFlags = true;
  public static boolean enhancedEditing = false;
  /** Each note opens its own text dialog. */
  public static boolean multipleTextDialogs = false;
  /** Selected text annotations are repainted in part while typed into. */
  public static boolean partialTextRepaint = false;
  /** The mode a page is shown again in after an annotation change. */
  public static int SHOW_MODE = 0;
  private static boolean flagD = true;

  /** The command of a toolbar action: its name in lower case. */
  public static final String resolveAction(String action, int mask, String key) {
    return toLowerCaseFor(action, mask, key);
  }

  /** Nothing is painted while the program stops. */
  public static final boolean isPaintingDisabled() {
    return Platform.isStopping();
  }

  /** Calls into the annotation renderer are serialised. */
  public static final boolean useLocking() {
    return true;
  }

  public static final Color getNeutralFillColor() {
    return Color.lightGray;
  }

  /** Editions from version 1 restrict what an unprivileged user may do to annotations. */
  public static final boolean isRestricted(int version, String key) {
    return version >= 1;
  }

  /** Editions from version 1 keep a text's rotation on a rotated page. */
  public static final boolean supports(int version, String key) {
    return version >= 1;
  }

  /** Version 2 keeps annotation security in an external content engine. */
  public static final boolean isCeSecurity(int version, String key) {
    return version == 2;
  }

  /** A security mode other than 0 sets security levels. */
  public static final boolean isEnabledFor(int mode, String key) {
    return mode != 0;
  }

  /** The size of a new note, and of a pointer. */
  public static final int getDefaultWidth() {
    return 24;
  }

  public static final int getDefaultHeight() {
    return 24;
  }

  public static final int getPointerSize() {
    return 16;
  }

  public static final int getPointerWidth() {
    return 16;
  }

  public static final int getPointerHeight() {
    return 16;
  }

  /** Lowered while a send failure is shown to the user. */
  public static final void setFlagD(boolean b) {
    flagD = b;
  }

  /** A name as shown in a message: blank when there is none. */
  public static final String format(String s, String key) {
    return (s == null) ? "" : s.trim();
  }

  /** A password as it is compared: its SHA-1 digest, in hexadecimal. */
  public static final String encode(String s, int mode, String key) {
    if (s == null) return null;
    Sha1Digest digest = new Sha1Digest();
    try {
      digest.update(s.getBytes("UTF-8"));
    } catch (java.io.UnsupportedEncodingException e) {
      digest.update(s.getBytes());
    }
    StringBuffer hex = new StringBuffer();
    byte[] d = digest.digest();
    for (int i = 0; i < d.length; i++) hex.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
    return hex.toString();
  }
}
