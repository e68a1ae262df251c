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
import valritor.net.ResponseReader;
import valritor.util.ArchiveUrls;
import valritor.util.CodecSettings;
import valritor.util.StartupUtil;

import valritor.logging.jiLogManager;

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
     * 2097152 bytes is 2 MiB.
     */
    private static long cacheLimit = 2097152L;
    private static boolean primed = false;
    private static boolean secure = false;
    private static boolean mozillaWorkaround = false;
    private static boolean mozillaWorkaroundChecked = false;
    private static boolean mozillaAgent = false;
    private static boolean mozillaAgentChecked = false;
    private static double ratio = 0.5;
    private static String[] imageTypes = null;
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
     * 16777216 bytes is 16 MiB.
     */
    private static long memoryLimit = 16777216L;
    public static boolean localsLoaded = false;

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

        // The checked flag is set only after a read completes, so an exception leaves it unset and
        // the next call tries again. The first completed call fixes the result for every later
        // codebase. When isJvmCheckEnabled is true, the result is fixed at false without reading
        // the property.
        if (!mozillaWorkaroundChecked) {
            try {
                if (!isJvmCheckEnabled()) {
                    secProp = SecurityProps.getProperty("mozilla.workaround", codebase);
                    if (secProp != null) {
                        if (toLowerCaseFor(secProp, 1, codebase).
                                    indexOf("true") >= 0) {
                            mozillaWorkaround = true;
                        }
                    }
                }
                mozillaWorkaroundChecked = true;
            } catch (Exception e) {
            }
        }
        return mozillaWorkaround;
    }

    /**
     * This returns false until checkWorkaround has run, which initFromCodebase does.
     */
    public static final boolean isMozillaWorkaround() {
        return mozillaWorkaround;
    }

    // Reads the "http.agent" property once and caches whether it names mozilla
    public static final boolean isMozillaAgent(String codebase) {
        String agent = null;

        // Caching works as in checkWorkaround: the first completed read decides for all codebases.
        // "mozilla" may appear anywhere in the lowercased agent string.
        if (!mozillaAgentChecked) {
            try {
                if (!isJvmCheckEnabled()) {
                    agent = SecurityProps.getProperty("http.agent", codebase);
                    if (agent != null) {
                        if (toLowerCaseFor(agent, 1, codebase).
                                    indexOf("mozilla") >= 0) {
                            mozillaAgent = true;
                        }
                    }
                }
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

    public static final void removeAll(Container panel, String codebase) {
        if (panel != null) {
            try {
                // The first child is removed until none remain. An exception stops the loop and
                // leaves the remaining children attached.
                while (panel.getComponentCount() > 0) {
                    panel.remove(panel.getComponent(0));
                }
            } catch (Exception e) {
            }
        }
    }
    
    public static final boolean hasGifType() {
        try {
            if (imageTypes != null) {
                // The whole entry must equal "gif", ignoring case. A null array, or any exception
                // such as one from a null entry, yields false.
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
    
    public static final synchronized void initLoader(jiApplet applet) {
        try {
            // Once loaderContext is set, later calls do nothing. The method is synchronized with
            // closeContext, getContext and isLoaded.
            if ((loaderContext == null) && (applet != null)) {
                boolean useExtLoader =
                    parseBoolean(applet.getParameter("jarClassLoader"), true);
                if (useExtLoader) {
                    try {
                        // When ResourceUtil reports this instance as set, the default flips to
                        // false. An explicit jarClassLoader parameter still decides; only its
                        // absence now means no ext loader.
                        if (ResourceUtil.isSet(applet.getInstanceId(),
                                    false)) {
                            useExtLoader =
                                parseBoolean(applet.getParameter("jarClassLoader"), false);
                        }
                    } catch (Throwable t) {
                    }
                }
                if (jiLogManager.isTrace(34)) {
                    jiLogManager.logText(applet.getInstanceId(),
                            "Using ext class loader: " + useExtLoader);
                }
                if (useExtLoader) {
                    try {
                        // While this is true, isLoaded reports true during construction. The
                        // finally resets it even if building the context throws.
                        loaderInitializing = true;
                        // When the applet's own loader passes this check, no context is created
                        // and loaderContext stays null, so later loads go through Class.forName.
                        if (!isLicensedLoader(applet.getClass().
                                    getClassLoader())) {
                            boolean cacheJarMem =
                                parseBoolean(applet.getParameter("cacheJarMem"),
                                    true);
                            parseBoolean(applet.getParameter("secureClassLoaderThread"),
                                    false);
                            String archive = null;
                            // Sources are tried in the order "archive", "cache_archive",
                            // "cache-archive", and the first non-null value wins. A getParameter
                            // exception just moves on to the next name.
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
                            String jars =
                                applet.getParameter("classpath.jars");
                            String[] classpathJars = null;
                            // Lists are split on ',' or ';'. StringTokenizer drops empty tokens,
                            // so "a.jar,,b.jar" gives two entries. A null or empty parameter
                            // leaves the array null. "acm.jars" below follows the same rules.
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
                            pm.setClasspathJars(classpathJars);
                            pm.setAcmJars(acmClasspathJars);
                            pm.start();
                            // The context is assigned only after start(), so code reading the
                            // public field never sees an unstarted context.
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
    
    public static final synchronized void closeContext(String codebase,
                                                  Object obj) {
        // loaderContext stays assigned after close, so isLoaded keeps returning true and
        // initLoader will not build another context. Without a shared context, the context comes
        // from obj's class loader, so obj must be non-null in that branch.
        if (loaderContext != null) {
            if (jiLogManager.isTrace(34)) {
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
    
    public static final Object newInstance(String name)
            throws Exception {
        Object instance = null;
        // An empty name gives null rather than an exception, and a null name throws
        // NullPointerException. Unlike newInstanceFrom, this path never uses the shared context.
        Class key = name.length() > 0 ?
            loadClassFrom(name, (LoaderContext)null, (String)null): null;
        if (key != null) {
            instance = key.newInstance();
        }
        return instance;
    }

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
        Class retObj = null;

        // With a context, getApplet(base) must return an applet, because its code base is
        // dereferenced. Without a context, Class.forName resolves through the loader that defined
        // AppUtil.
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

    public static final void runGraphic(String base,
                                           String name,
                                           ActivationListener target,
                                           String algid,
                                           DocumentPanel panel) {
        // panel must be non-null. dialogShown is set only when the dialog is shown and is never
        // cleared here.
        if (!panel.isDialogSuppressed()) {
            DialogUtil.show(base, name, null, null, target, algid, false);
            dialogShown = true;
        }
    }

    public static final String getMessage(int code, String base) {
        try {
            switch (code) {
                // Codes 1 to 3 map to messages 305 to 307, and any other code gets 308.
                case 1:
                    return MessageResources.getString(305, base);
                case 2:
                    return MessageResources.getString(306, base);
                case 3:
                    return MessageResources.getString(307, base);
                default:
                    return MessageResources.getString(308, base);
            }
        } catch (Exception e) {
            return MessageResources.getString(308, base);
        }
    }

    public static final void yieldThread() {
        try {
            Thread.yield();
        } catch (Exception e) {
        }
    }
    
    public static final URLConnection openConnection(URL url,
                                                     boolean agentFlag,
                                                     String codebase)
        throws Exception {
        // Only openUncachedConnection passes uncachedFlag as true. Only the showcons overload can
        // pass false for showcons.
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
        return ResponseReader.open(url,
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
                expectedURL = Config.getClientCodebase(codebase);
            } catch(Throwable t) {
                if (jiLogManager.isTraceNet()) {
                    jiLogManager.logText(codebase,
                        System.currentTimeMillis() +
                        "> Net: Unable to retrieve client codebase");
                }
            }
            // setRequestProperty throws IllegalStateException once the connection is connected.
            // The catch swallows it and no header is sent, so this must be called before
            // connecting. The header is also left out when no client codebase is known.
            try {
                if (expectedURL != null) {
                    String str = expectedURL.toExternalForm();
                    if (!StartupUtil.isEmpty(str)) {
                        str = HeaderEncoder.encode(str);
                        conn.setRequestProperty("X-Client-Codebase", str);
                    }
                }
            } catch(Throwable t) {
            }
        }
    }
    
    public static final boolean canCheck(String codebase) {
        boolean val = false;
        DocumentFlags rtp = null;
        
        rtp = DocumentFlags.get(codebase);
        // All four must hold: flags exist for the codebase, the check key is non-empty, checking
        // is enabled in Config, and the check flag is set.
        if ((rtp != null) && !isEmpty(rtp.getString(DocumentFlags.CHECK_KEY)) && Config.isCheckEnabled(codebase)
                && rtp.getFlag(DocumentFlags.CHECK_FLAG)) {
            val = true;
        }
        return val;
    }
    
    public static final boolean isAllowed(String codebase) {
        boolean val = false;
        DocumentFlags rtp = null;
        
        rtp = DocumentFlags.get(codebase);
        // Same as canCheck, but without the flag test.
        if ((rtp != null) && !isEmpty(rtp.getString(DocumentFlags.ALLOW_KEY)) && Config.isAllowEnabled(codebase)) {
            val = true;
        }
        return val;
    }
    
    public static final void setLocaleName(String code) {
        code = normalize(code);
        if (!isEmpty(code)) {
            // Empty codes and "-" are ignored, leaving the previous preference in place.
            if (!code.equals("-")) {
                preferredLocale = code;
            }
        }
    }

    public static final String getPlatformName(String codebase) {
        try {
            // Mac is tested first. Anything that is neither Mac nor Windows is "uni", and a
            // detection failure reports "win".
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
        if (locale == null) {
            return null;
        }

        if (debugEnabled) {
            return null;
        }

        try {
            String lookup = locale.toLowerCase(); // determine language and country
            String result = null;
            if (lookup != null) {
                if (lookup.equals("zh_tw")) {
                    lookup = "zh_tw";
                } else if (lookup.equals("zh_hk")) {
                    lookup = "zh_tw";
                } else if (lookup.equals("zh_mo")) {
                    lookup = "zh_tw";
                } else if (lookup.startsWith("zh")) {
                    lookup = "zh_cn";
                }
            }
            
            // This reparses cachedBytes and rebuilds the tables on every lookup. The repository is
            // read only while cachedBytes is null, so bytes given to setArchive are used instead.
            loadLocals(codebase);
            result = findLocale(lookup, codebase);
            
            // Fallback example: "pt-BR" is tried as "pt-br", then "pt_br", then "pt". The first
            // match ends the search, because findLocale also applies that row's values.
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
    
    private static final String findLocale(String lookup, String codebase) {
        try {
            for (int ii = 0; ii < localeCount; ii++) {
                if (localeCodes[ii].equals(lookup)) {
                    String result = stripExtension(localeFiles[ii]);
                    // Default values are applied first so that the Mac or Unix values applied next
                    // take effect over them. On Windows only the default values apply. A match
                    // also sets currentLocaleName.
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
        String noExt = "test.v1";
        // The part after the last '/' must contain a '.', otherwise substring throws; findLocale
        // then logs the error and returns null. The first dot ends the name: "res/msg_fr.txt"
        // gives "msg_fr" and "a.b.c" gives "a".
        int posv1 = original.lastIndexOf("/");
        if (posv1 >= 0) {
            String afterSlash = original.substring(posv1 + 1);
            noExt = afterSlash.substring(0, afterSlash.indexOf("."));
        } else {
            noExt = original.substring(0, original.indexOf("."));
        }
        return noExt;
    }
    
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

    public static final String loadLocals(String codebase) {
        try {
            if (!debugEnabled) {
                CodecSettings codecs = new CodecSettings();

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
            
            // Java bytes are signed, so every byte from 0x80 to 0xFF is negative and is turned
            // into a space along with the control characters. Newlines become commas, so all rows
            // form one comma separated token stream. The caller's array is changed in place.
            // Parsing it again gives the same result because the replacement bytes 44 and 32 are
            // left alone.
            for (int ii = 0; ii < localFile.length; ii++) {
                if (localFile[ii] == 10) {
                    localFile[ii] = 44;
                } else if (localFile[ii] < 32) {
                    localFile[ii] = 32;
                }
            }
            // StringTokenizer merges consecutive commas, so blank lines add no tokens. A comma
            // inside a quoted value still splits that value and shifts every later column.
            StringTokenizer st = new StringTokenizer(new String(localFile), ",");
            int numTok = st.countTokens();
            String s0 = null;
            String s1 = null;
            String s2 = null;
            String s3 = null;
            String s4 = null;
            String s5 = null;
            String s6 = null;

            // Each row takes seven tokens. ii counts tokens, so ii/7 + 1 is the row number among
            // non-blank rows, not the physical line. Parsing stops at the first row with a missing
            // or unquoted column, and the rows before it are kept.
            for (int ii = 0; ii < numTok; ii = ii + 7) {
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
            
            localeCount = cl0.size();
            if (localeCount > 0) {
                localeNames = new String[localeCount];
                localeCodes = new String[localeCount];
                localeFiles = new String[localeCount];
                localeExtras = new String[localeCount];
                localeDefaultValues = new String[localeCount];
                localeMacValues = new String[localeCount];
                localeUnixValues = new String[localeCount];
                // The file's column order is name, code, extras, file, default, mac, unix. The
                // third column goes to localeExtras and the fourth to localeFiles. Codes are
                // lowercased because getLocalized lowercases its lookup before comparing.
                for (int ii = 0; ii < localeCount; ii++) {
                    localeNames[ii] = (String)cl0.get(ii);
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

            // This is set even when no row was valid. localeCount is then 0 and findLocale matches
            // nothing; arrays from an earlier parse are never read past localeCount.
            localsLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns the text between the first pair of double quotes, or null
    private static final String unquote(String value) {
        // Examples: x"ab"y gives "ab", "" gives the empty string, and a single quote gives null.
        String result = null;
        if (value != null) {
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

    public static final String formatSize(long value,
                                          String codebase) {
        long k = 0L;
        long l = 0L;
        
        // Fractions are truncated hundredths. 1536 gives "1.50" and 1050 gives "1.02". 1034 gives
        // just "1" because its remainder is under a hundredth of a kilobyte. Negative values fall
        // into the bytes branch. Only the bytes unit gets a space before it.
        if (value < 1024L) {    // bytes
            return "" + value + " " + MessageResources.getString(312, codebase);
        } else if (value < 1048576L) {  // Kilobytes
            k = value/1024L;
            l = ((value-(k*1024L))*100L)/1024L;
            // Hundredths below 10 need ".0" so that 2 reads as ".02" and not ".2".
            if (l < 10L) {
                if (l != 0L) {
                    return "" + k + ".0" + l + MessageResources.getString(313, codebase);
                } else {
                    return "" + k + MessageResources.getString(313, codebase);
                }
            } else {
                return "" + k + "." + l + MessageResources.getString(313, codebase);
            }
        } else {        // Megabytes
            k = value/1048576L;
            // Example: 5767168 is 5 MB plus 524288, giving "5.50". The remainder is under 1048576,
            // so multiplying it by 100 cannot overflow.
            l = ((value-(k*1024L*1024L))*100)/1048576L;
            if (l < 10L) {
                if (l != 0L) {
                    return "" + k + ".0" + l + MessageResources.getString(314, codebase);
                } else {
                    return "" + k + MessageResources.getString(314, codebase);
                }
            } else {
                return "" + k + "." + l + MessageResources.getString(314, codebase);
            }
        }
    }

    public static final String formatSizeShort(long value,
                                          String codebase) {
        long k = 0L;
        long l = 0L;
        
        if (value < 1024L) {    // bytes
            return "" + value + " " + MessageResources.getString(312, codebase);
        } else if (value < 1048576L) {  // Kilobytes
            // Kilobytes are whole and truncated, so 2047 gives "1".
            k = value/1024L;
            return "" + k + MessageResources.getString(313, codebase);
        } else {        // Megabytes
            k = value/1048576L;
            l = ((value-(k*1024L*1024L))*100)/1048576L;
            if (l < 10L) {
                if (l != 0L) {
                    return "" + k + ".0" + l + MessageResources.getString(314, codebase);
                } else {
                    return "" + k + MessageResources.getString(314, codebase);
                }
            } else {
                return "" + k + "." + l + MessageResources.getString(314, codebase);
            }
        }
    }

    // Matches target against a pattern where '*' is any sequence and '?' any single character
    public static final boolean wildcardMatch(String target, String pattern) {
        int patternIndex = 0;

        // Null arguments throw. An empty target matches only an empty or all-'*' pattern. '?'
        // consumes exactly one character, and matching is case-sensitive.
        for (int ii = 0; ii < target.length(); ii++) {
            // pattern exhausted while target characters remain
            if (patternIndex >= pattern.length()) {
                return false;
            }
            char controlChar = pattern.charAt(patternIndex);
            char targetChar = target.charAt(ii);
            switch (controlChar) {
                case '*':
                    // A trailing '*' matches whatever is left of the target.
                    if (patternIndex >= pattern.length()-1) {
                        return true;
                    }
                    // Otherwise each remaining suffix, starting at the current character, is tried
                    // against the pattern after the '*'. The cost grows quickly with several '*'
                    // and a long target.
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
        // Here '*' stands for exactly one character, unlike in wildcardMatch, so lengths must be
        // equal. Example: "ab12" matches "@@##", but "ab1" does not.
        if (val.length() != pattern.length()) {
            return false;
        }
        char[] valueChars = val.toCharArray();
        char[] patternChars = pattern.toCharArray();
        
        for (int ii = 0; ii < val.length(); ii++) {
            // Equal characters always match, so a literal '#' in val matches a '#' in the pattern.
            // Character.isDigit also accepts non-ASCII digits.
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
        // Example: 0x80112233 becomes 0x80EEDDCC.
        return ((rgb & 0xff000000) |
            ((255- ((rgb & 0xff0000) >> 16)) << 16) |
            ((255- ((rgb & 0xff00) >> 8)) << 8) |
            (255 - (rgb & 0xff)));
    }

    // Returns an opaque Color representing the inverse of the input Color
    public static final Color invertColor(Color c) {
        // The one-argument Color constructor ignores the alpha bits, which is why the result is
        // opaque.
        return new Color(invertColor(c.getRGB()));
    }

    // Return a normalized angle
    public static final double normalizeAngle(double angle) {
        // The result is in [0, 360): -30 gives 330 and 725 gives 5. Each pass removes one turn, so
        // large magnitudes loop many times. NaN fails both tests and is returned unchanged.
        double retval = angle;
        while (retval >= 360.0) {
            retval = retval - 360.0;
        }
        while (retval < 0.0) {
            retval = retval + 360.0;
        }
        return retval;
    }
    
}
