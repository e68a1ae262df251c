/*
 * Boots the full viewer from a browser applet. init only reads applet parameters. start hands the
 * work to a worker thread, serialised across instances by workerLock and loadLock, which loads and
 * checks the license and brings the local installation up to date from the server. It then creates
 * the real applet class by reflection and forwards init, start, stop and destroy to it through
 * appletCaller. Install state lives on disk: a version file, a vlocal list (8-byte timestamp,
 * 1024-byte block, then the paths removeInstall reads line by line) and a repository of downloaded
 * components. Static fields such as the license bytes, the locals table and appletStarted are
 * shared by every instance in the VM, while per-instance flags decide whether startWorker attaches
 * the viewer, redirects the browser to a page under the acm subdirectory or shows an error panel.
 */
package start;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

import ji.upgrade.jiUpgrader;

import netscape.javascript.JSObject;

import valritor.io.JarFetcher;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ArchiveVersion;
import valritor.util.CryptUtil;
import valritor.util.ParamLookup;
import valritor.util.PlatformUtil;
import valritor.util.StartupUtil;
import valritor.util.ProductInfo;
import valritor.util.VersionInfo;
import valritor.zip.ZipArchive;

/**
 * <p>Provides an entry point to viewONE Professional.
 * This class is a simple stub that shows a progress meter
 * while downloading the viewer resources,
 * and then invokes the enhanced jiApplet.</p>
 */
public class jiViewONE extends jiJS implements ParamLookup, jiTraceParameterProvider {

	/**
	 * If true, use JarClassLoader, otherwise use a cabbases class loader
	 */
	boolean useJarClassLoader = true;
	/**
	 * Value of the classpath.jars parameter, or null; prepareInstall passes it unchanged to
	 * ViewerRuntime.setupClassPath together with acmJars.
	 */
	private String classpathJars = null;
	private String acmJars = null;

	/**
	 * Created in initWorker only when useJarClassLoader is true, so it can be null; loadApplet
	 * passes it to ViewerRuntime.createInstance and destroyWorker passes it to isCacheCorrupt.
	 */
	JarFetcher jarFetcher;

	/**
	 * Controls whether any tracing takes place
	 */
	private static boolean debugEnabled = false;
	/**
	 * Read from traceMethods in both initLocked and startWorker, so a later page can switch it; it
	 * only gates the "Pro:" lifecycle log lines.
	 */
	private boolean traceEnabled = false;

	/**
	 * When true, readFilenetParams takes company, product, install name, web site and email from
	 * ProductInfo instead of the res* parameters.
	 */
	private boolean filenetEnabled = false;

	/**
	 * Set from the standard parameter; while it is true hasProLicense returns false, so
	 * startWorker sets the notpro.htm redirect even when the license holds the pro feature.
	 */
	private boolean standardMode = false;

	/**
	 * Defines resources to be loaded during startup.
	 * This is separate from the config files
	 */
	private static String resourcePath = null;

	/**
	 * When non-empty, start passes it to ViewerRuntime.setOverridePath and startWorker passes it
	 * on to loadSynchronized.
	 */
	private static String archivePath = null;

	/**
	 * Construction time in milliseconds; startWorker subtracts it from the current time to log the
	 * total start duration when timing is enabled.
	 */
	public long APPLET_START = System.currentTimeMillis();

	/**
	 * The name of the font list resource
	 */
	public static final String fontList = "ftlist.txt";

	/**
	 * Boolean states whether a custom installation path must be used,
	 * defaults to false
	 */
	private static boolean customInstallPath = false;

	/**
	 * Definitions for native libraries
	 */
	private static final String[] dl91Libs = new String[] {
		  "icudt36"
		, "icucnv36"
		, "DL91pdfsettings"
		, "DL91AXE8SharedExpat"
		, "DL91BIBUtils"
		, "DL91BIB"
		, "DL91JP2KLib"
		, "DL91ACE"
		, "DL91ARE"
		, "DL91AGM"
		, "DL91CoolType"
		, "DL91AdobeXMP"
		, "DL91PDFL"
		, "PDFLJNI91" };

	/**
	 * Single-entry library lists handed to downloadNativeLibrary; verifyLibraries checks each name
	 * after stripDll has added .dll where needed.
	 */
	private static final String[] jip86Libs = new String[] { "jiP86" };
	private static final String[] jiuvLibs = new String[] { "jiuv" };
	private static final String[] jiex1Libs = new String[] { "jiex1" };
	/**
	 * Libraries expected from stel.zip; they are also part of systemLibNames and of the set that
	 * cleanUvZip checks and deletes.
	 */
	private static final String[] sccLibs = new String[] { "sccch", "sccfa", "sccda", "sccfmt", "sccdu", "sccind",
					"sccca", "sccanno", "sccvw", "sccole", "ocemul", "oswin32" };
	/**
	 * Libraries expected from stelfi.zip; cleanStelfiZip checks these in the uv repository
	 * subfolder.
	 */
	private static final String[] coreLibs = new String[] { "wvcore", "sccut", "scclo", "sccfut", "sccfi" };
	/**
	 * Appended after coreLibs and sccLibs in systemLibNames; the entry that already ends in dll is
	 * left as it is by stripDll, and the others get .dll appended.
	 */
	private static final String[] dewpLibs = new String[] { "lwpapin", "ltscsn10", "isgdi32",
		"dewp.dll", "detree", "dess", "demet", "dehex", "debmp" };
	/**
	 * Lazily built concatenation of coreLibs, sccLibs and dewpLibs, cached by systemLibNames and
	 * shared by all instances.
	 */
	private static String[] allLibs = null;

	/**
	 * Set once the plugin cache has been purged
	 */
	private static boolean cachePurged = false;

	/**
	 * Handle to instantiated class providing functionality
	 */
	private Object appletComponent = null;
	/**
	 * Static, so it is shared by every instance: once any instance has attached its viewer,
	 * startThreaded runs later start work inline instead of on a new thread.
	 */
	private static boolean appletStarted = false;
	/**
	 * Cleared by readVersionInfo whenever a local version file is found.
	 */
	private boolean useServerVersion = true;

	/**
	 * Used to indicate that stop() has been called previously
	 */
	private boolean stopped = false;

	/**
	 * Used to indicate that destroy() has been called previously
	 */
	private boolean destroyed = false;

	/**
	 * Names of fonts to download
	 */
	private String[] fontNames = null;
	private ResourceEntry[] fontEntries = null;

	/**
	 * Used to indicate stop() has been called.
	 */
	private boolean stopping = false;

	/**
	 * Used to indicate that an ACMRedirect has started its run
	 */
	private boolean redirecting = false;

	private Thread workerThread = null;

	/**
	 * Confining panel that the progress panel is contained inside.
	 */
	private Panel containerPanel = null;

	/**
	 * Set from the "mainQuickstartWindow" parameter.
	 */
	private boolean quickstartWindow = false;

	/**
	 * Flag indicating progress panel used whilst downloading files is in use
	 */
	private boolean downloading = false;

	private boolean initFlag = true;
	/**
	 * Set true by initWorker, false by stopWorker and destroyWorker.
	 */
	private boolean running = true;
	private boolean isApplet = true;
	private boolean loaded = false;
	/**
	 * Set by the retry loop in startWorker after a first failed load; while it is true, autoUpdate
	 * forces a download and ignores the ACMEnabled and ACMCanRemoveCachedVersion blocks.
	 */
	private boolean recovery = false;
	/**
	 * Raw secureClassLoaderThread parameter; when present, its parsed value is copied into
	 * ViewerRuntime.secureClassLoaderThread.
	 */
	private String secureClassLoaderThread = null;
	/**
	 * The cachePath parameter with trailing slashes and backslashes trimmed, then registered with
	 * InstanceRegistry in initWorker.
	 */
	private String cachePath = null;
	/**
	 * When absent, initWorker turns offline use off with setOfflineAllowed(false).
	 */
	private String quickStartAllowed = null;
	/**
	 * Its presence alone sets customInstallPath; its parsed value goes to ViewerRuntime.setActive,
	 * and when it is false autoUpdate picks preparemessage2.htm.
	 */
	private String useCustomInstallationPath = null;
	private String licPostfix = null;
	/**
	 * First non-null of the archive, cache_archive and cache-archive parameters; prepareInstall
	 * forwards it to setupClassPath.
	 */
	private String archiveParam = null;
	private String cabBase = null;
	private String useWindowsTempPath = null;

	/**
	 * Page that redirectApplet sends the browser to; setRedirectPage builds it below
	 * installSubdir, and the ACMRedirect parameter can set it directly.
	 */
	private String redirectUrl = null;
	/**
	 * Target frame name passed to ViewerRuntime.showDocument when redirecting.
	 */
	private String acmRedirectTarget = null;
	/**
	 * Directory under the codebase that holds the redirect pages such as notpro.htm, jreissue.htm
	 * and privtoolow.htm.
	 */
	private String installSubdir = "acm";
	/**
	 * Set from ACMRemove and forced true by ACMRemoveIfDifferent; loadApplet then runs its removal
	 * branch instead of loading the viewer.
	 */
	private boolean acmRemove = false;
	private boolean acmRemoveIfDifferent = false;

	/**
	 * Error text from a failed loadLicense; startWorker shows it in the error panel and autoUpdate
	 * shows it after a failed update.
	 */
	private String messageError = null;
	private boolean insufficientPrivileges = false;
	private boolean acmPreInstall = false;
	private boolean acmReInstall = false;
	/**
	 * Set from preparejava; a load then only prepares the install directory and redirects, and
	 * neither init nor start reaches the viewer.
	 */
	private boolean prepareJava = false;
	/**
	 * Name registered with InstanceRegistry; readFilenetParams replaces it with
	 * ProductInfo.getInstallName when the filenet parameter is true.
	 */
	private String installName = "viewone";

	/**
	 * When true, prepareInstall skips ViewerRuntime.setupClassPath even under ACM.
	 */
	private boolean useNormalClasses = false;
	/**
	 * Cleared by ACMEnabled=false; autoUpdate then refuses any download it would otherwise make,
	 * unless it is in recovery.
	 */
	private boolean acmEnabled = true;

	/**
	 * Determines if updates of newer versions to the client
	 * are allowed to take place. Defaults to TRUE.
	 */
	private boolean acmUpdate = true;

	/**
	 * Determines if a cached version can be deleted and updated if
	 * a newer version is detected. By default, this is set to TRUE.
	 */
	private boolean acmCanRemoveCached = true;
	/**
	 * Chooses the encrypted .v1 server archive name over the plain .jar name in jarFileNameFor and
	 * fetchJar.
	 */
	boolean acmEncryptedReps = true;

	private boolean archiveSaved = false;

	/**
	 * Used to indicate an applet instantiation is happening
	 */
	private boolean appletLoading = false;
	/**
	 * Cleared by loadApplet when an applet component already exists; startWorker then returns
	 * right after releasing the repository, without adding or starting anything.
	 */
	private boolean startAllowed = true;
	/**
	 * Set by autoUpdate when canWriteTo fails; loadApplet then redirects to privtoolow.htm and
	 * startWorker does not attach the viewer.
	 */
	private boolean privilegeTooLow = false;

	/**
	 * Indicates that the license cannot be found
	 */
	private boolean licenseMissing = false;

	/**
	 * Indicates a problem with the language files
	 */
	private boolean localsMissing = false;

	private boolean unusedFlag = false;

	/**
	 * The language parameter as given; startWorker lower-cases it before calling setLanguage.
	 */
	private String languageParam = null;

	/**
	 * Set when the main archive could not be fetched. It keeps the progress panel up through
	 * cleanupPanel, makes loadApplet remove the install and the message file, and selects the
	 * "Resource file not found" text.
	 */
	private boolean resourceMissing = false;

	/**
	 * Lower-cased country of the default locale, or us when it cannot be read;
	 * getLanguageTranslation appends it to the language, as in de_ch.
	 */
	private String countryCode = null;
	private String languageCode = "en";
	private boolean languageSet = false;
	/**
	 * Set when the license cannot be reloaded during an update; it suppresses redirects, init
	 * forwarding and attaching the viewer.
	 */
	private boolean installFailed = false;
	/**
	 * Reset at the start of each loadApplet. Once it is true an error or notice is on screen, so
	 * later steps neither redirect nor start the viewer.
	 */
	private boolean messageShown = false;

	/**
	 * Number of rows read from the locals file.
	 */
	private int messageCount = 0;
	/**
	 * Column arrays filled by parseLicenseTable, all of length messageCount and indexed by row:
	 * keys, locales, labels, files, versions, sizes and extras hold the 1st to 7th quoted columns
	 * in that order.
	 */
	private String[] messageKeys = null;
	private String[] messageLocales = null;
	private String[] messageFiles = null;
	private String[] messageLabels = null;
	private String[] messageVersions = null;
	private String[] messageSizes = null;
	private String[] messageExtras = null;

	/**
	 * Static raw locals table shared by every instance; cacheKeyCheck loads it once per VM and
	 * configureApplet hands it to the viewer.
	 */
	private static byte[] localsData = null;
	/**
	 * Static decrypted license bytes; while both this and licenseChecker are non-null, loadLicense
	 * returns at once without downloading again.
	 */
	private static byte[] licenseData = null;
	private static LicenseChecker licenseChecker = null;
	/**
	 * Cached codebase set by getCodeBase and startWorker; most install paths and download URLs are
	 * resolved against it.
	 */
	private URL codeBase = null;

	/*
	 * Enables the cabbases to be loaded into a custom directory classloader.
	 */
	DirectoryClassLoader classLoader = null;

	/**
	 * If <code>true</code> use a static lock shared by all instances instead of a
	 * per-applet lock when dispatching init, start, stop and destroy.
	 */
	public static boolean USE_STATIC_APPLET_DISPATCH_LOCK = false;

	/**
	 * Shared by all instances; dispatchLock returns it when USE_STATIC_APPLET_DISPATCH_LOCK is
	 * true.
	 */
	final static Object staticDispatchLock = new Object();
	/**
	 * Per-instance lock used by default, so different applets on a page can run their lifecycle
	 * calls at the same time.
	 */
	final Object dispatchLockObj = new Object();

	/**
	 * Static, so startWorker runs for only one instance at a time across the whole VM.
	 */
	final static Object workerLock = new Object();

	/**
	 * Static monitor that loadSynchronized takes around every loadApplet call.
	 */
	final static Object loadLock = new Object();

	/**
	 * When true, init, start, stop and destroy each hold the lock from dispatchLock around their
	 * worker method.
	 */
	private static boolean useDispatchLocks = true;

	/**
	 * Next id to hand out; it starts at 1, so the first instance logs with the prefix +p1.
	 */
	static int instanceCounter = 1;

	/**
	 * Text to prefix to log messages to distinguish multiple viewONE
	 * instances from each other in a single VM.
	 */
	String logPrefix = "";

	/**
	 * Instance number for this viewONE instance
	 */
	int instanceId;

	/**
	 * Should viewer stub and ACM classes be held in RAM.
	 * Defaults to true.
	 */
	public boolean cacheJarInMem = true;

	/**
	 * Version of the loaded viewer as formatted by VersionProbe; the cache purge message includes
	 * it.
	 */
	private String appletVersionText;

	/**
	 * Takes the next id under the class lock and builds the log prefix from it, so the third
	 * instance created in a VM logs as +p3.
	 */
	public jiViewONE() {
		super();
		// Allocate an id for this instance
		instanceId = nextInstanceId();
		// set the log prefix
		logPrefix = "+p" + instanceId;
	}

	/**
	 * The class lock makes the counter unique across instances; the method's own synchronized only
	 * locks this object. Post-increment returns the old value, so a counter of 1 yields id 1 and
	 * leaves 2.
	 */
	private synchronized int nextInstanceId() {
		synchronized ( jiViewONE.class ) {
			return instanceCounter++;
		}
	}

	/**
	 * Reads the static flag on every call, so a later initLocked that changes
	 * useStaticAppletDispatchLock switches the lock for every instance.
	 */
	private Object dispatchLock() {
		// for debugging purposes
		if ( jiLogManager.isTrace( 0x04 ) ) {
			jiLogManager.logText( logPrefix, "Requesting dispatch lock" );
		}
		return USE_STATIC_APPLET_DISPATCH_LOCK
			?
			staticDispatchLock
			:
			dispatchLockObj;
	}

	/**
	 * Initialize the applet.
	 */
	public void init() {
		// initLocked runs in either case; the older-JVM branch only logs a note first. Exceptions
		// are printed, never thrown to the browser.
		try {
			// Check to make sure this is JVM 1.2 or above
			ViewerRuntime.checkJava12();
			if ( ViewerRuntime.isJava12() )
				initLocked();
			else {
				// print out a log message
				jiLogManager.logText( logPrefix, "Java lower than 1.2 is not supported" );
				initLocked();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Tracing is set up before anything else so later log calls honour traceMethods. The dispatch
	 * lock mode is read before dispatchLock is first used, because it decides which object the
	 * worker locks.
	 */
	private void initLocked() {
		try {
			String traceFlags = null;
			try {
				// See whether a traceflags param was specified
				traceFlags = getParameter( "traceMethods" );
			} catch ( Exception e ) { }

			// is a trace flag specified
			if ( traceFlags != null ) {
				// set trace expression
				traceEnabled = StartupUtil.isTrue( traceFlags );
			}

			// setup tracing
			jiLogManager.initTrace( logPrefix, this );

			// Only the exact strings true and false change the static flag; any other value, or
			// none, keeps the current setting, which may have come from another instance.
			String parameterString = getParameter( "useStaticAppletDispatchLock" );

			if ( "false".equals( parameterString ) )
				USE_STATIC_APPLET_DISPATCH_LOCK = false;
			else if ( "true".equals( parameterString ) )
				USE_STATIC_APPLET_DISPATCH_LOCK = true;

			if ( debugEnabled )
				logMessage( "init..." );

			if ( traceEnabled )
				logMessage( "Pro: init()" );

			if ( useDispatchLocks ) {
				synchronized ( dispatchLock() ) {
					initWorker();
				}
			} else {
				initWorker();
			}

			if ( traceEnabled )
				logMessage( "Pro: init() done" );

			if ( debugEnabled )
				logMessage( "init done..." );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs the init work: reads the applet parameters
	 */
	private void initWorker() {
		if ( debugEnabled )
			logMessage( "initWorker..." );

		if ( traceEnabled )
			logMessage( "Pro: initWorker()" );

		// Registers this instance with the shared runtime under its log prefix before any
		// parameter is read.
		ViewerRuntime.incrementInstances( logPrefix );

		// Lifecycle flags are reset so that a repeated init on the same instance starts from a
		// clean state.
		running = true;
		redirecting = false;
		stopped = false;
		destroyed = false;
		appletLoading = false; // false on first page load
		startAllowed = true;
		ViewerRuntime.setShouldNotify( true );

		try {
			String standardParam = getParameter( "standard" );
			if ( standardParam != null )
				standardMode = StartupUtil.isTrue( standardParam );
		} catch ( Exception e ) {}

		try {
			licPostfix = getParameter( "licPostfix" );
		} catch ( Exception e ) {}

		// An empty licPostfix is ignored, so the default license file name stays in use.
		if ( !StartupUtil.isEmpty( licPostfix ) )
			ViewerRuntime.setLicenseSuffix( licPostfix );

		try {
			useCustomInstallationPath = getParameter( "useCustomInstallationPath" );
		} catch ( Exception e ) {}
		try {
			cachePath = getParameter( "cachePath" );
		} catch ( Exception e ) {}
		try {
			useWindowsTempPath = getParameter( "useWindowsTempPath" );
		} catch ( Exception e ) {}
		try {
			quickStartAllowed = getParameter( "quickStartAllowed" );
		} catch ( Exception e ) {}
		try {
			secureClassLoaderThread = getParameter( "secureClassLoaderThread" );
		} catch ( Exception e ) {}

		// jarClassLoader defaults to true when absent; it decides below whether an
		// InstallJarFetcher is created.
		useJarClassLoader = StartupUtil.toBoolean(
			getParameter( "jarClassLoader" ), true );

		try {
			classpathJars =
				getParameter( "classpath.jars" );
		} catch ( Exception e ) {}

		try {
			acmJars =
				getParameter( "acm.jars" );
		} catch ( Exception e ) {}

		// cacheJarMem also defaults to true; prepareInstall passes it to setupClassPath.
		cacheJarInMem =
			StartupUtil.toBoolean(
				( getParameter( "cacheJarMem" ) ), true );

		// The archive name is taken from archive, then cache_archive, then cache-archive; the
		// first non-null value wins.
		try {
			archiveParam = getParameter( "archive" );
		} catch ( Exception e ) {}

		if ( archiveParam == null ) {
			try {
				archiveParam = getParameter( "cache_archive" );
			} catch ( Exception e ) {}
		}

		if ( archiveParam == null ) {
			try {
				archiveParam = getParameter( "cache-archive" );
			} catch ( Exception e ) {}
		}

		// cabbase falls back to cabinets when absent.
		try {
			cabBase = getParameter( "cabbase" );
		} catch ( Exception e ) {}

		if ( cabBase == null ) {
			try {
				cabBase = getParameter( "cabinets" );
			} catch ( Exception e ) {}
		}

		// Branding and installName have to be settled here, before InstanceRegistry.register below
		// uses installName.
		readFilenetSettings();

		// Check for quickstartWindow parameter
		try {
			String params = getParameter( "mainQuickstartWindow" );

			if ( params != null ) {
				quickstartWindow = StartupUtil.isTrue( params );

				// Only a true mainQuickstartWindow registers the log prefix as host name.
				if ( quickstartWindow )
					ViewerRuntime.setHostName( logPrefix );
			}
		} catch ( Exception e ) { }

		// Offline use stays off unless quickStartAllowed is present and true.
		if ( quickStartAllowed != null )
			ViewerRuntime.setOfflineAllowed( StartupUtil.isTrue( quickStartAllowed ) );
		else
			ViewerRuntime.setOfflineAllowed( false );

		// Presence alone marks a custom install path; the parsed value decides whether it is
		// active.
		if ( useCustomInstallationPath != null ) {
			customInstallPath = true;
			ViewerRuntime.setActive( StartupUtil.isTrue( useCustomInstallationPath ) );
		}

		// process the cacheLockCheck param
		try {
			String params = getParameter( "cacheLockCheck" );

			if ( !StartupUtil.isEmpty( params ) ) {
				ViewerRuntime.setCacheLockEnabled( logPrefix, StartupUtil.isTrue( params ) );
			}
		} catch ( Exception e ) { }

		// process the useNormalClasses param
		try {
			String params = getParameter( "useNormalClasses" );

			if ( !StartupUtil.isEmpty( params ) ) {
				useNormalClasses = StartupUtil.isTrue( params );
			}
		} catch ( Exception e ) { }

		// process the repLockCheck param
		try {
			String params = getParameter( "repLockCheck" );

			if ( !StartupUtil.isEmpty( params ) ) {
				ViewerRuntime.setRepLockEnabled( logPrefix, StartupUtil.isTrue( params ) );
			}
		} catch ( Exception e ) { }

		// process the acmLockCheck param
		try {
			String params = getParameter( "acmLockCheck" );

			if ( !StartupUtil.isEmpty( params ) ) {
				ViewerRuntime.setAcmLockEnabled( logPrefix, StartupUtil.isTrue( params ) );
			}
		} catch ( Exception e ) { }

		// Slashes are stripped first, then backslashes, so a value ending in a backslash followed
		// by a slash loses both: c:\v1\/ becomes c:\v1.
		if ( cachePath != null ) {
			while ( cachePath.endsWith( "/" ) )
				cachePath = cachePath.substring( 0, cachePath.length() - 1 );

			while ( cachePath.endsWith( "\\" ) )
				cachePath = cachePath.substring( 0, cachePath.length() - 1 );
		}

		if ( useWindowsTempPath != null )
			ViewerRuntime.setPromptEnabled( StartupUtil.isTrue( useWindowsTempPath ) );

		// Registered after cachePath trimming and installName resolution so the registry sees the
		// final values; destroy looks the entry up again by logPrefix to release it.
		InstanceRegistry.register( logPrefix, cachePath, installName );

		// The fetcher computes its install path once, in its constructor, from the codeBase field
		// as it stands at this point.
		if ( useJarClassLoader )
			jarFetcher = new InstallJarFetcher();

		// Only a supplied secureClassLoaderThread changes the shared runtime setting.
		if ( secureClassLoaderThread != null )
			ViewerRuntime.secureClassLoaderThread =
				StartupUtil.isTrue(
					secureClassLoaderThread );

		// process the traceLoad param
		if ( getParameter( "traceLoad" ) != null ) {
			// traceLoad switches trace category 0x0a on or off.
			jiLogManager.setTrace( 0x0a, StartupUtil.isTrue( getParameter( "traceLoad" ) ) );
		}

		if ( traceEnabled )
			logMessage( "Pro: initWorker() done" );

		if ( debugEnabled )
			logMessage( "init done..." );
	}

	public void start() {
		if ( debugEnabled )
			logMessage( "start..." );

		if ( traceEnabled )
			logMessage( "Pro: start()" );

		// A non-empty static archivePath is passed to ViewerRuntime.setOverridePath before the
		// start work begins.
		if ( !StartupUtil.isEmpty( archivePath ) ) {
			// redirect to new archive if specified
			ViewerRuntime.setOverridePath( archivePath );
		}

		if ( useDispatchLocks ) {
			synchronized ( dispatchLock() ) {
				startThreaded();
			}
		} else {
			startThreaded();
		}

		if ( traceEnabled )
			logMessage( "Pro: start() done" );

		if ( debugEnabled )
			logMessage( "start done..." );
	}

	/**
	 * Do start code in a worker thread to avoid deadlocking with the
	 * dispatch thread
	 */
	private void startThreaded() {
		try {
			// only run a worker thread if the applet has not been started yet
			if ( !appletStarted ) {
				( new Thread(
					new Runnable() {
						public void run() {
							startWorkerLocked();
						}
					} ) ).start();
			} else {
				// Once a viewer is attached anywhere in the VM, the work runs on the caller's
				// thread while that thread still holds the dispatch lock.
				startWorkerLocked();
			}

		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Serialises the start work across all instances
	 */
	private void startWorkerLocked() {
		// workerLock is static, so a second applet's start waits here until the first one has
		// finished loading.
		synchronized ( workerLock ) {
			startWorker();
		}
	}

	/**
	 * The filenet parameter read here is read again in readFilenetParams, which also applies the
	 * branding.
	 */
	private final void readFilenetSettings() {
		try {
			// See whether a filenet param was specified
			String params = null;

			try {
				params = getParameter( "filenet" );
			} catch ( Exception e ) { }

			if ( params != null )
				filenetEnabled = StartupUtil.isTrue( params );

			readFilenetParams();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs the start work: checks the license and loads the applet
	 */
	private void startWorker() {
		if ( debugEnabled ) logMessage( "startWorker..." );
		if ( traceEnabled ) logMessage( "Pro: startWorker()" );

		// ok records whether the license allowed a load; the final attach and redirect decisions
		// test it too.
		boolean ok = true;

		try {
			//ACM params
			String preparejava = null, remove = null, removeIfDifferent = null, reInstall = null, preInstall = null;
			String enabled = null, update = null, canRemoveCached = null, traceFlags = null, encrypted = null;

			// resourcePath is static and read only while still null, so the first instance's value
			// is reused by later ones.
			if ( resourcePath == null )
				try {
					resourcePath = getParameter( "resourcePath" );
				} catch ( Exception e ) {}

			// See whether a traceflags param was specified
			try {
				traceFlags = getParameter( "traceMethods" );
			} catch ( Exception e ) {}

			// is a trace flag specified
			if ( traceFlags != null )
				// set trace expression
				traceEnabled = StartupUtil.isTrue( traceFlags );

			// Check for language param
			try {
				// The language is lower-cased and passed to setLanguage, which also releases the
				// repository so messages are reloaded in that language.
				languageParam = getParameter( "language" );
			} catch ( Exception e ) {}

			// language persists between page loads in this applet instance
			if ( languageParam != null )
				setLanguage( languageParam.toLowerCase() );

			try {
				preparejava = getParameter( "preparejava" );
			} catch ( Exception e ) {}

			try {
				// ACMRedirect sets redirectUrl directly, bypassing setRedirectPage.
				redirectUrl = getParameter( "ACMRedirect" );
			} catch ( Exception e ) {}

			try {
				acmRedirectTarget = getParameter( "ACMRedirectTarget" );
			} catch ( Exception e ) {}

			try {
				reInstall = getParameter( "ACMReInstall" );
			} catch ( Exception e ) {}

			try {
				preInstall = getParameter( "ACMPreInstall" );
			} catch ( Exception e ) {}

			try {
				removeIfDifferent = getParameter( "ACMRemoveIfDifferent" );
			} catch ( Exception e ) {}

			try {
				remove = getParameter( "ACMRemove" );
			} catch ( Exception e ) {}

			try {
				enabled = getParameter( "ACMEnabled" );
			} catch ( Exception e ) {}

			try {
				update = getParameter( "ACMUpdate" );
			} catch ( Exception e ) {}

			try {
				canRemoveCached = getParameter( "ACMCanRemoveCachedVersion" );
			} catch ( Exception e ) {}

			try {
				encrypted = getParameter( "ACMEncryptedReps" );
			} catch ( Exception e ) {}

			// Each ACM setting changes only when its parameter is present, so values from an
			// earlier page on this instance stay in effect otherwise.
			if ( preparejava != null )
				prepareJava = StartupUtil.isTrue( preparejava );

			if ( reInstall != null )
				acmReInstall = StartupUtil.isTrue( reInstall );

			if ( preInstall != null )
				acmPreInstall = StartupUtil.isTrue( preInstall );

			if ( remove != null )
				acmRemove = StartupUtil.isTrue( remove );

			if ( enabled != null )
				acmEnabled = StartupUtil.isTrue( enabled );

			if ( update != null )
				acmUpdate = StartupUtil.isTrue( update );

			if ( canRemoveCached != null )
				acmCanRemoveCached = StartupUtil.isTrue( canRemoveCached );

			// ACMRemoveIfDifferent implies ACMRemove. When the parameter is absent,
			// acmRemoveIfDifferent is reset while acmRemove keeps whatever it had.
			if ( removeIfDifferent != null ) {
				acmRemoveIfDifferent = StartupUtil.isTrue( removeIfDifferent );
				if ( acmRemoveIfDifferent )
					acmRemove = true; // treat it as equiv to remove
			}
			else
				acmRemoveIfDifferent = false; // reset

			// Copied into a shared runtime field, so it holds the value of the last instance that
			// started.
			ViewerRuntime.acmPreInstall = acmPreInstall;

			if ( encrypted != null )
				acmEncryptedReps = StartupUtil.isTrue( encrypted );

			// Fetched before loadLicense, which resolves the license URL against codeBase.
			codeBase = getCodeBase();

			// ok is still true here. A license that loads but lacks the pro feature sets the
			// notpro.htm redirect, which the end of this method performs because no message was
			// shown.
			if ( loadLicense( logPrefix ) && ok ) {
				if ( !hasProLicense() ) {
					logMessage( "Attempt to use viewONE.jar without a pro license!" );
					logMessage( "Codebase : " + codeBase );
					ok = false;
					setRedirectPage( "notpro.htm" );
				}
			} else {
				// A license that fails to load shows an error panel instead; messageShown stops
				// every later step from redirecting or starting.
				ok = false;
				messageShown = true;

				String color = null;
				try {
					color = getParameter( "backColor" );
				} catch ( Exception e ) {}

				// parseColor receives SystemColor.control as its fallback colour.
				if ( color != null )
					setBackground( StartupUtil.parseColor( color, SystemColor.control ) );

				setVisible( true );
				setLayout( new BorderLayout() );

				ViewerRuntime.deleteMessageFiles();
				// create the dynamically updated panel
				ensurePanel();
				repaintPanel();

				String text = null;

				// The most specific cause wins: privileges, then a missing archive, then
				// loadError, then messageError, and last the license file name.
				if ( insufficientPrivileges )
					text = "Insufficient privileges to download the viewer into external browser cache";
				else if ( resourceMissing )
					text = "Resource file not found: " + jarFileName();
				else {
					// Determine which file is missing
					if ( StartupUtil.isEmpty( messageError ) )
						text = "Message File not found: " + ViewerRuntime.licenseFile;
					else
						text = messageError;

					if ( !StartupUtil.isEmpty( ViewerRuntime.loadError ) )
						text = ViewerRuntime.loadError;
				}

				String message;

				if ( insufficientPrivileges )
					message = buildErrorMessage( text );
				else
					message = buildErrorMessage( text );

				// Quickstart windows suppress the message dialog.
				if ( !quickstartWindow )
					ViewerRuntime.showMessage( message, true, this );
			}

			if ( ok ) {
				// prepareJava makes a single load pass; autoUpdate then sets reopenweb.htm or
				// privtoolow.htm as the page and loadApplet redirects there.
				if ( prepareJava )
					loadSynchronized( this, archivePath );
				else {
					String color = null;
					try {
						color = getParameter( "backColor" );
					} catch ( Exception e ) {}

					if ( color != null )
						setBackground( StartupUtil.parseColor( color, SystemColor.control ) );

					setVisible( true );
					setLayout( new BorderLayout() );

					boolean archiveFetch = true;

					if ( ViewerRuntime.isCacheAvailable() && ViewerRuntime.isVerified() ) {
						boolean unusedCheck = false;
					}

					// The loop makes one pass plus at most one retry: a first failed plain load
					// sets recovery and again, and the second pass goes through autoUpdate's
					// forced download. A second failure logs the corrupt installation and the loop
					// ends.
					boolean again = true;

					while ( again ) {
						again = false;

						loadSynchronized( this, archivePath );

						if ( archiveSaved ) {
							logMessage( "Downloaded archive." );
							continue;
						}

						// Operator precedence groups this as (not loaded and no ACM remove,
						// reinstall or preinstall) or installFailed or privilegeTooLow or
						// downloadFailed.
						if ( !loaded && !acmRemove && !acmReInstall && !acmPreInstall
							|| installFailed || privilegeTooLow || ViewerRuntime.downloadFailed ) {
							// Recovery is tried only when nothing else explains the failure: no
							// redirect, no prepare run, no known install or download failure and
							// no message on screen.
							if ( !redirecting && !prepareJava && !installFailed
								&& !archiveSaved && !privilegeTooLow && !ViewerRuntime.downloadFailed && !messageShown ) {
								if ( !recovery ) {
									logMessage( "APPLET FAILED TO LOAD, RESORTING TO RECOVERY..." );
									recovery = true;
									again = true; // attempt recovery
									continue;
								}
								logMessage( "APPLET FAILED TO LOAD, CORRUPT INSTALLATION..." );
								// Logs the install directory the user should empty.
								logMessage( "PLEASE CLEAR OUT " + ViewerRuntime.installPath( logPrefix, getCodeBase(), true ) );
								ViewerRuntime.showProgress( "APPLET FAILED TO LOAD", true );
								recovery = true;
							}
							continue;
						}

						if ( loaded && acmPreInstall )
							logMessage( "Installed." );
						else if ( loaded && acmReInstall )
							logMessage( "ReInstalled." );
						else if ( loaded && recovery )
							logMessage( "RECOVERED." );

						// The loaded viewer gets init only on a normal load; ACM maintenance runs
						// and redirects never reach it.
						if ( !redirecting && !acmRemove && !acmReInstall && !acmPreInstall && !prepareJava && !installFailed )
							appletCaller.call( "init" );
					}
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		// Runs whatever the outcome of the load above, because exceptions from it are caught.
		StartFile.clearProtected();

		// forceClose closes the shared repository even when keepRepositoryOpen is set.
		releaseRepository( 4, true, false );

		// don't continue startup if license is invalid
		if ( !startAllowed )
			return;

		// The viewer is attached only when every failure and maintenance flag is clear and
		// loadApplet produced a component. Otherwise a refusal with no visible message, such as
		// the notpro.htm case, ends in a redirect, and a missing archive makes cleanupRepoBackups
		// remove leftover acm and version folders.
		if ( !resourceMissing && !unusedFlag && !stopping && !messageShown && !prepareJava
			&& !redirecting && !acmRemove && !acmReInstall && !acmPreInstall && !installFailed
			&& !archiveSaved && ok && !privilegeTooLow && !ViewerRuntime.downloadFailed && appletComponent != null ) {

			// Set before start is forwarded, so later starts in this VM run inline in
			// startThreaded.
			appletStarted = true;
			// finally add the applet to the Panel
			add( (Component) appletComponent, BorderLayout.CENTER );
			validate();
			appletCaller.call( "start" );
		} else if ( !unusedFlag && !ok && !resourceMissing && !messageShown )
			redirectApplet( this );
		else if ( resourceMissing )
			cleanupRepoBackups( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled() );

		if ( traceEnabled )
			logMessage( "Pro: startWorker() done" );

		if ( debugEnabled )
			logMessage( "startWorker done..." );

		if ( ViewerRuntime.isTimingEnabled() )
			logMessage( "Applet start time total: "
				+ ( System.currentTimeMillis() - APPLET_START ) );
	}

	/**
	 * Set the redirectUrl field to indicate the page to go to in the
	 * installation sub directory.
	 */
	private final void setRedirectPage( final String filename ) {
		// if codebase ends with slash, don't add another!
		if ( getCodeBase().toString().endsWith( "/" ) )
			redirectUrl = "" + getCodeBase() + installSubdir + "/" + filename;
		else
			redirectUrl = "" + getCodeBase() + "/" + installSubdir + "/" + filename;
	}

	public void stop() {
		if ( debugEnabled )
			logMessage( "stop..." );

		if ( traceEnabled )
			logMessage( "Pro: stop()" );

		if ( useDispatchLocks ) {
			synchronized ( dispatchLock() ) {
				stopWorker();
			}
		} else {
			stopWorker();
		}

		if ( traceEnabled )
			logMessage( "Pro: stop() done" );

		if ( debugEnabled )
			logMessage( "stop done..." );
	}

	/**
	 * Performs the stop work
	 */
	private void stopWorker() {
		if ( debugEnabled )
			logMessage( "stopWorker..." );

		if ( traceEnabled )
			logMessage( "Pro: stopWorker()" );

		// set this to indicate that stop has been called.
		stopping = true;

		// The viewer gets stop unless this run was only preparing or redirecting; appletCaller is
		// null when no viewer was ever created.
		if ( !prepareJava && !redirecting
			&& !prepareJava && appletCaller != null )
			appletCaller.call( "stop" );

		running = false;

		if ( traceEnabled )
			logMessage( "Pro: stopWorker() done" );

		if ( debugEnabled )
			logMessage( "stopWorker done..." );
	}

	/**
	 * Free up any resources used by the applet.
	 */
	public void destroy() {
		try {
			if ( debugEnabled )
				logMessage( "destroy..." );

			if ( traceEnabled )
				logMessage( "Pro: destroy()" );

			if ( useDispatchLocks ) {
				synchronized ( dispatchLock() ) {
					destroyWorker();
				}
			} else {
				destroyWorker();
			}
		} finally {
			// Runs even if destroyWorker throws, so the runtime instance and the registry entry
			// for this logPrefix are still released.
			try {
				ViewerRuntime.disposeInstance( logPrefix, isApplet );
				InstanceRegistry instanceRegistry = InstanceRegistry.lookup( logPrefix );

				if ( instanceRegistry != null )
					instanceRegistry.release();
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		}

		if ( traceEnabled )
			logMessage( "Pro: destroy() done" );

		if ( debugEnabled )
			logMessage( "destroy done..." );
	}

	/**
	 * Performs the destroy work
	 */
	private void destroyWorker() {
		if ( debugEnabled ) logMessage( "destroyWorker..." );
		if ( traceEnabled ) logMessage( "Pro: destroyWorker()" );

		// Guarded so the teardown happens once; destroyed is set below, after the corruption
		// check.
		if ( !stopped && !destroyed ) {
			try {
				// A corrupt ACM cache is removed live and with repository cleaning, so the next
				// load reinstalls; any failure here is ignored.
				try {
					// Check if we are running as ACM and the contents of the cache
					// have been corrupted
					if ( ViewerRuntime.isAcm() && ViewerRuntime.isCacheCorrupt( jarFetcher ) ) {
						logMessage( "The locally cached ViewONE Pro has been corrupted." );
						logMessage( "Removing the local version entirey to prompt a re-install next time the viewer is used." );
						removeAndCheck( codeBase, ViewerRuntime.progressPanel, true, true );
					}
				} catch ( Exception e ) {}

				destroyed = true;

				// The viewer gets destroy and is removed from this container only when it was not
				// a prepare or redirect run; the caller is disposed and both references cleared in
				// every case.
				if ( appletComponent != null ) {
					if ( !prepareJava && !redirecting ) {
						appletCaller.call( "destroy" );
						remove( (Component) appletComponent );
					}
					appletCaller.dispose();
					appletCaller = null;
					appletComponent = null;
				}

				running = false;
			} catch ( Exception e ) { e.printStackTrace(); }
		}

		if ( traceEnabled )
			logMessage( "Pro: destroyWorker() done" );

		if ( debugEnabled )
			logMessage( "destroyWorker done..." );
	}

	/**
	 * Get the URL code base from the highest priority source
	 */
	public URL getCodeBase() {
		// The applet codebase is fetched once and cached; when not running as an applet, the field
		// is returned as it stands, possibly null.
		if ( codeBase == null && isApplet )
			codeBase = super.getCodeBase();

		return codeBase;
	}

	/**
	 * Gets the width of the loaded applet if there is one
	 */
	public final int getWidth() {
		// Delegates to the viewer by reflection once it exists; the result is unboxed from an
		// Integer.
		if ( appletCaller != null )
			return ( (Integer) appletCaller.call( "getWidth" ) ).intValue();
		return super.getWidth();
	}

	/**
	 * Gets the height of the loaded applet if there is one
	 */
	public final int getHeight() {
		if ( appletCaller != null )
			return ( (Integer) appletCaller.call( "getHeight" ) ).intValue();
		return super.getHeight();
	}

	private void showStatusIfApplet( String text ) {
		// Status-bar text is only set in applet mode.
		if ( isApplet )
			showStatus( text );
	}

	private void loadSynchronized( Object parent, String archive ) {
		// Takes the static loadLock, so only one instance in the VM runs loadApplet at a time.
		synchronized ( loadLock ) {
			loadApplet( parent, archive );
		}
	}

	private static final boolean isTraceEnabled() {
		// Trace category 21 controls the version-probe and cache-purge log lines in loadApplet.
		return jiLogManager.isTrace( 21 );
	}

	/**
	 * Loading is handled by a synchronized call to this method due to
	 * the fact that 2 applets could start up at the same time, and both would
	 * check whether an archive download is required, causing the download
	 * to occur twice
	 */
	private void loadApplet( Object parent, String archive ) {
		// cleaned keeps the progress panel on screen when the removal branch has shown a result;
		// redirect asks for redirectApplet at the end; ok false blocks that redirect.
		boolean cleaned = false;
		boolean redirect = false;
		boolean ok = true;
		boolean restart = false;
		// Cleared on every call, so startWorker's recovery pass does not inherit the message state
		// of the first pass.
		messageShown = false;

		try {
			// ACMRemove and ACMRemoveIfDifferent take this branch; it removes or keeps the local
			// copy and never creates the viewer.
			if ( acmRemove ) {
				try {
					try {
						if ( acmRemoveIfDifferent )
							logMessage( "ACMRemoveIfDifferent=TRUE, removing if server different from local version" );
						else
							logMessage( "ACMRemove=TRUE, removing local version..." );

						// The codebase field is refreshed from getCodeBase when that yields a
						// value.
						try {
							URL codeBase2 = getCodeBase();
							if ( codeBase2 != null )
								codeBase = codeBase2;
						} catch ( Exception e ) {}

						String installPath = ViewerRuntime.installPath( logPrefix, codeBase, isApplet );

						// An empty install path means the directory could not be resolved; the
						// jreissue.htm page is set and downloadFailed stops the later steps in
						// startWorker.
						if ( StartupUtil.isEmpty( installPath ) ) {
							logMessage( "Empty destinattion path (JRE certificate problem)." );
							logMessage( "Unsifficient privilegess?..." );
							ViewerRuntime.downloadFailed = true;
							setRedirectPage( "jreissue.htm" );
							redirect = true;
						} else {
							logMessage( "Path = " + installPath );

							// Holds both the server version and any local version, so the
							// remove-if-different test below can compare them.
							ArchiveVersion serverVersion = readVersionInfo( codeBase, installPath );

							if ( acmRemoveIfDifferent ) {
								logMessage( "Server version: " + serverVersion.versionString( false, true ) );

								if ( serverVersion.hasLocal() )
									logMessage( "Local version: " + serverVersion.versionString( true, true ) );
							}

							ensurePanel();

							// Not installed at the current path: an install left at the old path
							// is still removed, with removeEnabled off during the call and
							// restored in finally.
							if ( !isInstalledAt( codeBase, ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled() ) ) {
								if ( acmRemoveIfDifferent )
									logMessage( "ACMRemoveIfDifferent=TRUE, local version not present." );
								else {
									if ( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled()
										&& ViewerRuntime.isJava12()
										&& isInstalledAt( codeBase, false ) ) {
										ViewerRuntime.removeEnabled = false;
										try {
											removeOldVersion( codeBase, ViewerRuntime.progressPanel, true, true );
										} finally {
											ViewerRuntime.removeEnabled = true;
										}
									}
									logMessage( "ACMRemove=TRUE, local version not present." );
								}

								// Message 712 serves as a probe that the message file loaded; if
								// it is missing or a download error occurred, an error panel
								// replaces the redirect.
								if ( ViewerRuntime.getMessage( logPrefix, 712, codeBase, this ) != null
									&& !ViewerRuntime.downloadError ) {
									try {
										if ( acmRemoveIfDifferent )
											ViewerRuntime.showProgress( " ", true );
										else
											ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 712, codeBase, this ), true );
									} catch ( Exception e ) {}
								} else {
									messageShown = true;
									ok = false;
									cleaned = true;
								}

								// A successful probe with nothing installed still ends in a
								// redirect.
								if ( !messageShown ) {
									cleaned = true;
									redirect = true;
								}
							} else {
								if ( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled()
										&& ViewerRuntime.isJava12()
										&& isInstalledAt( codeBase, false ) )
									removeOldVersion( codeBase, ViewerRuntime.progressPanel, true, true );

								// Removal happens unless ACMRemoveIfDifferent is set and the
								// versions match; identical local and server versions leave the
								// install untouched and only redirect.
								boolean performRemove = true;

								if ( acmRemoveIfDifferent ) {
									performRemove = false; // block removal
									if ( serverVersion.isDifferent() )
										performRemove = true;
								}

								if ( !performRemove ) {
									logMessage( "ACMRemoveIfDifferent=TRUE, local version is OK, so not removing." );
									ViewerRuntime.showProgress( "", true );
									cleaned = true;
									redirect = true;
								} else {
									// Two removal passes: first neither live nor cleaning the
									// repository, then live with both; a failure in either shows
									// message 706 and blocks the redirect.
									if ( !removeAndCheck( codeBase, ViewerRuntime.progressPanel, false, false ) ) {
										cleaned = true;
										try {
											logMessage( "ACMRemove=TRUE, remove failed(1)" );
											ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 706, codeBase, this ), true );
											ok = false;
										} catch ( Exception e ) {}
									}
									if ( !removeAndCheck( codeBase, ViewerRuntime.progressPanel, true, true ) ) {
										cleaned = true;
										try {
											logMessage( "ACMRemove=TRUE, remove failed(w)" );
											ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 706, codeBase, this ), true );
											ok = false;
										} catch ( Exception e ) {}
									}

									// Both passes succeeded: message 705 with the removed local
									// version filled in is logged and shown, and the browser is
									// redirected.
									if ( !cleaned ) {
										try {
											String text = ViewerRuntime.replaceText( ViewerRuntime.getMessage( logPrefix, 705, codeBase, this ), "<VERSIONLOCAL>", "" + serverVersion.versionString( true, true ) );

											if ( acmRemoveIfDifferent )
												logMessage( "ACMRemoveIfDifferent=TRUE, " + text );
											else
												logMessage( "ACMRemove=TRUE, " + text );

											ViewerRuntime.showProgress( text, true );

											redirect = true;
										} catch ( Exception e ) {}

										cleaned = true;
									}
								}
							}
						}

						// The message-file error text comes from the most specific known cause,
						// falling back to the language message file name.
						if ( messageShown ) {
							ViewerRuntime.deleteMessageFiles();
							// show the dynamically-updated panel
							ensurePanel();
							ok = false;
							cleaned = true;
							logMessage( "Failed to load message file(#1): " + ViewerRuntime.language + "." + "v1" );
							repaintPanel();

							String text;

							if ( insufficientPrivileges )
								text = "Insufficient privileges to download the viewer into external browser cache";
							else if ( resourceMissing )
								text = "Resource file not found: " + jarFileName();
							else if ( !StartupUtil.isEmpty( ViewerRuntime.loadError ) )
								text = ViewerRuntime.loadError;
							else if ( ViewerRuntime.downloadError )
								text = "Message File not found: " + VersionInfo.getVersionString();
							else if ( localsMissing )
								text = "Message File not found: locals.txt";
							else if ( licenseMissing )
								text = "Message File not found: " + ViewerRuntime.licenseFile;
							else
								text = "Message File not found: " + ViewerRuntime.language + "." + "v1";

							String message;

							if ( insufficientPrivileges )
								message = buildErrorMessage( text );
							else
								message = buildErrorMessage( text );

							if ( !quickstartWindow )
								ViewerRuntime.showMessage( message, true, this );
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				} finally {
					// only clean up the panel if nothing has to stay visible
					if ( !cleaned )
						cleanupPanel();
					else
						try {
							ViewerRuntime.progressPanel.repaint();
						} catch ( Exception e ) {}
				}
			} else {
				// A non-null result from serverCheck is error text, which is then shown through
				// the messageShown path below.
				String errorText = ViewerRuntime.serverCheck( logPrefix, codeBase, this );

				if ( errorText != null ) {
					ensurePanel();
					messageShown = true;
				} else {
					// Under ACM with the custom loader, a copy at the old install path is removed
					// before the new one is updated.
					if ( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled()
							&& ViewerRuntime.isJava12()
							&& isInstalledAt( codeBase, false ) )
						removeOldVersion( codeBase, ViewerRuntime.progressPanel, true, false );

					URL currentCodeBase = getCodeBase();

					// The language is resolved first so message 712 and the later texts come from
					// the right message file.
					getLanguageTranslation( currentCodeBase );

					// If message 712 is available, autoUpdate runs with a status line naming the
					// reason; ok false from it, for example when the old install cannot be
					// removed, skips the message reload and the redirect.
					if ( ViewerRuntime.getMessage( logPrefix, 712, currentCodeBase, this ) != null
						&& !ViewerRuntime.downloadError && !messageShown ) {
						try {
							if ( acmPreInstall ) {
								logMessage( "Auto-Update due to ACMPreInstall=TRUE..." );
								showStatusIfApplet( ViewerRuntime.getMessage( logPrefix, 700, currentCodeBase, this ) + "..." );
							} else if ( acmReInstall ) {
								logMessage( "Auto-Update due to ACMReInstall=TRUE..." );
								showStatusIfApplet( ViewerRuntime.getMessage( logPrefix, 700, currentCodeBase, this ) + "..." );
							} else
								showStatusIfApplet( ViewerRuntime.getMessage( logPrefix, 701, currentCodeBase, this ) + "..." );
						} catch ( Exception e ) {}

						// auto update of the local installation
						ok = autoUpdate( currentCodeBase, (Applet) null );
					} else {
						ensurePanel();
						messageShown = true;

						if ( !ViewerRuntime.downloadError && !restart )
							logMessage( "Failed to load message file(#2): "
								+ ViewerRuntime.language + "." + "v1" );
					}

					// After an update the locals table and message bytes are reloaded, unless a
					// redirect is pending or the repository is being kept open.
					if ( ok && !redirecting && !ViewerRuntime.keepRepositoryOpen ) {
						// check and restore locals and message files.
						cacheKeyCheck( currentCodeBase );
						ViewerRuntime.loadMessageBytes( logPrefix, currentCodeBase, this, this );
					}

					// resourceMissing here means fetchJar produced nothing inside autoUpdate.
					if ( resourceMissing )
						messageShown = true;
				}

				if ( messageShown ) {
					ViewerRuntime.deleteMessageFiles();
					repaintPanel();

					String message;

					if ( restart )
						message = "Restart\n line2";
					else {
						// errorText from serverCheck takes precedence; otherwise the same cause
						// chain as in the removal branch is used.
						if ( errorText == null ) {
							if ( insufficientPrivileges )
								errorText = "(Insufficient privileges to download and use the viewer)";
							else if ( resourceMissing )
								errorText = "Resource file not found: " + jarFileName();
							else if ( !StartupUtil.isEmpty( ViewerRuntime.loadError ) )
								errorText = ViewerRuntime.loadError;
							else if ( ViewerRuntime.downloadError )
								errorText = "Message File not found: " + VersionInfo.getVersionString();
							else if ( localsMissing )
								errorText = "Message File not found: locals.txt";
							else if ( licenseMissing )
								errorText = "Message File not found: " + ViewerRuntime.licenseFile;
							else
								errorText = "Message File not found: "
									+ ViewerRuntime.language + "." + "v1";
						}

						if ( insufficientPrivileges )
							message = buildErrorMessage( errorText );
						else
							message = buildErrorMessage( errorText );
					}

					if ( !quickstartWindow )
						ViewerRuntime.showMessage( message, true, this );
				} else if ( ViewerRuntime.quickstartNotice ) {
					// quickstartNotice shows messages 979 and 980 instead of starting the viewer.
					if ( !quickstartWindow )
						ViewerRuntime.showMessage(
							"\n "
								+ ViewerRuntime.getMessage( logPrefix, 979, codeBase, this )
								+ "\n \n"
								+ ViewerRuntime.getMessage( logPrefix, 980, codeBase, this )
								+ "\n ",
							true,
							this );
				} else if ( ViewerRuntime.downloadFailed ) {
					// These checks run in order: download failure, low privileges, a saved
					// archive, a pending redirect, prepareJava, and only then reinstall,
					// preinstall or a normal start.
					setRedirectPage( "jreissue.htm" );
					redirect = true;
				} else if ( privilegeTooLow ) {
					setRedirectPage( "privtoolow.htm" );
					redirect = true;
				} else if ( archiveSaved ) {
					setRedirectPage( "archivesaved.htm" );
					redirect = true;
				} else if ( redirecting )
					redirect = true;
				else if ( prepareJava )
					redirect = true;
				else {
					// ReInstall and PreInstall runs end in a redirect once their update is done;
					// only a plain start creates the viewer.
					if ( !stopping && !stopped && acmReInstall && !installFailed )
						redirect = true;
					else if ( !stopping && !stopped && acmPreInstall && !installFailed )
						redirect = true;
					else if ( !stopping && !stopped && !acmReInstall && !acmPreInstall && !installFailed && !archiveSaved ) {
						showStatusIfApplet( "Starting viewONE..." );

						try {
							// Only when no component exists yet; otherwise the else branch clears
							// startAllowed so startWorker neither adds nor starts it again.
							if ( appletComponent == null ) {
								appletLoading = true;

								boolean versionsMatch = false;

								if ( ViewerRuntime.getLoader() != null )
									ViewerRuntime.getLoader().acquire();

								try {
									if ( isTraceEnabled() )
										jiLogManager.logText( logPrefix, "Determining version of applet" );

									// The stub's own version is compared with the version read
									// from a class loaded through the runtime; a mismatch is
									// logged as a needed JRE cache flush and leads to the purge
									// branch.
									int[] stubVersion = VersionProbe.stubVersion( logPrefix );

									if ( isTraceEnabled() )
										jiLogManager.logText( logPrefix, "Stub version " + VersionProbe.format( stubVersion ) );

									// ji.res.jiv2 is instantiated only so that version numbers can
									// be read from its class.
									Object versionResource = ViewerRuntime.createInstance( "ji.res.jiv2", logPrefix, jarFetcher, instanceId );
									int[] appletVersion = null;

									if ( versionResource != null ) {
										appletVersion = VersionInfo.readVersions( versionResource.getClass() );

										appletVersionText = VersionProbe.format( appletVersion );

										if ( isTraceEnabled() )
											jiLogManager.logText( logPrefix, "Applet version " + VersionProbe.format( appletVersion ) );
									}

									if ( VersionProbe.matches( stubVersion, appletVersion ) )
										versionsMatch = true;
									else if ( isTraceEnabled() )
										jiLogManager.logText( logPrefix, "JRE cache flush required" );
								}
								catch ( Throwable t ) {
									// Any Throwable while probing leaves versionsMatch false,
									// which leads to the purge branch rather than to a load
									// failure.
									if ( isTraceEnabled() )
										jiLogManager.logText( logPrefix, "JRE cache flush required: " + t.getMessage() );
								}

								if ( versionsMatch ) {
									// Under ACM with the custom loader the viewer class comes from
									// the runtime loader; otherwise createApplet loads it by name.
									if ( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled() )
										appletComponent = ViewerRuntime.createInstance( "viewer.applet.jiApplet", logPrefix, jarFetcher, instanceId );
									else
										appletComponent = createApplet( "viewer.applet.jiApplet" );
								}
								else if ( !"true".equals( getParameter( "disableAutoPurgeDeploymentCache" ) ) ) {
									// This automatic purge runs unless
									// disableAutoPurgeDeploymentCache is exactly true; that case
									// takes the manual branch below.
									if ( isTraceEnabled() )
										jiLogManager.logText( logPrefix, "Auto cache purge" );

									String text = ViewerRuntime.applyBranding( "ViewONE " + appletVersionText + ViewerRuntime.getMessage( logPrefix, 1837, codeBase, this ) );

									// cachePurged is static: after one purge in this VM, a second
									// mismatch is only reported and never purged again.
									if ( cachePurged ) {
										if ( isTraceEnabled() )
											jiLogManager.logText( logPrefix, "Plugin cache has already been purged" );

										ViewerRuntime.showProgress( text, true );

										// If new plugin, user must restart Java Plug-In
										// If old plugin, user must restart the browser
										if ( ViewerRuntime.isNewPlugin() ) {
											if ( isTraceEnabled() )
												jiLogManager.logText( logPrefix, "New plugin detected" );

											JOptionPane.showMessageDialog( this, text + "\n" + ViewerRuntime.getMessage( logPrefix, 1838, codeBase, this ) );

											// System.exit ends the whole Java VM, closing every
											// applet running in it.
											System.exit( 0 );
										}
										else {
											if ( isTraceEnabled() )
												jiLogManager.logText( logPrefix, "Old plugin detected" );

											messageShown = true;
											errorText = text + "\n" + ViewerRuntime.getMessage( logPrefix, 1839, codeBase, this );
											JOptionPane.showMessageDialog( this, errorText );
										}
									}
									else {
										// purgeLog stays null with tracing off; only
										// println(String) is rerouted, other writes still go to
										// System.out.
										PrintStream purgeLog = null;

										// forwards the upgrader output to the viewer log
										if ( isTraceEnabled() )
											purgeLog = new PrintStream( System.out ) {
												public void println( String line ) {
													logMessage( line );
												}
											};

										if ( isTraceEnabled() )
											jiLogManager.logText( logPrefix, "About to purge plugin cache" );

										boolean success = false;

										String archiveList = getParameter( "archive" );
										if ( isTraceEnabled() )
											jiLogManager.logText( logPrefix, "Archive: " + archiveList );

										String cacheArchive = getParameter( "cache_archive" );
										if ( isTraceEnabled() )
											jiLogManager.logText( logPrefix, "Cache archive: " + cacheArchive );

										// Both lists are joined with a comma, so a.jar and b.jar
										// give a.jar,b.jar; with only cache_archive, that value is
										// used alone.
										if ( archiveList != null && cacheArchive != null )
											archiveList = archiveList + "," + cacheArchive;
										else if ( cacheArchive != null )
											archiveList = cacheArchive;

										if ( isTraceEnabled() )
											jiLogManager.logText( logPrefix, "Combined archive: " + archiveList );

										// The upgrader from the runtime loader is tried first; if
										// it is absent or its go returns false, a local jiUpgrader
										// runs the same init and go.
										Object instance = ViewerRuntime.createInstance( "ji.upgrade.jiUpgrader", logPrefix, jarFetcher, instanceId );

										if ( instance != null ) {
											if ( isTraceEnabled() )
												jiLogManager.logText( logPrefix, "Using custom class loader" );

											ReflectiveCaller caller = new ReflectiveCaller( instance );
											caller.invoke( "init", getCodeBase(), archiveList, purgeLog, null );
											success = ( (Boolean) caller.call( "go" ) ).booleanValue();
										}

										if ( !success ) {
											if ( isTraceEnabled() )
												jiLogManager.logText( logPrefix, "Using local class" );

											// run the upgrader in this classloader
											jiUpgrader updater = new jiUpgrader();

											updater.init( getCodeBase(), archiveList, purgeLog, null );
											success = updater.go();
										}

										if ( success ) {
											if ( isTraceEnabled() )
												jiLogManager.logText( logPrefix, "Purge was successful" );

											cachePurged = true;
											ViewerRuntime.showProgress( text, true );

											// If new plugin, user must restart Java Plug-In
											// If old plugin, user must restart the browser
											if ( ViewerRuntime.isNewPlugin() ) {
												if ( isTraceEnabled() )
													jiLogManager.logText( logPrefix, "New plugin detected" );

												JOptionPane.showMessageDialog( this, text + "\n" + ViewerRuntime.getMessage( logPrefix, 1838, codeBase, this ) );

												System.exit( 0 );
											}
											else {
												if ( isTraceEnabled() )
													jiLogManager.logText( logPrefix, "Old plugin detected" );

												messageShown = true;
												errorText = text + "\n" + ViewerRuntime.getMessage( logPrefix, 1839, codeBase, this );
												JOptionPane.showMessageDialog( this, errorText );
											}
										}
										else {
											if ( isTraceEnabled() )
												jiLogManager.logText( logPrefix, "Purge failed" );

											messageShown = true;
											errorText = ViewerRuntime.getMessage( logPrefix, 1840, codeBase, this ) + "\n" + ViewerRuntime.getMessage( logPrefix, 1280, codeBase, this );
										}
									}

									// Any purge outcome that set messageShown leaves its text in a
									// dialog over the container panel.
									if ( messageShown ) {
										ensurePanel();

										jiLogManager.logText( logPrefix, errorText );
										ViewerRuntime.showTextDialog( errorText, containerPanel );
									}
								}
								else {
									if ( isTraceEnabled() )
										jiLogManager.logText( logPrefix, "Manual cache purge" );

									// The manual branch removes the new-path install in finally,
									// so that removal happens even if showing the dialog throws.
									try {
										messageShown = true;
										ensurePanel();

										errorText = ViewerRuntime.getMessage( logPrefix, 1280, codeBase, this );
										jiLogManager.logText( logPrefix, errorText );
										ViewerRuntime.showTextDialog( errorText, containerPanel );
									} finally {
										removeNewVersion( getCodeBase(), ViewerRuntime.progressPanel, true, false );
										ViewerRuntime.showTextDialog( errorText, containerPanel );
									}
								}
							}
							else
								startAllowed = false;
						} catch ( Throwable t ) {
							jiLogManager.logText( logPrefix, "Load of main applet failed: " + t.getMessage() );
							t.printStackTrace();
						}

						// appletLoading is set only when this call created the component, so
						// configuration runs once per creation.
						if ( appletLoading && appletComponent != null ) {
							appletCaller = new ReflectiveCaller( appletComponent );
							// set required fields
							configureApplet( parent, resourcePath );
						}
					}

					// loaded tells startWorker's retry loop that a component exists.
					if ( appletComponent != null )
						loaded = true;
				}
			}

			// make sure, if the resource is missing, any of its files are removed
			if ( resourceMissing ) {
				try {
					cleanupRepoFiles();
				} catch ( Exception e2 ) {}

				try {
					deleteLocalInstall();
				} catch ( Exception e2 ) {}
			}

			// A shown message or a missing archive cancels the redirect so the user can read the
			// text.
			if ( !resourceMissing && !messageShown && redirect && ok && !installFailed )
				redirectApplet( (Applet) parent );

			// Clears the status-bar text left by the load.
			showStatusIfApplet( "" );
		} catch ( Exception e ) {
			e.printStackTrace();
			showStatusIfApplet( "Failed to load viewONE, please see Java Console." );
		}
	}

	private String buildErrorMessage( String text ) {
		// Appends a fixed list of likely causes to the given text, such as the file being absent
		// on the server or the web server lacking the .v1 mime type.
		StringBuffer stringBuffer = new StringBuffer( text );
		stringBuffer.append( "\n \nPlease note, the cause of this problem can be:\n \n" );
		stringBuffer.append( "1) The file is not present on the server.\n " );
		stringBuffer.append( "2) The file on the server is corrupt.\n " );
		stringBuffer.append( "3) The mime-type settings for your web server does not include '*.v1' files\n " );
		stringBuffer.append( "(If you need to add '*.v1' as a mime type to your server, please ensure that it is set to 'application/octet-stream')." );
		return stringBuffer.toString();
	}

	/**
	 * Releases the repository and deletes the message file of the
	 * current language from the installation
	 */
	private final void cleanupRepoFiles() throws Exception {
		// Releases the repository, then deletes <install>/msg/<language>.v1, e.g. msg/en.v1 for
		// language en.
		try {
			releaseRepository( 1, false, false );

			String installPath = ViewerRuntime.installPath( logPrefix, codeBase, isApplet );

			String filename = ViewerRuntime.language + "." + "v1";
			String messagePath = installPath + "/" + "msg";

			// attempt delete of message file
			ViewerRuntime.deleteFile( messagePath + "/" + filename );
		} catch ( Exception e ) { e.printStackTrace(); }
	}

	/**
	 * Redirects the browser to the page held in redirectUrl, if any
	 * @param parent the applet whose codebase the redirect is relative to
	 */
	private final void redirectApplet( Applet parent ) {
		try {
			if ( redirectUrl != null )
				try {
					// collapse duplicate slashes without breaking the protocol separator
					redirectUrl = ViewerRuntime.replaceText( redirectUrl, "://", ":##" );
					redirectUrl = ViewerRuntime.replaceText( redirectUrl, "//", "/" );
					redirectUrl = ViewerRuntime.replaceText( redirectUrl, ":##", "://" );

					logMessage( "Redirecting to " + redirectUrl + "..." );

					// A relative redirectUrl is resolved against the parent's codebase; an
					// absolute one replaces it.
					URL redir = new URL( parent.getCodeBase(), redirectUrl );

					// The page is downloaded once through the runtime before the browser is asked
					// to show it in acmRedirectTarget.
					ViewerRuntime.downloadFile( logPrefix, redir, (String) null, null, false, codeBase, this, null, this );
					ViewerRuntime.showDocument( parent, redir, acmRedirectTarget, logPrefix, this );
				} catch ( Exception e ) {
					e.printStackTrace();

					try {
						// On failure, message 707 is shown in the progress area.
						ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 707, parent.getCodeBase(), this ), true );
					} catch ( Exception e2 ) {}
				}
		} catch ( Exception e ) {}
	}

	/**
	 * Hands the viewer its context in this order: parent applet, applet mode with resource path,
	 * install path, custom loader flag, then the cached locals table, version info, decrypted
	 * message data with the language, and the license bytes.
	 */
	private final void configureApplet( Object parent, String resources ) {
		// set up the neccessary fields
		appletCaller.invoke( "setParentApplet", parent );
		appletCaller.invoke( "setIsApplet", new Boolean( isApplet ), resources );
		appletCaller.invoke( "setInstallationPath", ViewerRuntime.installPath( logPrefix, codeBase, isApplet ) );

		appletCaller.invoke( "setUsingCustomClassLoader", new Boolean( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled() ) );

		appletCaller.invoke( "setCachedLocalsInfo", localsData );
		appletCaller.invoke( "setCachedVersionInfo", ArchiveVersion.cachedVersionInfo );

		byte[] messageBytes = null;

		try {
			// If decryption fails, the viewer receives null message bytes together with the
			// current language.
			messageBytes = CryptUtil.decrypt( ViewerRuntime.messageData, null, null, logPrefix );
		} catch ( Exception e ) {}

		appletCaller.invoke( "setCachedMessageInfo", messageBytes, ViewerRuntime.language );

		appletCaller.invoke( "setCachedLicInfo", licenseData );
	}

	/**
	 * Shortcut method to determine whether the applet is cached
	 */
	public boolean isCachedLocally() {
		// Checks the new install path under ACM with the custom loader, the old path otherwise.
		return isCachedLocally( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled() );
	}

	/**
	 * Shortcut method to determine whether the applet is cached
	 */
	public boolean isCachedLocally( boolean lockRequired ) {
		return isInstalledAt( getCodeBase(), lockRequired );
	}

	private boolean isInstalledAt( URL codeBase, boolean lockRequired ) {
		String archivePathCacheOnly;

		// lockRequired picks the new install path, otherwise the old one; the copy counts as
		// installed if a local version file, vlocal.tmp, vlocal.v1 or the cached jar name exists
		// there.
		if ( lockRequired )
			archivePathCacheOnly = ViewerRuntime.installPath( logPrefix, codeBase, isApplet );
		else
			archivePathCacheOnly = ViewerRuntime.oldInstallPath( codeBase, isApplet, logPrefix );

		if ( readVersionInfo( codeBase, archivePathCacheOnly ).hasLocal() )
			return true;

		try {
			String path = localTmpPath( archivePathCacheOnly );

			if ( new StartFile( path ).exists() )
				return true;
		} catch ( Exception e ) {}

		try {
			String path = localV1Path( archivePathCacheOnly );

			if ( new StartFile( path ).exists() )
				return true;
		} catch ( Exception e ) {}

		try {
			String path = archivePathCacheOnly + "/" + jarFileName();

			if ( !new StartFile( path ).exists() )
				return false;
			return true;
		} catch ( Exception e ) {
			return false;
		}
	}

	/**
	 * Test whether writes to install path are allowed
	 */
	private final boolean canWriteTo( URL codeBase ) {
		boolean testsPassed = true;
		// Writes four bytes to vtest.tmp in the install path and deletes it again; both steps must
		// succeed, so a protected or read-only directory yields false.
		String fqfn = ViewerRuntime.installPath( logPrefix, codeBase, isApplet )
			+ "/"
			+ "vtest.tmp";

		StartFile file = null;

		try {
			file = new StartFile( fqfn );

			RandomAccessFile f = new RandomAccessFile( fqfn, "rw" );

			f.write( "test".getBytes() );
			f.close();
		} catch ( Exception e ) {
			testsPassed = false;
			e.printStackTrace();
		}

		try {
			if ( testsPassed )
				if ( !file.deleteIfUnprotected() )
					testsPassed = false;
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return testsPassed;
	}

	public JSObject getJSWindow() {
		// Returns the browser window through JSObject.
		return JSObject.getWindow( this );
	}

	public Object evalJSCommand( String command ) {
		Object result = null;

		// Returns null when no window is available, otherwise the script's result as JSObject
		// converts it.
		JSObject window = JSObject.getWindow( this );

		if ( window != null )
			result = window.eval( command );

		return result;
	}

	public Object getEncoding() throws Exception {
		// A StartFile without a path is built only to read its default encoding.
		StartFile sf = new StartFile( (String) null );
		return sf.getDefaultEncoding();
	}

	public String getAppletInfo() {
		// Applet info is the fixed stub version 2.0.
		return getVersion();
	}

	public String[][] getParameterInfo() {
		// No parameter descriptions are published.
		return null;
	}

	public String getParameterWithDefault( String name, String def ) {
		// Only a missing parameter (null) takes the default; an empty value is returned as is.
		String param = getParameter( name );
		if ( param == null )
			param = def;
		return ( param );
	}

	public final String getVersion() {
		return "2.0";
	}

	private final Object createApplet( String className )
		throws Exception {
		Object applet = null;
		Class jca = null;

		// An empty class name returns null.
		if ( className.length() > 0 ) {
			// In applet mode the normal class path is tried first, then the DirectoryClassLoader
			// over the install path; if both fail, the local install is deleted and null is
			// returned.
			if ( isApplet ) {
				try {
					jca = Class.forName( className );
				} catch ( Exception e ) {
					try {
						initClassLoader();
						jca = classLoader.loadClass( className );
					} catch ( Exception ex ) {
						// if load fails check for a corrupted directory image
						deleteLocalInstall();
					}
				}
			} else {
				// Outside applet mode, exceptions from loading propagate to the caller.
				if ( ViewerRuntime.useSystemClassLoader() ) {
					// load class directly without use of class loader
					jca = Class.forName( className );
				} else {
					initClassLoader();
					jca = classLoader.loadClass( className );
				}
			}

			if ( jca != null ) {
				try {
					// An instantiation failure also deletes the local install and returns null.
					applet = jca.newInstance();
				} catch ( Exception e ) {
					e.printStackTrace();
					// Cleanup if local install is corrupted
					deleteLocalInstall();
				}
			}
		}

		return applet;
	}

	private final void deleteLocalInstall() {
		// Under ACM with the custom loader, both the new and the old install paths are cleared;
		// otherwise only the old one.
		if ( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled() ) {
			deleteInstallFiles( true );
			deleteInstallFiles( false );
		} else
			deleteInstallFiles( false );
	}

	private final void deleteInstallFiles( boolean lockRequired ) {
		try {
			String archivePathCacheOnly = null;

			// lockRequired picks the new install path, otherwise the old one.
			if ( lockRequired )
				archivePathCacheOnly = ViewerRuntime.installPath( logPrefix, codeBase, isApplet );
			else
				archivePathCacheOnly = ViewerRuntime.oldInstallPath( codeBase, isApplet, logPrefix );

			// delete old availability file
			ViewerRuntime.deleteFile(
				archivePathCacheOnly
				+ "/"
				+ "vlocal.v1" );

			// Delete actual versioning file
			ViewerRuntime.deleteFile(
				archivePathCacheOnly
				+ "/"
				+ VersionInfo.getVersionString() );

			// Delete the temporary file list
			ViewerRuntime.deleteFile(
				 archivePathCacheOnly
				 + "/"
				 + "vlocal.tmp" );

			// Then every .v1 and .jar entry in that directory, matched case-insensitively, is
			// deleted; other files stay.
			try {
				StartFile file = new StartFile( archivePathCacheOnly );

				String[] files = file.listEntries();

				if ( files != null ) {
					for ( int i = 0; i < files.length; i++ ) {
						if ( files[i] != null &&
							( files[i].toLowerCase().endsWith( ".v1" ) || files[i].toLowerCase().endsWith( ".jar" ) ) )
							ViewerRuntime.deleteFile(
								 archivePathCacheOnly
								 + "/"
								 + files[i] );
					}
				}
			} catch ( Exception e ) {}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public final String onBeforeUnload( final String event ) {
		// Returns the viewer's answer when it is a String; null, another type, no viewer or any
		// error gives an empty string.
		try {
			Object o = appletCaller.invoke( "onBeforeUnload", event );

			if ( o == null )
				return "";
			else if ( o instanceof String )
				return (String) o;
			else
				return "";
		} catch ( Throwable t ) {
			return "";
		}
	}

	public final String onBeforeUnloadResponse( final boolean response ) {
		// Same conversion as onBeforeUnload, with the user's response forwarded as a Boolean.
		try {
			Object o = appletCaller.invoke( "onBeforeUnloadResponse", new Boolean( response ) );

			if ( o == null )
				return "";
			else if ( o instanceof String )
				return (String) o;
			else
				return "";
		} catch ( Throwable t ) {
			return "";
		}
	}

	private final void initClassLoader() {
		// Created once per instance, rooted at the install path; a failure is printed and leaves
		// classLoader null.
		if ( classLoader == null )
			try {
				classLoader = new DirectoryClassLoader(
						ViewerRuntime.installPath( logPrefix, codeBase, isApplet ) );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
	}

	private final String localV1Path( String archivePath ) {
		// List file of a completed install; removeInstall falls back to it when vlocal.tmp is
		// absent.
		return archivePath + "/" + "vlocal.v1";
	}

	private final String localTmpPath( final String archivePath ) {
		// List file written during an install; its presence also counts as installed in
		// isInstalledAt.
		return archivePath + "/" + "vlocal.tmp";
	}

	private final ArchiveVersion readVersionInfo( final URL codeBase, final String installPath ) {
		ArchiveVersion serverVersion = new ArchiveVersion();

		try {
			// attempt to read in any encrypted version information
			String fqfn = installPath + "/" + VersionInfo.getVersionString();

			// A local version file, named by VersionInfo.getVersionString inside the install path,
			// fills the local half, both raw and decrypted.
			if ( ( new StartFile( fqfn ) ).exists() ) {
				useServerVersion = false;
				RandomAccessFile f = new RandomAccessFile( fqfn, "r" );
				byte[] serverVersionInfoBytes = new byte[(int) f.length()];
				f.read( serverVersionInfoBytes );
				f.close();
				byte[] decryptedInfo =
					CryptUtil.decrypt(
						serverVersionInfoBytes,
						VersionInfo.getVersionString(),
						null,
						logPrefix );

				serverVersion.setRaw( true, serverVersionInfoBytes );
				serverVersion.setDecrypted( decryptedInfo, true );
			}
		} catch ( Exception e1 ) { e1.printStackTrace(); }

		try {
			// The server half comes from ArchiveVersion.cachedVersionInfo, and only when
			// serverCheck reports no error; otherwise this method does not set it.
			if ( ViewerRuntime.serverCheck( logPrefix, codeBase, this ) == null )
				serverVersion.setRaw( false, ArchiveVersion.cachedVersionInfo );

			byte[] by = serverVersion.getRaw( false );

			if ( by != null )
				serverVersion.setDecrypted(
					CryptUtil.decrypt(
						by,
						VersionInfo.getVersionString(),
						null,
						logPrefix ),
					false );
		} catch ( FileNotFoundException ex ) { ex.printStackTrace(); }
		catch ( Exception ex ) { ex.printStackTrace(); }

		return serverVersion;
	}

	private final boolean autoUpdate( URL codeBase, Applet applet ) {
		// ok becomes false only when an old install cannot be removed; the other failure paths
		// return false directly and set resourceMissing or installFailed.
		boolean ok = true;
		boolean removed = false;

		try {
			String installPath = ViewerRuntime.installPath( logPrefix, codeBase, isApplet );

			boolean cacheAvailable = ViewerRuntime.isCacheAvailable();

			// A first run that needs the JRE prepared, with no system loader, no cache, no ACM
			// custom loader and no install directory, only sets redirecting and the preparemessage
			// page and returns true.
			if ( !ViewerRuntime.useSystemClassLoader() && !cacheAvailable
				&& ( !ViewerRuntime.isAcm() || !ViewerRuntime.isCustomLoaderEnabled() )
				&& ( ViewerRuntime.isPrepareEnabled() || ViewerRuntime.isPrepareRequired( logPrefix ) )
				&& !new StartFile( installPath ).exists() && !prepareJava ) {
				logMessage(
					"ViewONE has to create a /classes directory in order to prepare JRE for the new classes: "
						+ installPath );
				URL redir = new URL(
					""
						+ getCodeBase()
						+ "/"
						+ installSubdir
						+ "/"
						+ "preparemessage.htm" );

				// useCustomInstallationPath given as false selects preparemessage2.htm instead.
				if ( useCustomInstallationPath != null && !StartupUtil.isTrue( useCustomInstallationPath ) ) {
					redir = new URL(
						""
							+ getCodeBase()
							+ "/"
							+ installSubdir
							+ "/"
							+ "preparemessage2.htm" );
				}

				logMessage( "Redirecting to " + redir );
				redirecting = true;
				redirectUrl = redir.toString();
				return true;
			}

			StartFile fd = new StartFile( installPath );
			// The directory is created before the prepareJava test, so its existence afterwards
			// shows whether creation worked: reopenweb.htm if it did, privtoolow.htm if not.
			fd.mkdirs();

			if ( prepareJava ) {
				if ( fd.exists() ) {
					setRedirectPage( "reopenweb.htm" );
					return true;
				}
				setRedirectPage( "privtoolow.htm" );
				return true;
			}

			// doDownload starts true; the checks below clear it or force it, in order.
			boolean doDownload = true;

			URL jurl = new URL( codeBase, jarFileNameFor( acmEncryptedReps ) );

			// check to see if server version and local version different
			ArchiveVersion serverV = readVersionInfo( codeBase, installPath );

			// Same version installed: no download, except that ACMReInstall keeps it true;
			// ACMPreInstall also skips it but logs both versions.
			if ( serverV.hasLocal() && !serverV.isDifferent() ) {
				if ( !acmReInstall && !acmPreInstall )
					doDownload = false;
				else if ( acmPreInstall ) {
					doDownload = false;
					logMessage( "Auto-Update, cached version: " + serverV.versionString( true, true ) );
					logMessage( "Auto-Update, server version: " + serverV.versionString( false, true ) );
				}
			} else {
				// Versions differ or there is no local copy: the runtime cache is flushed, and
				// ACMUpdate=false blocks the update only when a local copy exists to keep using.
				ViewerRuntime.flushCache( logPrefix );

				if ( !acmUpdate && !acmReInstall && !acmPreInstall ) {
					if ( !serverV.hasLocal() ) {
						logMessage( "Auto-Update, no local version, caching..." );
						doDownload = true;
					} else {
						logMessage( "Auto-Update required, but blocked due to ACMUpdate=FALSE" );
						doDownload = false;
					}
				} else {
					doDownload = true;
					logMessage( "Auto-Update, cached version: " + serverV.versionString( true, true ) );
					logMessage( "Auto-Update, server version: " + serverV.versionString( false, true ) );
				}
			}

			// A missing or invalid local jar, or recovery mode, forces a download whatever the
			// versions say.
			if ( jarFileFor( jurl ) == null )
				doDownload = true;

			if ( recovery )
				doDownload = true;

			// Outside recovery, ACMEnabled=false or ACMCanRemoveCachedVersion=false cancels the
			// download.
			if ( !recovery ) {
				if ( doDownload && !acmEnabled ) {
					logMessage( "Auto-Update required, but blocked due to ACMEnabled=FALSE" );
					doDownload = false;
				}

				if ( doDownload && !acmCanRemoveCached ) {
					logMessage( "Auto-Update required, but blocked due to ACMCanRemoveCachedVersion=FALSE" );
					doDownload = false;
				}
			} else
				logMessage( "RECOVERY MODE..." );

			// An unwritable install path cancels the download and sets privilegeTooLow for the
			// redirect in loadApplet.
			if ( doDownload && !canWriteTo( codeBase ) ) {
				logMessage( "Unable to download files to install path: " + ViewerRuntime.installPath( logPrefix, codeBase, isApplet ) );
				logMessage( "Blocking download attempt until files can be saved in this path." );
				doDownload = false;
				privilegeTooLow = true;
			}

			RandomAccessFile file = null;

			if ( doDownload ) {
				downloading = true;

				ensurePanel();

				try {
					// The old message file and both previous installs are removed first; if either
					// removal fails, the update stops and returns false.
					cleanupRepoFiles();

					if ( !removeAndCheck( codeBase, ViewerRuntime.progressPanel, false, false ) ) {
						logMessage( "Auto-Update, remove failed(3)" );
						ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 706, codeBase, this ), true );
						removed = true;
						ok = false;
					}

					if ( !removeAndCheck( codeBase, ViewerRuntime.progressPanel, true, true ) ) {
						logMessage( "Auto-Update, remove failed(4)" );
						ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 706, codeBase, this ), true );
						removed = true;
						ok = false;
					}

					// return if the old installation can't be removed
					if ( removed )
						return false;

					// With the non-debug names, fn is the path fetchJar writes to: resolveJarName
					// maps the server name ji.v1 to ji.jar inside the install path, the name
					// jarFileNameFor(false) also gives.
					String fn = installPath + "/" + jarFileNameFor( false );
					try { ViewerRuntime.deleteFile( fn ); } catch ( Exception e ) {}

					cacheKeyCheck( codeBase );

					logMessage( "Auto-Update, downloading " + jurl + "..." );
					// The download notice is built from messages 713 to 722, with the server
					// version and, when a local copy existed, the local version filled in.
					String text = ViewerRuntime.replaceText( ViewerRuntime.getMessage( logPrefix, 713, codeBase, this ) + "\n", "<VERSIONSERVER>", "" + serverV.versionString( false, true ) );

					if ( serverV.hasLocal() )
						text = ViewerRuntime.replaceText( text + ViewerRuntime.getMessage( logPrefix, 714, codeBase, this ) + "\n" + ViewerRuntime.getMessage( logPrefix, 715, codeBase, this ) + "\n", "<VERSIONLOCAL>", "" + serverV.versionString( true, true ) );

					// add the rest of the text to the message string
					text = text + ViewerRuntime.getMessage( logPrefix, 716, codeBase, this ) + "\n" + ViewerRuntime.getMessage( logPrefix, 717, codeBase, this ) + "\n" + ViewerRuntime.getMessage( logPrefix, 718, codeBase, this ) + "\n" + ViewerRuntime.getMessage( logPrefix, 719, codeBase, this ) + "\n" + ViewerRuntime.getMessage( logPrefix, 720, codeBase, this ) + "\n" + ViewerRuntime.getMessage( logPrefix, 721, codeBase, this ) + "\n" + ViewerRuntime.getMessage( logPrefix, 722, codeBase, this ) + "\n";

					if ( !quickstartWindow )
						ViewerRuntime.showMessage( text, false, this );

					// update failed!
					if ( !loadLicense( logPrefix ) ) {
						// A license that cannot be reloaded ends the update with installFailed set
						// and message 711 shown.
						logMessage( "Auto-Update, failed." );

						if ( !quickstartWindow )
							ViewerRuntime.progressPanel.setProgress( 0 );

						if ( !quickstartWindow )
							ViewerRuntime.showMessage( messageError, false, this );

						if ( !quickstartWindow )
							ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 711, codeBase, this ), true );

						removed = true;
						installFailed = true;
						validate();
						return false;
					}

					ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 700, codeBase, this ), true );

					// vlocal.tmp layout: an 8-byte timestamp now, the 1024-byte block after the
					// jar arrives, then the installed file paths; removeInstall skips those first
					// 1032 bytes when reading it.
					RandomAccessFile listFile = new RandomAccessFile( localTmpPath( installPath ), "rw" );
					File jarFile = null;
					try {
						listFile.writeLong( System.currentTimeMillis() ); // write the first 8 bytes
						jarFile = fetchJar( installPath, jurl, false );
					} finally {
						// The list file is closed here only when the fetch produced nothing;
						// otherwise it stays open for the zip install.
						if ( jarFile == null )
							listFile.close();
					}

					// No jar means the server archive could not be fetched; resourceMissing makes
					// loadApplet show the error and clean up.
					if ( jarFile == null ) {
						resourceMissing = true;
						removed = true;
						validate();
						return false;
					}

					logMessage(
						"Auto-Update, #1 downloaded "
							+ jurl
							+ " ("
							+ ViewerRuntime.formatSize( logPrefix, jarFile.length(), codeBase, this )
							+ " bytes)..." );

					// The class path is prepared once the jar is on disk.
					prepareInstall();

					if ( !quickstartWindow )
						ViewerRuntime.progressPanel.setProgress( 0 );

					listFile.write( new byte[1024] ); // 1K dummy data

					boolean keepArchive = ViewerRuntime.keepArchive( logPrefix );

					Vector imageFiles = new Vector();
					boolean purged;

					// Unless the archive is kept, its contents are installed into the install path
					// and listed in listFile, then the jar is deleted; keeping it counts as a
					// finished install.
					if ( !keepArchive ) {
						logMessage( "Auto-Update, caching class files..." );
						logMessage( "Auto-Update, path: " + installPath );

						if ( acmEncryptedReps ) {
						}

						ZipArchive zip = new ZipArchive( logPrefix );
						logMessage( "Auto-Update, exporting classes..." );

						purged = ZipArchive.install( logPrefix, fn, installPath, listFile, ViewerRuntime.progressPanel, ViewerRuntime.getMessage( logPrefix, 702, codeBase, this ) + "...", true );

						logMessage( "Auto-Update, exported." );
						zip.close();
						ViewerRuntime.deleteFile( fn );
					} else {
						logMessage( "Auto-Update, leaving archive in downloaded path." );
						logMessage( "Auto-Update, path: " + jarFile.getAbsoluteFile() );
						purged = true;
					}

					// PreInstall also downloads the optional components; their paths go into
					// imageFiles for vlocal.v1.
					if ( acmPreInstall ) {
						imageFiles.addElement( fn );

						try {
							if ( loadLicense( logPrefix ) )
								purged |= downloadComponents( installPath, imageFiles, !keepArchive, listFile );
						} catch ( Exception e22 ) { e22.printStackTrace(); }
					}

					try {
						if ( listFile != null )
							listFile.close();
					} catch ( IOException e2 ) {}

					// Only a finished, uninterrupted install writes the server version file and
					// promotes vlocal.tmp to vlocal.v1 with the component list appended;
					// isInstalledAt and readVersionInfo read these later.
					if ( purged && !stopping && !stopped ) {
						String versionFile = installPath + "/" + VersionInfo.getVersionString();

						RandomAccessFile f = new RandomAccessFile( versionFile, "rw" );
						f.write( serverV.getRaw( false ) );
						f.close();

						RandomAccessFile fr = new RandomAccessFile( localTmpPath( installPath ), "r" );
						byte[] listBytes = new byte[(int) fr.length()];
						fr.read( listBytes );
						fr.close();

						RandomAccessFile f2 = new RandomAccessFile( localV1Path( installPath ), "rw" );
						f2.write( listBytes );
						f2.close();

						// now append the file list to the end of vlocal.v1
						appendListToFile( installPath, imageFiles );

						new StartFile( localTmpPath( installPath ) ).deleteIfUnprotected();
					}

					if ( purged )
						logSizes( codeBase, isApplet );

					// An unfinished or interrupted install is deleted, so isInstalledAt does not
					// find its list or version file next time.
					if ( !purged || stopping || stopped )
						deleteLocalInstall();

					releaseRepository( 2, true, true );
					ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 544, codeBase, this ), true );
					logMessage( "Auto-Update, complete." );
				} finally {
					// Skipped after a failed removal or a ReInstall or PreInstall run; the outer
					// finally still calls cleanupPanel.
					if ( !removed && !acmReInstall && !acmPreInstall )
						cleanupPanel();

					downloading = false;
				}
			} else {
				// Nothing to download: the class path is still prepared, and PreInstall can still
				// fetch absent components.
				prepareInstall();

				boolean keepArchive = ViewerRuntime.keepArchive( logPrefix );

				if ( acmPreInstall ) {
					Vector imageFiles = new Vector();

					try {
						if ( loadLicense( logPrefix ) ) {
							// vlocal.v1 is rebuilt from vlocal.tmp when that exists, otherwise
							// from itself, and kept open so downloadComponents can record into it.
							String sourcePath = localTmpPath( installPath );

							if ( !( ViewerRuntime.fileExists( sourcePath ) ) )
								sourcePath = localV1Path( installPath );

							RandomAccessFile source = new RandomAccessFile( sourcePath, "r" );
							byte[] altBytes = new byte[(int) source.length()];
							source.read( altBytes );
							source.close();

							ViewerRuntime.deleteFile( localV1Path( installPath ) );

							file = new RandomAccessFile( localV1Path( installPath ), "rw" );
							file.write( altBytes );

							if ( downloadComponents( installPath, imageFiles, !keepArchive, file ) ) {
								logSizes( codeBase, isApplet );
								ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 544, codeBase, this ), true );
							}
						}
					} catch ( Exception e22 ) { e22.printStackTrace(); }

					try {
						if ( file != null )
							file.close();
					} catch ( IOException e2 ) {}

					// only add to vlocal.v1 if files are actually attached
					if ( imageFiles.size() > 1 )
						appendListToFile( installPath, imageFiles );
				}
			}
		} catch ( Exception e ) { e.printStackTrace(); }
		finally {
			// Runs on every return path; the cleanAcmFolder call below does not run after the
			// early returns.
			cleanupPanel();
		}

		ViewerRuntime.cleanAcmFolder( logPrefix );

		return ok;
	}

	/**
	 * Prepare the class path of the installation.
	 */
	private void prepareInstall() {
		try {
			// Only under ACM, and not with useNormalClasses, is the class path set up from the
			// archive and jar parameters.
			if ( ViewerRuntime.isAcm()
				&& !useNormalClasses )
				ViewerRuntime.setupClassPath( logPrefix, getCodeBase(),
					ViewerRuntime.installPath( logPrefix, codeBase, isApplet ),
					archiveParam, useJarClassLoader,
					classpathJars, cacheJarInMem, acmJars );
		} catch ( Exception e ) { e.printStackTrace(); }
	}

	private File jarFileFor( URL jurl ) throws IOException {
		// Valid jar for jurl in this instance's install path, or null.
		return jarFileIn(
			ViewerRuntime.installPath( logPrefix, codeBase, isApplet ),
			jurl );
	}

	private File jarFileIn( String destination, URL jurl ) throws IOException {
		// Returns the resolved file only when isJarValid accepts it.
		File archiveFile = resolveJarName( destination, jurl );
		if ( isJarValid( archiveFile ) )
			return archiveFile;
		return null;
	}

	private boolean isJarValid( File archiveFile ) {
		// A jar counts only with a non-empty marker beside it: for ji.jar that is ji.v1, which
		// fetchJar writes after a successful download.
		if ( archiveFile.exists() && archiveFile.length() > 0L ) {
			String vf = extractJarName( archiveFile.getName() );
			File versionFile = new File( archiveFile.getParent(), vf );
			if ( versionFile.exists() && versionFile.length() > 0L )
				return true;
		}

		if ( jiLogManager.isTrace( 0x2f ) )
			logMessage( "Jar not valid: " + archiveFile );

		return false;
	}

	private File resolveJarName( final String destination, final URL jurl ) throws IOException {
		if ( jiLogManager.isTrace( 0x2f ) )
			logMessage( "Getting jar, destination: " + destination + ", resource: " + jurl );

		String sfnRemote = jurl.getPath();

		if ( sfnRemote.length() > 0 ) {
			char[] cl = sfnRemote.toCharArray();

			String tempSfn = "";

			for ( int i = 0; i < cl.length; i++ )
				if ( cl[i] == '.' || Character.isLetterOrDigit( cl[i] )
					|| cl[i] == '_' || cl[i] == '~' )
					tempSfn = tempSfn + cl[i];

			// Only the last path segment is used: /app/ji.v1 gives ji.v1, mapped to ji.jar; a name
			// not ending in .jar after that mapping throws IOException.
			String sfn = new File( jurl.getPath() ).getName();
			String archiveName = sfn;

			if ( jiLogManager.isTrace( 0x2f ) )
				logMessage( "JAR Name: " + sfn );

			if ( archiveName.endsWith( ".v1" ) )
				archiveName = sfn.substring( 0, sfn.length() - 3 ) + ".jar";

			if ( !archiveName.toLowerCase( Locale.ENGLISH ).endsWith( ".jar" ) ) {
				logMessage( "Unable to determine jar filename: " + archiveName );
				throw new IOException( "Unable to determine jar filename" );
			}

			File file = new File( destination, archiveName );

			if ( jiLogManager.isTrace( 0x2f ) )
				logMessage( "JAR File determined as: " + file );

			return file;
		}

		// An empty URL path also throws.
		logMessage( "Unable to determine jar filename" );
		throw new IOException( "Unable to determine jar filename" );
	}

	private File fetchJar( final String destination, final URL jurl, boolean force ) throws IOException {
		if ( jiLogManager.isTrace( 0x2f ) )
			logMessage( "Fetching jar, destination: " + destination + ", resource: " + jurl + ", force: " + force );

		File file = resolveJarName( destination, jurl );

		// An existing, valid jar is reused unless force is set; an invalid one is downloaded
		// again.
		if ( file.exists() && !force ) {
			if ( isJarValid( file ) )
				return file;

			if ( jiLogManager.isTrace( 0x2f ) )
				logMessage( "Jar validation failed" );
		}

		String sfn = file.getName();

		// ji.jar on disk is fetched from the server as ji.v1 when acmEncryptedReps is set.
		if ( sfn.toLowerCase( Locale.ENGLISH ).equals( "ji.jar" ) )
			sfn = jarFileNameFor( acmEncryptedReps );

		URL jurlActual = new URL( jurl, sfn );

		String outputFile = file.getAbsolutePath();
		OutputStream jout = new FileOutputStream( outputFile );

		// .v1 downloads are written through a CryptUtil.CipherOutputStream over a 1,000,000-byte
		// buffer, given both the .v1 and the .jar name.
		if ( sfn.endsWith( ".v1" ) ) {
			String cipherFile = sfn;
			String jarName = ViewerRuntime.replaceText( cipherFile, ".v1", ".jar" );
			jout = new CryptUtil.CipherOutputStream(
				new BufferedOutputStream( jout, 1000000 ),
				cipherFile,
				jarName );
		}

		long startTime = System.currentTimeMillis();

		try {
			try {
				ViewerRuntime.downloadToStream( logPrefix, jurlActual, jout, ViewerRuntime.progressPanel, false,
					codeBase, this, null, this );
			} finally {
				try {
					jout.close();
				} catch ( IOException e ) { }
			}

			// After a non-empty download, the marker that isJarValid looks for is written with a
			// timestamp: ji.v1 for either a ji.v1 or a ji.jar source.
			if ( file.exists() && file.length() > 0L ) {
				final String vf = extractJarName( sfn );

				if ( vf != null ) {
					final String vfn = destination + File.separator + vf;
					FileOutputStream o = new FileOutputStream( vfn );
					o.write( ( "" + ViewerRuntime.timestamp( true ) ).getBytes() );
					o.close();
				}
			}
			else if ( ViewerRuntime.isTimingEnabled() )
				logMessage( "Download of " + sfn + " failed" );
		} finally {
			if ( jout != null )
				jout.close();
		}

		long duration = ( System.currentTimeMillis() - startTime );

		if ( ViewerRuntime.isTimingEnabled() )
			logMessage( "Time taken to retrieve " + sfn + ": " + duration );

		// A zero-length result is deleted and null returned, which autoUpdate reports as a missing
		// resource.
		if ( file.exists() ) {
			if ( file.length() > 0L )
				return file;

			if ( !file.delete() )
				logMessage( "Unable to remove file from filesystem: " + file.getName() );
		}

		return null;
	}

	private String extractJarName( final String jar ) {
		// Marker name for a jar or .v1 name: x.jar gives x.v1, x.v1 stays, anything else gives
		// null.
		String vf = null;
		if ( jar.endsWith( ".jar" ) ) {
			vf = jar.substring( 0, jar.length() - 4 ) + ".v1";
		} else if ( jar.endsWith( ".v1" ) )
			vf = jar;
		return vf;
	}

	private final void appendListToFile( String installPath, Vector imageFiles ) {
		try {
			RandomAccessFile f = new RandomAccessFile( localV1Path( installPath ), "rw" );
			// Appends at the end; each entry starts with CR LF so it begins a new line after the
			// existing list, which removeInstall reads with readLine.
			f.seek( f.length() );

			for ( int i = 0; i < imageFiles.size(); i++ )
				f.write( ( "\r\n" + ( (String) imageFiles.elementAt( i ) ) ).getBytes() );

			f.close();
		} catch ( Exception e ) { e.printStackTrace(); }
	}

	private final boolean hasProLicense() {
		// Pro requires the pro feature within its dates and the standard parameter not set.
		return hasLicensedFeature( "pro" ) && !standardMode;
	}

	private final boolean hasOfficeLicense() {
		// Office formats need the pro license plus at least one of msexcel, mspowerpoint or
		// msword.
		return hasProLicense()
			&& ( hasLicensedFeature( "msexcel" )
				|| hasLicensedFeature( "mspowerpoint" )
				|| hasLicensedFeature( "msword" ) );
	}

	private final boolean hasLicensedFeature( String feature ) {
		// A feature counts only inside its start and end dates and with the value true, compared
		// after lower-casing.
		if ( isFeatureAvailable( feature ) )
			return getLicenseValue( logPrefix, feature ).equals( "true" );
		else
			return false;
	}

	private final boolean isFeatureEnabled( String feature ) {
		// Unlike hasLicensedFeature, no date window is checked here.
		return getLicenseValue( logPrefix, feature ).equals( "true" );
	}

	private final boolean isFeatureAvailable( String feature ) {
		if ( startDateOk( feature ) && endDateOk( feature ) )
			return true;
		else
			return false;
	}

	private final boolean startDateOk( String feature ) {
		// No start date means no restriction; otherwise the feature is available from the start of
		// the parsed day on.
		boolean result = true;

		String startDate = startDateParam( feature );

		if ( !StartupUtil.isEmpty( startDate ) )
			result =
				notAfterNow( parseDate( startDate ) );

		return result;
	}

	private final boolean notAfterNow( GregorianCalendar calendar ) {
		// A null calendar passes.
		boolean result = true;

		if ( calendar != null )
			result = !calendar.after( nowCalendar() );

		return result;
	}

	private final boolean endDateOk( String feature ) {
		// No end date means no restriction.
		boolean result = true;

		String endDate = endDateParam( feature );

		if ( !StartupUtil.isEmpty( endDate ) )
			result =
				notBeforeNow( parseDate( endDate ) );

		return result;
	}

	private final boolean notBeforeNow( GregorianCalendar calendar ) {
		boolean result = true;

		// parseDate yields midnight at the start of the end day, so the current time passes only
		// while it is before or exactly at that instant.
		if ( calendar != null )
			result =
				nowCalendar().before( calendar )
					|| nowCalendar().equals( calendar );

		return result;
	}

	private final GregorianCalendar nowCalendar() {
		return new GregorianCalendar();
	}

	private final GregorianCalendar parseDate( String string ) {
		// Characters 0-3 are the year, 4-5 the month and 6-7 the day; the month is made zero-based
		// for GregorianCalendar, so 03 becomes 2. toInt falls back to 1 for each part, and a
		// string shorter than 8 characters yields the current time.
		try {
			// string is in the form yyyyMMdd
			String year = string.substring( 0, 4 );
			String month = string.substring( 4, 6 );
			String date = string.substring( 6, 8 );

			return
				new GregorianCalendar(
					StartupUtil.toInt( year, 1 ),
					StartupUtil.toInt( month, 1 ) - 1,
					StartupUtil.toInt( date, 1 ) );

		} catch ( Exception e ) {
			return nowCalendar();
		}
	}

	private final String startDateParam( String feature ) {
		return getLicenseValue( logPrefix, feature + "StartDate" );
	}

	private final String endDateParam( String feature ) {
		return getLicenseValue( logPrefix, feature + "EndDate" );
	}

	private final String getLicenseValue( String prefix, String feature ) {
		// Lower-cased value from the license, or an empty string when there is no checker or no
		// such key.
		return getLicenseValueNormalized( prefix, feature, false );
	}

	private final String getLicenseValueNormalized(
		String prefix,
		String feature,
		boolean caseSensitive ) {

		if ( licenseChecker != null ) {
			String result = licenseChecker.getValue( prefix, feature );

			if ( result != null ) {
				if ( caseSensitive )
					return result;
				else
					return result.toLowerCase();
			}
			else return "";
		}
		else return "";
	}

	private final boolean downloadComponents( String installPath, Vector imageFiles, boolean purged, RandomAccessFile file2 ) {

		// Each download is combined with |=, so every component is attempted even after one
		// succeeds; the result is true if any file was fetched.
		boolean downloadedAny = false;

		downloadedAny |= downloadExportComponent( installPath, imageFiles, purged, file2 );

		if ( isFeatureEnabled( "printAccel" ) )
			downloadedAny |= downloadPrintAccel( installPath, imageFiles, purged, file2 );

		// Fonts are always fetched; the Office set only with hasOfficeLicense.
		downloadedAny |= downloadFontFiles( installPath, imageFiles, purged, file2 );

		if ( isFeatureEnabled( "v3png" ) )
			downloadedAny |=
				downloadPlainComponent(
					installPath,
					"mimetra.jar",
					"mimetra.v1",
					imageFiles,
					purged,
					file2,
					ViewerRuntime.getMessage( logPrefix, 768, codeBase, this ),
					false );

		if ( isFeatureEnabled( "pdf" ) ) {
			downloadedAny |=
				downloadPdfComponent(
					installPath,
					imageFiles,
					purged,
					file2 );
			downloadedAny |=
				downloadSyderix(
					installPath,
					imageFiles,
					purged,
					file2 );
		}

		if ( isFeatureEnabled( "stellent" ) )
			downloadedAny |=
				downloadStellentComponent(
					installPath,
					imageFiles,
					purged,
					file2 );

		if ( hasOfficeLicense() )
			downloadedAny |=
				downloadGalranix5(
					installPath,
					imageFiles,
					purged,
					file2 );

		downloadedAny |=
			downloadProComponent(
				installPath,
				imageFiles,
				purged,
				file2 );

		downloadedAny |=
			downloadResComponents(
				installPath,
				imageFiles,
				purged,
				file2 );

		try {
			logMessage( "" );
			logMessage( "Auto-Update, total downloaded: "
				+ ViewerRuntime.formatSize( logPrefix,
					ViewerRuntime.totalDownloaded,
					codeBase,
					this )
				+ "..." );

			// The panel is ensured again before progress is reset and message 703 shown.
			ensurePanel();

			if ( !quickstartWindow )
				ViewerRuntime.progressPanel.setProgress( 0 );

			if ( !quickstartWindow )
				ViewerRuntime.showProgress(
					ViewerRuntime.getMessage( logPrefix, 703, codeBase, this ),
					true );
		} catch ( Exception e ) {}

		return downloadedAny;
	}

	private final void logSizes( URL codeBase, boolean lockRequired ) {
		// Logs the install directory size, the repository size and their sum.
		long cacheSize = ViewerRuntime.directorySize(
			ViewerRuntime.installPath( logPrefix,
				codeBase, lockRequired ), logPrefix );
		long repSize = ViewerRuntime.directorySize(
			ViewerRuntime.repositoryDir( logPrefix ), logPrefix );

		logMessage( "Auto-Update, total installation path: "
			+ ViewerRuntime.formatSize( logPrefix, cacheSize, codeBase, this )
			+ "..." );

		logMessage( "Auto-Update, total in repository: "
			+ ViewerRuntime.formatSize( logPrefix, repSize, codeBase, this )
			+ "..." );

		logMessage( "Auto-Update, total: "
			+ ViewerRuntime.formatSize( logPrefix, cacheSize + repSize, codeBase, this )
			+ "..." );
	}

	private final void ensurePanel() {
		// createPanel builds the panel only while containerPanel is null, so repeated calls reuse
		// it; errors are ignored.
		try {
			ViewerRuntime.progressPanel = createPanel();
		} catch ( Exception e ) {}
	}

	private final boolean downloadPdfComponent(
		String installPath,
		Vector imageFiles,
		boolean purged,
		RandomAccessFile file2 ) {

		boolean downloadedAny = false;

		// Windows only, and only with the pdf feature. The class jar is fetched first; the native
		// libraries in the pdf9 folder are fetched only when verifyLibraries finds one absent,
		// which also deletes the rest.
		if ( isFeatureEnabled( "pdf" ) && PlatformUtil.isWindows() ) {
			downloadedAny |=
				downloadPlainComponent(
					installPath,
					"garrarel.jar",
					"garrarel.v1",
					imageFiles,
					purged,
					file2,
					ViewerRuntime.getMessage( logPrefix, 968, codeBase, this ),
					false );

			if ( !verifyLibraries( dl91Libs, "pdf9" ) ) {
				ensurePanel();

				try {
					// 1st confirm that jpd.zip exists
					String pattern = ViewerRuntime.replaceText(
						"jpd.zip",
						ViewerRuntime.extensionOf( "jpd.zip" ),
						"v1" );

					String jpdFile =
						ViewerRuntime.findInRepository( "jpd.zip", pattern, logPrefix );

					if ( jpdFile != null )
						jpdFile = StartFile.canonicalPath( jpdFile );

					// A zero-length copy found in the repository is treated as absent and removed
					// along with the extracted pdf files.
					try {
						if ( jpdFile != null
							&& StartFile.fileLength( jpdFile ) <= 0L ) {
							cleanupPdfFiles();

							try {
								ViewerRuntime.deleteFile( jpdFile );
							} catch ( Exception e ) {}

							jpdFile = null;
						}
					} catch ( Exception e ) { e.printStackTrace(); }

					// Download flow: fetch the .v1 form into the repository, restore it as
					// jpd.zip, check it is non-empty, extract into pdf9 recording files in file2,
					// then delete the zip and the encrypted copy left in pdf9.
					if ( jpdFile == null ) {
						// fetch jpd.zip
						String repositoryPath =
							StartFile.canonicalPath(
								ViewerRuntime.repositoryDir( logPrefix ) );

						String jpdZipFile = ViewerRuntime.replaceText(
							"jpd.zip",
							ViewerRuntime.extensionOf( "jpd.zip" ),
							"v1" );

						String pathName = repositoryPath + "/" + jpdZipFile;

						String fqfn = ViewerRuntime.repositoryDir( logPrefix )
							+ "/"
							+ jpdZipFile;

						URL url = new URL( codeBase, jpdZipFile );

						logMessage( "Auto-Update, downloading " + url + "..." );

						ViewerRuntime.downloadFile(
							logPrefix,
							url,
							fqfn,
							ViewerRuntime.progressPanel,
							true,
							codeBase,
							this,
							ViewerRuntime.getMessage( logPrefix, 969, codeBase, this ),
							this );

						downloadedAny = true;

						StartFile sf = new StartFile( fqfn );

						logMessage( "Auto-Update, downloading " + url + " ("
							+ ViewerRuntime.formatSize( logPrefix,
								sf.length(),
								codeBase,
								this )
							+ " bytes)..." );

						// now decrypt it
						jpdFile = ViewerRuntime.findInRepository(
							pattern,
							pattern,
							logPrefix );

						if ( jpdFile != null ) {
							String actualZip = repositoryPath + "/" + "jpd.zip";

							// write out real jpd.zip file
							ViewerRuntime.restoreArchive(
								jpdFile,
								actualZip,
								jpdZipFile );

							jpdFile = actualZip;
						}

						if ( jpdFile != null ) {
							// has download failed?
							if ( StartFile.fileLength( jpdFile ) > 0L ) {
								jpdFile = StartFile.canonicalPath( jpdFile );
							} else {
								try {
									cleanupPdfFiles();
									ViewerRuntime.deleteFile( jpdFile );
								} catch ( Exception e ) {}
								pattern = codeBase + pattern;
								logMessage(
									"Auto-Update, file not found! ("
										+ pattern + ")..." );
								jpdFile = null;
							}
						}

						if ( jpdFile != null ) {
							long jpdSize = StartFile.fileLength( jpdFile );

							if ( jpdSize > 0L ) {
								jpdFile = StartFile.canonicalPath( jpdFile );
								logMessage( "Auto-Update, #3 downloaded ("
									+ ViewerRuntime.formatSize( logPrefix,
										jpdSize,
										codeBase,
										this )
									+ ")..." );
							} else {
								try {
									cleanupPdfFiles();
									ViewerRuntime.deleteFile( jpdFile );
								} catch ( Exception e ) {}
								pattern = codeBase + pattern;
								logMessage(
									"Auto-Update, file not found! ("
										+ pattern + ")..." );
								jpdFile = null;
							}
						}

						if ( jpdFile != null ) {
							String pdfPath = repositoryPath( "pdf9" );

							boolean extraStatus =
								ZipArchive.install(
									logPrefix,
									jpdFile,
									pdfPath,
									file2,
									ViewerRuntime.progressPanel,
									ViewerRuntime.getMessage( logPrefix, 702, codeBase, this ) + " "
										+ ViewerRuntime.getMessage( logPrefix, 969, codeBase, this ) + "...",
									true );

							downloadedAny |= extraStatus;

							if ( !extraStatus ) {
								try {
									cleanupPdfFiles();
									ViewerRuntime.deleteFile( jpdFile );
								} catch ( Exception e ) {}
								logMessage( "Auto-Update, unable to expand jpd.zip!" );
							}

							// delete the decrypted jpd.zip
							try {
								if ( jpdFile != null )
									ViewerRuntime.deleteFile( jpdFile );
							} catch ( Exception e ) {}

							// delete the extracted encrypted archive
							try {
								if ( pattern != null )
									ViewerRuntime.deleteFile(
										ViewerRuntime.replaceText(
											StartFile.canonicalPath(
												pdfPath
												+ "/"
												+ pattern ),
											"\\",
											"/" ) );
							} catch ( Exception e ) {}
						}
					}
				} catch ( Exception e2 ) {}
			}
		}

		return downloadedAny;
	}

	private boolean downloadStellentComponent(
		String installPath, Vector imageFiles, boolean purged, RandomAccessFile file2 ) {
		boolean downloadedAny = false;

		// Windows only: the jiuv library first, then both archives when any system library is
		// absent from the uv folder.
		if ( isFeatureEnabled( "stellent" ) && PlatformUtil.isWindows() ) {
			downloadedAny |=
				downloadNativeLibrary(
					installPath, imageFiles, purged, file2,
					"jiuv.v1", "jiuv.dll", jiuvLibs,
					ViewerRuntime.getMessage( logPrefix, 1194, codeBase, this ) );

			// The single | evaluates both archive downloads even when the first one succeeds.
			if ( !verifyLibraries( systemLibNames(), "uv" ) )
				downloadedAny = downloadedAny
					| downloadStellentZip(
						installPath, "stelfi.zip", coreLibs, true, false, file2, 1290 )
					| downloadStellentZip(
						installPath, "stel.zip", sccLibs, false, true, file2, 1194 );
		}
		return downloadedAny;
	}

	private boolean downloadGalranix5(
		String installPath, Vector imageFiles, boolean purged, RandomAccessFile file2 ) {
		boolean downloadedAny = false;

		downloadedAny |=
			downloadPlainComponent( installPath, "galranix5.jar", "galranix5.v1",
				imageFiles, purged, file2,
				ViewerRuntime.getMessage( logPrefix, 1721, codeBase, this ), false );

		return downloadedAny;
	}

	private boolean downloadSyderix(
		String installPath, Vector imageFiles, boolean purged, RandomAccessFile file2 ) {
		boolean downloadedAny = false;

		downloadedAny |=
			downloadPlainComponent( installPath, "syderix.jar", "syderix.v1",
				imageFiles, purged, file2,
				ViewerRuntime.getMessage( logPrefix, 724, codeBase, this ), false );

		return downloadedAny;
	}

	private boolean downloadStellentZip(
		String installPath,
		String prefix,
		String[] libs,
		boolean purgeDelta,
		boolean purgeFirst,
		RandomAccessFile file2,
		int description ) {
		// description is a message id for the progress label; purgeDelta and purgeFirst choose
		// whether cleanStelfiZip or cleanUvZip runs after a bad copy. The flow matches
		// downloadPdfComponent but extracts into the uv folder.
		boolean success = false;

		ensurePanel();

		try {
			// 1st confirm that the archive exists
			String pattern = ViewerRuntime.replaceText(
				prefix,
				ViewerRuntime.extensionOf( prefix ),
				"v1" );

			String targetFile = ViewerRuntime.findInRepository( prefix, pattern, logPrefix );

			if ( targetFile != null )
				targetFile = StartFile.canonicalPath( targetFile );

			try {
				if ( targetFile != null && StartFile.fileLength( targetFile ) <= 0L ) {
					cleanupRepo( purgeDelta, purgeFirst );

					try {
						ViewerRuntime.deleteFile( targetFile );
					} catch ( Exception e ) {}

					targetFile = null;
				}
			} catch ( Exception e ) { e.printStackTrace(); }

			if ( targetFile == null ) {
				String repositoryPath =
					StartFile.canonicalPath(
						ViewerRuntime.repositoryDir( logPrefix ) );

				String directory = ViewerRuntime.replaceText(
					prefix,
					ViewerRuntime.extensionOf( prefix ),
					"v1" );

				String pathName = repositoryPath + "/" + directory;

				String fqfn = ViewerRuntime.repositoryDir( logPrefix )
					+ "/"
					+ directory;

				URL url = new URL( codeBase, directory );

				logMessage( "Auto-Update, downloading " + url + "..." );

				ViewerRuntime.downloadFile(
					logPrefix,
					url,
					fqfn,
					ViewerRuntime.progressPanel,
					true,
					codeBase,
					this,
					ViewerRuntime.getMessage( logPrefix, description, codeBase, this ),
					this );

				// success becomes true once the download call returns, even if the extraction
				// below fails.
				success = true;

				StartFile downloaded = new StartFile( fqfn );

				logMessage( "Auto-Update, downloading " + url + " ("
					+ ViewerRuntime.formatSize( logPrefix,
						downloaded.length(),
						codeBase,
						this )
					+ " bytes)..." );

				// now decrypt it
				targetFile = ViewerRuntime.findInRepository(
					pattern,
					pattern,
					logPrefix );

				if ( targetFile != null ) {
					String alteredName = repositoryPath + "/" + prefix;

					// write out the real archive
					ViewerRuntime.restoreArchive(
						targetFile,
						alteredName,
						directory );

					targetFile = alteredName;
				}

				if ( targetFile != null ) {
					// has download failed?
					if ( StartFile.fileLength( targetFile ) > 0L ) {
						targetFile = StartFile.canonicalPath( targetFile );
					} else {
						try {
							cleanupRepo( purgeDelta, purgeFirst );
							ViewerRuntime.deleteFile( targetFile );
						} catch ( Exception e ) {}
						pattern = codeBase + pattern;
						logMessage(
							"Auto-Update, file not found! ("
								+ pattern + ")..." );
						targetFile = null;
					}
				}

				if ( targetFile != null ) {
					long targetSize = StartFile.fileLength( targetFile );

					if ( targetSize > 0L ) {
						targetFile = StartFile.canonicalPath( targetFile );
						logMessage( "Auto-Update, #3 downloaded ("
							+ ViewerRuntime.formatSize( logPrefix,
								targetSize,
								codeBase,
								this )
							+ ")..." );
					} else {
						try {
							cleanupRepo( purgeDelta, purgeFirst );
							ViewerRuntime.deleteFile( targetFile );
						} catch ( Exception e ) {}
						pattern = codeBase + pattern;
						logMessage(
							"Auto-Update, file not found! ("
								+ pattern + ")..." );
						targetFile = null;
					}
				}

				if ( targetFile != null ) {
					String uvPath = repositoryPath( "uv" );

					boolean extraStatus =
						ZipArchive.install(
							logPrefix,
							targetFile,
							uvPath,
							file2,
							ViewerRuntime.progressPanel,
							ViewerRuntime.getMessage( logPrefix, 702, codeBase, this ) + " "
								+ ViewerRuntime.getMessage( logPrefix, description, codeBase, this ) + "...",
							true );

					success |= extraStatus;

					if ( !extraStatus ) {
						try {
							cleanupRepo( purgeDelta, purgeFirst );
							ViewerRuntime.deleteFile( targetFile );
						} catch ( Exception e ) {}
						logMessage( "Auto-Update, unable to expand "
							+ prefix + "!" );
					}

					// delete the decrypted archive
					try {
						if ( targetFile != null )
							ViewerRuntime.deleteFile( targetFile );
					} catch ( Exception e ) {}

					// delete the extracted encrypted archive
					try {
						if ( pattern != null )
							ViewerRuntime.deleteFile(
								ViewerRuntime.replaceText(
									StartFile.canonicalPath(
										uvPath
											+ "/"
											+ pattern ),
									"\\",
									"/" ) );
					} catch ( Exception e ) {}
				}
			}
		} catch ( Exception e2 ) {}
		return success;
	}

	private final boolean downloadExportComponent(
		String installPath, Vector imageFiles, boolean purged, RandomAccessFile file2 ) {

		// Windows only; other platforms report nothing downloaded.
		if ( PlatformUtil.isWindows() )
			return
				downloadNativeLibrary(
					installPath,
					imageFiles,
					purged,
					file2,
					"jiex1.v1",
					"jiex1.dll",
					jiex1Libs,
					ViewerRuntime.getMessage( logPrefix, 256, codeBase, this ) );

		return false;
	}

	private final boolean downloadPrintAccel(
		String installPath, Vector imageFiles, boolean purged, RandomAccessFile file2 ) {
		// No platform check here; downloadNativeLibrary itself returns false off Windows.
		return
			downloadNativeLibrary(
				installPath,
				imageFiles,
				purged,
				file2,
				"jip86.v1",
				"jip86.dll",
				jip86Libs,
				ViewerRuntime.getMessage( logPrefix, 972, codeBase, this ) );
	}

	private final boolean downloadProComponent(
		String installPath, Vector imageFiles, boolean purged, RandomAccessFile file2 ) {
		String fileNetBase = "vlpro";

		// The showResellersLogo feature switches the set from vlpro.v1 to vlr1.v1.
		if ( isFeatureEnabled( "showResellersLogo" ) )
			fileNetBase = "vlr1";

		try {
			return
				downloadComponentSet(
					installPath,
					imageFiles,
					purged,
					file2,
					fileNetBase + ".v1",
					ViewerRuntime.getMessage( logPrefix, 256, codeBase, this ) );
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}

	private final boolean downloadResComponents(
		String installPath, Vector imageFiles, boolean purged, RandomAccessFile file2 ) {

		boolean downloadedAny = false;

		try {
			// loadCount is post-incremented, so the labels count 1 to 8 of loadTotal; res3.v1 gets
			// number 3 of 8.
			int loadCount = 1;
			int loadTotal = 8;
			downloadedAny |=
				downloadComponentSet(
					installPath,
					imageFiles,
					purged,
					file2,
					"res1.v1",
					( ViewerRuntime.getMessage( logPrefix, 256, codeBase, this )
						+ " (" + ( loadCount++ ) + " "
						+ ViewerRuntime.getMessage( logPrefix, 266, codeBase, this ) + " " + loadTotal + ")" ) );

			downloadedAny |=
				downloadComponentSet(
					installPath,
					imageFiles,
					purged,
					file2,
					"res2.v1",
					( ViewerRuntime.getMessage( logPrefix, 256, codeBase, this )
						+ " (" + ( loadCount++ ) + " "
						+ ViewerRuntime.getMessage( logPrefix, 266, codeBase, this ) + " " + loadTotal + ")" ) );

			downloadedAny |=
				downloadComponentSet(
					installPath,
					imageFiles,
					purged,
					file2,
					"res3.v1",
					( ViewerRuntime.getMessage( logPrefix, 256, codeBase, this )
						+ " (" + ( loadCount++ ) + " "
						+ ViewerRuntime.getMessage( logPrefix, 266, codeBase, this ) + " " + loadTotal + ")" ) );

			downloadedAny |=
				downloadComponentSet(
					installPath,
					imageFiles,
					purged,
					file2,
					"res4.v1",
					( ViewerRuntime.getMessage( logPrefix, 256, codeBase, this )
						+ " (" + ( loadCount++ ) + " "
						+ ViewerRuntime.getMessage( logPrefix, 266, codeBase, this ) + " " + loadTotal + ")" ) );

			downloadedAny |=
				downloadComponentSet(
					installPath,
					imageFiles,
					purged,
					file2,
					"res1s1.v1",
					( ViewerRuntime.getMessage( logPrefix, 256, codeBase, this )
						+ " (" + ( loadCount++ ) + " "
						+ ViewerRuntime.getMessage( logPrefix, 266, codeBase, this ) + " " + loadTotal + ")" ) );

			downloadedAny |=
				downloadComponentSet(
					installPath,
					imageFiles,
					purged,
					file2,
					"res2s1.v1",
					( ViewerRuntime.getMessage( logPrefix, 256, codeBase, this )
						+ " (" + ( loadCount++ ) + " "
						+ ViewerRuntime.getMessage( logPrefix, 266, codeBase, this ) + " " + loadTotal + ")" ) );

			downloadedAny |=
				downloadComponentSet(
					installPath,
					imageFiles,
					purged,
					file2,
					"res3s1.v1",
					( ViewerRuntime.getMessage( logPrefix, 256, codeBase, this )
						+ " (" + ( loadCount++ ) + " "
						+ ViewerRuntime.getMessage( logPrefix, 266, codeBase, this ) + " " + loadTotal + ")" ) );

			downloadedAny |=
				downloadComponentSet(
					installPath,
					imageFiles,
					purged,
					file2,
					"res4s1.v1",
					( ViewerRuntime.getMessage( logPrefix, 256, codeBase, this )
						+ " (" + ( loadCount++ ) + " "
						+ ViewerRuntime.getMessage( logPrefix, 266, codeBase, this ) + " " + loadTotal + ")" ) );
		} catch ( Exception e ) { e.printStackTrace(); }

		return downloadedAny;
	}

	private final boolean downloadComponentSet(
		String installPath,
		Vector imageFiles,
		boolean purged,
		RandomAccessFile file2,
		String prefix,
		String msg_xcom
		) {

		boolean downloadedAny = false;

		try {
			String vjarFile = ViewerRuntime.repositoryDir( logPrefix );
			String xcomFile = ViewerRuntime.replaceText(
				prefix,
				ViewerRuntime.extensionOf( prefix ),
				"v1" );

			URL jar1 =
				new URL( codeBase, xcomFile );

			String tempFile = vjarFile + "/" + xcomFile;

			// A set already in the repository is skipped; a fresh one is downloaded there and its
			// path added to imageFiles for vlocal.v1.
			if ( !( ViewerRuntime.fileExists( tempFile ) ) ) {
				logMessage( "Auto-Update, downloading "
					+ jar1
					+ " ("
					+ msg_xcom
					+ ")..." );

				ViewerRuntime.downloadFile(
					logPrefix,
					jar1,
					tempFile,
					ViewerRuntime.progressPanel,
					true,
					codeBase,
					this,
					msg_xcom,
					this );

				downloadedAny = true;
				imageFiles.addElement( tempFile );

				logMessage( "Auto-Update, #4 downloaded "
					+ jar1
					+ " ("
					+ ViewerRuntime.formatSize( logPrefix,
						StartFile.fileLength( tempFile ),
						codeBase,
						this )
					+ " bytes)..." );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return downloadedAny;
	}

	private final boolean downloadFontFiles(
		String installPath, Vector imageFiles, boolean purged, RandomAccessFile file2 ) {

		boolean downloadedAny = false;

		try {
			// Font names and entries are parsed once per instance; each listed font's .v1 form is
			// fetched unless present, labelled i+1 of the total.
			loadFontList( imageFiles );

			String vjarFile = ViewerRuntime.repositoryDir( logPrefix );

			for ( int i = 0; i < fontEntries.length; i++ ) {
				String xcomFile = ViewerRuntime.replaceText(
					fontNames[i],
					ViewerRuntime.extensionOf( fontNames[i] ),
					"v1" );

				URL jar1 = new URL( codeBase, xcomFile );

				String tempFile = vjarFile + "/" + xcomFile;

				if ( !( ViewerRuntime.fileExists( tempFile ) ) ) {
					String msg = ViewerRuntime.getMessage( logPrefix, 756, codeBase, this )
						+ " ("
						+ ( i + 1 )
						+ " "
						+ ViewerRuntime.getMessage( logPrefix, 266, codeBase, this )
						+ " "
						+ ( fontEntries.length )
						+ ")";

					logMessage( "Auto-Update, downloading "
						+ jar1
						+ " ("
						+ msg
						+ ")..." );

					ViewerRuntime.downloadFile(
						logPrefix,
						jar1,
						tempFile,
						ViewerRuntime.progressPanel,
						true,
						codeBase,
						this,
						msg,
						this );

					downloadedAny = true;
					imageFiles.addElement( tempFile );

					logMessage( "Auto-Update, #5 downloaded "
						+ jar1
						+ " ("
						+ ViewerRuntime.formatSize( logPrefix,
							StartFile.fileLength( tempFile ),
							codeBase,
							this )
						+ " bytes)..." );
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return downloadedAny;
	}

	private final void loadFontList( Vector imageFiles ) throws Exception {
		try {
			if ( this.fontNames == null ) {
				this.fontNames = downloadFontNames(
					ViewerRuntime.getMessage( logPrefix, 973, codeBase, this ),
					imageFiles );

				this.fontEntries = new ResourceEntry[this.fontNames.length];

				for ( int i = 0; i < this.fontNames.length; i++ ) {

					// entry format is name:loadOrder:location[:priority[:cacheable[:optional[:required]]]]
					StringTokenizer st = new StringTokenizer( this.fontNames[i], ":" );

					// Fields are name:loadOrder:location followed by optional priority, cacheable,
					// optional and required; f1.ttf:2:rep:5 yields name f1.ttf, load order 2, path
					// rep, priority 5 and defaults for the rest.
					int elemCnt = st.countTokens();

					String token = st.nextToken();

					String loadOrder = st.nextToken();

					String location = st.nextToken();

					// fontNames[i] is overwritten with the bare name, which downloadFontFiles then
					// uses.
					this.fontNames[i] = token;
					this.fontEntries[i] = new ResourceEntry();
					this.fontEntries[i].loadOrder = StartupUtil.toInt( loadOrder, 1 );
					this.fontEntries[i].path = location;
					// Priority defaults to 84 when the entry has only three fields.
					this.fontEntries[i].priority = 84;

					if ( elemCnt > 3 )
						this.fontEntries[i].priority = StartupUtil.toInt( st.nextToken(), 1 );

					if ( elemCnt > 4 )
						this.fontEntries[i].cacheable = ViewerRuntime.parseBoolean( st.nextToken(), false );

					if ( elemCnt > 5 )
						this.fontEntries[i].optional = ViewerRuntime.parseBoolean( st.nextToken(), false );

					if ( elemCnt > 6 )
						this.fontEntries[i].required = ViewerRuntime.parseBoolean( st.nextToken(), true );
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	private final String[] downloadFontNames( String zipLabel, Vector imageFiles ) throws Exception {

		String xcomFile = ViewerRuntime.replaceText(
			fontList,
			ViewerRuntime.extensionOf( fontList ),
			"v1" );

		String fontListlv1 = ViewerRuntime.repositoryDir( logPrefix ) + "/" + xcomFile;
		String fontListtxt = ViewerRuntime.repositoryDir( logPrefix )
			+ "/"
			+ ViewerRuntime.replaceText(
				fontList,
				ViewerRuntime.extensionOf( fontList ),
				"txt" );

		String[] fontNames = null;

		byte[] buffer;

		// Without a decoded ftlist.txt in the repository, its .v1 form is fetched, decrypted into
		// ftlist.txt and an index file is created; all three paths go into imageFiles.
		if ( !( ViewerRuntime.fileExists( fontListtxt ) ) ) {
			URL jar1 = new URL( codeBase, xcomFile );

			logMessage( "Auto-Update, downloading "
				+ jar1
				+ " ("
				+ zipLabel
				+ ")..." );

			ViewerRuntime.downloadFile(
				logPrefix,
				jar1,
				fontListlv1,
				ViewerRuntime.progressPanel,
				true,
				codeBase,
				this,
				zipLabel,
				this );

			imageFiles.addElement( fontListlv1 );

			RandomAccessFile file = new RandomAccessFile( fontListlv1, "r" );

			byte[] compressedBytes = new byte[(int) file.length()];
			file.read( compressedBytes );
			file.close();

			logMessage( "Auto-Update, #6 downloaded "
				+ jar1
				+ " ("
				+ ViewerRuntime.formatSize( logPrefix,
					(long) compressedBytes.length,
					codeBase,
					this )
				+ " bytes)..." );

			if ( compressedBytes == null ) {
				ViewerRuntime.deleteFile( fontListlv1 );
				logMessage( "Auto-Update, font list download failed." );
				return null;
			}

			logMessage( "Auto-Update, exporting..." );

			buffer = CryptUtil.decrypt(
				compressedBytes,
				xcomFile,
				null,
				logPrefix );

			RandomAccessFile textFile = new RandomAccessFile( fontListtxt, "rw" );
			textFile.write( buffer );
			textFile.close();

			imageFiles.addElement( fontListtxt );

			logMessage( "Auto-Update, exported "
				+ jar1
				+ " ("
				+ ViewerRuntime.formatSize( logPrefix,
					(long) buffer.length,
					codeBase,
					this )
				+ " bytes)..." );

			// create the font index file
			String indexFile = indexFileName( fontListtxt );
			RandomAccessFile index = new RandomAccessFile( indexFile, "rw" );

			// The index file holds three ints, 0, 0 and 1, written as 12 big-endian bytes.
			index.writeInt( 0 );
			index.writeInt( 0 );
			index.writeInt( 1 );
			index.close();

			imageFiles.addElement( indexFile );
		} else { // already exists
			RandomAccessFile file = new RandomAccessFile(
				fontListtxt,
				"r" );
			buffer = new byte[(int) file.length()];
			file.read( buffer );
			file.close();
		}

		if ( buffer != null ) {
			// Text is split on CR or LF; StringTokenizer skips empty tokens, so CR LF endings
			// still give one name per line.
			StringTokenizer token = new StringTokenizer( new String( buffer ), "\r\n" );
			int tokenCount = token.countTokens();

			if ( tokenCount < 1 )
				logMessage( "No fonts!" );
			else {
				fontNames = new String[tokenCount];

				int index = 0;

				while ( tokenCount > 0 ) {
					fontNames[index++] = token.nextToken();
					tokenCount--;
				}
			}
		}

		return fontNames;
	}

	private static final String indexFileName( String fileName ) {
		if ( fileName != null ) {
			// Replaces the last extension with .idx, e.g. rep/ftlist.txt gives rep/ftlist.idx.
			int pos = fileName.lastIndexOf( "." );
			return fileName.substring( 0, pos ) + ".idx";
		}

		return fileName;
	}

	private final boolean downloadNativeLibrary(
		String installPath,
		Vector imageFiles,
		boolean purged,
		RandomAccessFile file2,
		String archiveName,
		String libraryName,
		String[] libs,
		String fileLabel ) {

		boolean success = false;

		if ( PlatformUtil.isWindows() ) {
			boolean decrypted = true;

			// Nothing happens when all libs are present; otherwise an existing non-empty library
			// file is kept and only an absent one is downloaded.
			if ( !downloadPdfOk( libs ) ) {
				ensurePanel();

				try {
					// 1st confirm that the library exists
					String libraryFile =
						ViewerRuntime.findInRepository( libraryName, archiveName, logPrefix );

					if ( libraryFile != null )
						libraryFile = StartFile.canonicalPath( libraryFile );

					try {
						if ( libraryFile != null && StartFile.fileLength( libraryFile ) <= 0L ) {
							try {
								ViewerRuntime.deleteFile( libraryFile );
							} catch ( Exception e ) {}

							libraryFile = null;
						}
					} catch ( Exception e ) { e.printStackTrace(); }

					if ( libraryFile == null ) {
						String repositoryPath =
							StartFile.canonicalPath(
								ViewerRuntime.repositoryDir( logPrefix ) );

						String zipFile = archiveName;

						String pathName = repositoryPath + "/" + zipFile;

						String fqfn = ViewerRuntime.repositoryDir( logPrefix )
							+ "/"
							+ zipFile;

						String downloadedFile = fqfn;

						URL url = new URL( codeBase, zipFile );

						logMessage( "Auto-Update, downloading "
							+ url
							+ " ("
							+ fileLabel
							+ ")..." );

						ViewerRuntime.downloadFile(
							logPrefix,
							url,
							fqfn,
							ViewerRuntime.progressPanel,
							true,
							codeBase,
							this,
							fileLabel,
							this );

						success = true;

						StartFile o = new StartFile( fqfn );

						logMessage( "Auto-Update, #7 downloaded "
							+ url
							+ " ("
							+ ViewerRuntime.formatSize( logPrefix,
								o.length(),
								codeBase,
								this )
							+ " bytes)..." );

						libraryFile = ViewerRuntime.findInRepository(
							archiveName,
							archiveName,
							logPrefix );

						if ( libraryFile != null ) {
							String actualLibrary = repositoryPath + "/" + libraryName;

							RandomAccessFile file = new RandomAccessFile( libraryFile, "r" );
							byte[] compressedBytes = new byte[(int) file.length()];
							file.read( compressedBytes );
							file.close();

							logMessage( "Auto-Update, exporting..." );
							// The library name is passed to decrypt; a null result deletes both
							// the archive and the target instead of writing it.
							byte[] buffer = CryptUtil.decrypt(
								compressedBytes,
								libraryName,
								null,
								logPrefix );

							if ( buffer == null )
								decrypted = false;

							logMessage( "Auto-Update, exported "
								+ url
								+ " ("
								+ ViewerRuntime.formatSize( logPrefix,
									(long) ( buffer == null ? 0 : buffer.length ),
									codeBase,
									this )
								+ " bytes)..." );

							if ( decrypted ) {
								RandomAccessFile target = new RandomAccessFile( actualLibrary, "rw" );
								target.write( buffer );
								target.close();
								imageFiles.addElement( actualLibrary );
								libraryFile = actualLibrary;
							}
							else {
								ViewerRuntime.deleteFile( libraryFile );
								ViewerRuntime.deleteFile( actualLibrary );
							}
						}

						if ( libraryFile != null ) {
							// has download failed?
							if ( StartFile.fileLength( libraryFile ) > 0L ) {
								libraryFile = StartFile.canonicalPath( libraryFile );
							} else {
								ViewerRuntime.deleteFile( libraryFile );
								archiveName = codeBase + archiveName;
								logMessage(
									"Auto-Update, file not found! ("
										+ archiveName + ")..." );
								libraryFile = null;
							}
						}

						if ( libraryFile != null ) {
							long librarySize = StartFile.fileLength( libraryFile );

							if ( librarySize > 0L ) {
								StartFile.canonicalPath( libraryFile );
								logMessage( "Auto-Update, #8 downloaded ("
									+ ViewerRuntime.formatSize( logPrefix,
										librarySize,
										codeBase,
										this )
									+ ")..." );
							} else {
								ViewerRuntime.deleteFile( libraryFile );
								String missingFile = codeBase + archiveName;
								logMessage(
									"Auto-Update, file not found! ("
										+ missingFile + ")..." );
							}
						}

						// The downloaded archive is deleted at the end of the fetch path.
						ViewerRuntime.deleteFile( downloadedFile );
					}
				} catch ( Exception e2 ) {}
			}
		}

		return success;
	}

	private final void cleanupPdfFiles() {
		try {
			// verifyLibraries is called for its side effect: when any pdf9 library is absent it
			// deletes them all; jpd.zip and its .v1 form are then removed from the repository
			// root.
			verifyLibraries( dl91Libs, "pdf9" );

			String pdfPath =
					StartFile.canonicalPath(
						ViewerRuntime.repositoryDir( logPrefix ) );

			String pathName = pdfPath + "/" + "jpd.zip";
			String pathName2 = pdfPath + "/" + ViewerRuntime.replaceText(
				"jpd.zip",
				ViewerRuntime.extensionOf( "jpd.zip" ),
				"v1" );
			try {
				ViewerRuntime.deleteFile( pathName );
			} catch ( Exception e ) {}
			try {
				ViewerRuntime.deleteFile( pathName2 );
			} catch ( Exception e ) {}
		} catch ( Exception e2 ) {}
	}

	private String[] systemLibNames() {
		// The result is cached in the static allLibs, so all instances share it.
		if ( allLibs == null ) {
			// allLibs = coreLibs + sccLibs + dewpLibs
			String[] libs = new String[coreLibs.length + sccLibs.length + dewpLibs.length];
			System.arraycopy( coreLibs, 0, libs, 0, coreLibs.length );
			System.arraycopy( sccLibs, 0, libs, coreLibs.length, sccLibs.length );
			System.arraycopy( dewpLibs, 0, libs, coreLibs.length + sccLibs.length, dewpLibs.length );
			allLibs = libs;
		}
		return allLibs;
	}

	private String[] listVsDlls() throws Exception {
		// Names starting with vs and ending in .dll, case-insensitively, from the uv folder.
		return ( new StartFile( repositoryPath( "uv" ) ) ).listFiltered(
			new FilenameFilter() {
				public boolean accept( File dir, String name ) {
					if ( name != null && name.length() > 0
						&& name.toLowerCase().startsWith( "vs" )
						&& name.toLowerCase().endsWith( ".dll" ) )
						return true;
					else
						return false;
				}
			} );
	}

	private void cleanUvZip() {
		try {
			// remove any applicable vsxxxx.dlls as well
			String[] vsList = listVsDlls();
			// The stel.zip libraries plus any vs*.dll files are checked and, if one is absent, all
			// deleted; then stel.zip and its .v1 form are removed.
			int vsCount = vsList == null ? 0 : vsList.length;

			int offset = 0;
			// libs = sccLibs + dewpLibs + vs dlls
			String[] libs
					= new String[sccLibs.length + dewpLibs.length + vsCount];
			System.arraycopy( sccLibs, 0, libs, offset, sccLibs.length );
			offset += sccLibs.length;
			System.arraycopy( dewpLibs, 0, libs, offset, dewpLibs.length );
			offset += dewpLibs.length;
			if ( vsCount > 0 ) {
				System.arraycopy( vsList, 0, libs, offset, vsList.length );
				offset += vsList.length;
			}

			verifyLibraries( libs, "uv" );

			String repositoryPath =
					StartFile.canonicalPath( repositoryRoot() );

			String pathName = repositoryPath + "/" + "stel.zip";
			String pathName2 = repositoryPath + "/" + ViewerRuntime.replaceText(
				"stel.zip", ViewerRuntime.extensionOf( "stel.zip" ), "v1" );
			try {
				ViewerRuntime.deleteFile( pathName );
			} catch ( Exception e ) {}
			try {
				ViewerRuntime.deleteFile( pathName2 );
			} catch ( Exception e ) {}
		} catch ( Exception e2 ) {}
	}

	private void cleanStelfiZip() {
		try {
			// Same treatment for stelfi.zip and coreLibs.
			verifyLibraries( coreLibs, "uv" );
			String repositoryPath =
					StartFile.canonicalPath( repositoryRoot() );
			String pathName = repositoryPath + "/" + "stelfi.zip";
			String pathName2 = repositoryPath + "/" + ViewerRuntime.replaceText(
				"stelfi.zip", ViewerRuntime.extensionOf( "stelfi.zip" ), "v1" );
			try {
				ViewerRuntime.deleteFile( pathName );
			} catch ( Exception e ) {}
			try {
				ViewerRuntime.deleteFile( pathName2 );
			} catch ( Exception e ) {}
		} catch ( Exception e2 ) {}
	}

	private final void cleanupRepo( boolean purgeDelta, boolean purgeFirst ) {

		// purgeFirst cleans the stel.zip set, purgeDelta the stelfi.zip set; both may run.
		if ( purgeFirst ) {
			cleanUvZip();
		}

		if ( purgeDelta ) {
			cleanStelfiZip();
		}
	}

	private final boolean downloadPlainComponent(
		String installPath,
		String msg_jpd,
		String msg_xcom,
		Vector imageFiles, boolean purged, RandomAccessFile file2,
		String fileLabel, boolean plainIt
		) {

		boolean downloadedAny = false;

		try {
			// The .v1 name serves only as a marker file in the install path: while it exists the
			// component counts as installed and nothing is fetched.
			String markerFile = installPath + "/" + msg_xcom;

			if ( !( new StartFile( markerFile ).exists() ) ) {
				URL url = new URL( codeBase, msg_jpd );

				String targetFile = installPath + "/" + msg_jpd;

				logMessage( "Auto-Update, downloading " + url + "..." );

				// download to file
				ViewerRuntime.downloadFile(
					logPrefix,
					url,
					targetFile,
					ViewerRuntime.progressPanel,
					false,
					codeBase,
					this,
					fileLabel,
					this );

				downloadedAny = true;

				StartFile o = new StartFile( targetFile );

				logMessage( "Auto-Update, downloading " + url + " ("
					+ ViewerRuntime.formatSize( logPrefix,
						o.length(),
						codeBase,
						this )
					+ " bytes)..." );

				// purged true extracts the jar into the install path and deletes it; false keeps
				// the jar and lists it in imageFiles.
				if ( purged ) {
					ZipArchive zip = new ZipArchive( logPrefix );

					logMessage( "Auto-Update, exporting classes..." );
					ZipArchive.install( logPrefix,
									targetFile,
									installPath,
									file2,
									ViewerRuntime.progressPanel,
									ViewerRuntime.getMessage( logPrefix, 702, codeBase, this ) + " " + fileLabel + "...",
									true );

					logMessage( "Auto-Update, exported." );
					zip.close();
					ViewerRuntime.deleteFile( targetFile );
				} else
					imageFiles.addElement( targetFile );

				// The marker gets a timestamp and is listed too, so removeInstall deletes it with
				// the rest.
				FileOutputStream out = new FileOutputStream( markerFile );
				out.write( ( "" + ViewerRuntime.timestamp( true ) ).getBytes() );
				out.close();

				imageFiles.addElement( markerFile );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return downloadedAny;
	}

	private final String stripDll( String fileName ) {
		String dll = "dll";

		// Appends .dll unless the name already ends in dll in any case: sccch gives sccch.dll,
		// dewp.dll stays.
		if ( !fileName.toLowerCase().endsWith( dll ) )
			return fileName + "." + dll;
		else
			return fileName;
	}

	private final boolean downloadPdfOk( String[] libs ) {
		// With unzip null, verifyLibraries deletes from the repository root when any library is
		// absent.
		return verifyLibraries( libs, null );
	}

	/**
	 * Checks that all libraries are present; if any is missing they
	 * are all deleted
	 */
	private final boolean verifyLibraries( String[] libs, String unzip ) {
		boolean ok = true;

		try {
			// Stops at the first library findLibrary cannot locate.
			for ( int i = 0; i < libs.length; i++ ) {
				String pathName = stripDll( libs[i] );

				if ( ViewerRuntime.findLibrary( stripDll( libs[i] ), pathName, logPrefix, unzip ) == null ) {
					ok = false;
					break;
				}
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
			ok = false;
		}

		// Every listed library in the subfolder named by unzip is then deleted, deletion errors
		// being ignored.
		if ( !ok )
			try {
				for ( int i = 0; i < libs.length; i++ ) {
					String pathName = repositoryPath( unzip ) + "/" + stripDll( libs[i] );

					try {
						ViewerRuntime.deleteFile( pathName );
					} catch ( Exception e ) {}
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
				ok = false;
			}

		return ok;
	}

	private final String repositoryRoot() {
		return repositoryPath( null );
	}

	private final String repositoryPath( String extra ) {
		// Repository directory, or a subfolder of it when extra is non-empty, e.g. pdf9 gives
		// <repository>/pdf9.
		return StartupUtil.isEmpty( extra )
			?
			ViewerRuntime.repositoryDir( logPrefix )
			:
			ViewerRuntime.repositoryDir( logPrefix ) + "/" + extra;
	}

	private final void setLanguage( String language ) {
		ViewerRuntime.language = language;

		// Marks the language as explicit, which stops getLanguageTranslation from replacing it
		// with the default locale's language.
		languageSet = true;
		// language/message file has changed so force message load next time
		releaseRepository( 0, true, false );
	}

	private final void releaseRepository( int option, boolean forceClose, boolean cleanup ) {

		try {
			// Closes the shared repository unless keepRepositoryOpen is set and forceClose is
			// false; cleanup runs first when asked, and messageData is cleared so messages are
			// read again.
			if ( ViewerRuntime.repository != null && ( !ViewerRuntime.keepRepositoryOpen || forceClose ) ) {

				if ( cleanup )
					ViewerRuntime.repository.cleanup();

				ViewerRuntime.messageData = null;
				ViewerRuntime.repository.close();
				ViewerRuntime.repository = null;
			}
		} catch ( Exception e ) {}
	}

	private final String extractQuoted( String str ) {
		String ext = null;

		if ( str != null ) {
			// Text between the first two double quotes, so the token "en" padded with spaces gives
			// en; fewer than two quotes gives null.
			int index = str.indexOf( "\"" );

			if ( index >= 0 ) {
				str = str.substring( index + 1 );
				index = str.indexOf( "\"" );

				if ( index >= 0 ) {
					ext = str.substring( 0, index );
				}
			}
		}

		return ext;
	}

	/**
	 * Parses the locals list: seven quoted columns per line
	 */
	private void parseLicenseTable( byte[] localsList ) {
		try {
			Vector vb = new Vector();
			Vector locales = new Vector();
			Vector vc = new Vector();
			Vector vd = new Vector();
			Vector ve = new Vector();
			Vector vf = new Vector();
			Vector vg = new Vector();

			// Line feeds become commas so the rows join into one comma-separated stream, and other
			// control bytes such as CR and tab become spaces. Java bytes are signed, so bytes 0x80
			// and above also test below 0x20 and become spaces. The array is changed in place.
			for ( int i = 0; i < localsList.length; i++ ) {
				if ( localsList[i] == 0x0a )
					localsList[i] = 0x2c; // change to comma
				else if ( localsList[i] < 0x20 )
					localsList[i] = 0x20;
			}

			StringTokenizer token =
				new StringTokenizer( new String( localsList ), "," );

			int limit = token.countTokens();
			String k, k1, k2, k3, k4, k5, k6;
			k = k1 = k2 = k3 = k4 = k5 = k6 = null;

			// Seven tokens per row: 21 tokens give three rows. A row with any column lacking a
			// quoted value stops parsing, keeping the rows read before it.
			for ( int i = 0; i < limit; i += 7 ) {
				try {
					k = extractQuoted( token.nextToken() );
					k1 = extractQuoted( token.nextToken() );
					k2 = extractQuoted( token.nextToken() );
					k3 = extractQuoted( token.nextToken() );
					k4 = extractQuoted( token.nextToken() );
					k5 = extractQuoted( token.nextToken() );
					k6 = extractQuoted( token.nextToken() );
				} catch ( Exception ex ) { }

				if ( k == null
					|| k1 == null
					|| k2 == null
					|| k3 == null
					|| k4 == null
					|| k5 == null
					|| k6 == null ) {
					System.out.println( "Incorrect file format: line " + ( i / 7 + 1 ) );
					System.out.println( k + ", " + k1 + ", " + k2 + ", " + k3 + ", " + k4 + ", " + k5 + ", " + k6 );
					break;
				}

				vb.addElement( k );
				locales.addElement( k1 );
				vc.addElement( k2 );
				vd.addElement( k3 );
				ve.addElement( k4 );
				vf.addElement( k5 );
				vg.addElement( k6 );
			}

			messageCount = vb.size();

			if ( messageCount > 0 ) {
				messageKeys = new String[messageCount];
				messageLocales = new String[messageCount];
				messageFiles = new String[messageCount];
				messageLabels = new String[messageCount];
				messageVersions = new String[messageCount];
				messageSizes = new String[messageCount];
				messageExtras = new String[messageCount];

				for ( int i = 0; i < messageCount; i++ ) {
					messageKeys[i] = (String) vb.elementAt( i );
					messageLocales[i] = (String) locales.elementAt( i );

					if ( messageLocales[i] != null )
						messageLocales[i] = messageLocales[i].toLowerCase();

					messageLabels[i] = (String) vc.elementAt( i );
					messageFiles[i] = (String) vd.elementAt( i );
					messageVersions[i] = (String) ve.elementAt( i );
					messageSizes[i] = (String) vf.elementAt( i );
					messageExtras[i] = (String) vg.elementAt( i );
				}
			}

			return;
		} catch ( Exception e ) { e.printStackTrace(); }
	}

	/**
	 * Load in the locals file containing the message file names
	 * per language.
	 */
	private String cacheKeyCheck( URL codeBase ) {
		try {
			// localsData is static, so the table is read once per VM: from the repository when
			// serverCheck reports no error and a copy exists there, otherwise downloaded from the
			// codebase and stored in the repository.
			if ( localsData == null ) {
				String installPath = ViewerRuntime.serverCheck( logPrefix, codeBase, this );

				String fqfn = null;

				if ( StartupUtil.isEmpty( installPath ) )
					fqfn = ViewerRuntime.findInRepository( "locals.txt", "locals.txt", logPrefix );

				if ( StartupUtil.isEmpty( fqfn ) ) {
					localsData = ViewerRuntime.downloadFile(
						logPrefix,
						new URL( codeBase, "locals.txt" ),
						(String) null,
						null,
						false,
						codeBase,
						this,
						null,
						this );
					writeLocalsStore();
				} else {
					if ( jiLogManager.isTrace( 0x25 ) )
						jiLogManager.logText( logPrefix, "Rep: File found in repository so loading: " + fqfn );
					StartFile sf = new StartFile( fqfn );
					FileInputStream inputStream = new FileInputStream( fqfn );
					byte[] bytes;

					try {
						bytes = new byte[(int) sf.length()];
						inputStream.read( bytes );
					} finally {
						if ( inputStream != null )
							try {
								inputStream.close();
							} catch ( Exception e2 ) {}
					}
					localsData = bytes;
				}
			} else {
				if ( jiLogManager.isTrace( 0x25 ) )
					jiLogManager.logText( logPrefix, "Rep: LocalsList has already been loaded" );

				// Later calls only rewrite the repository copy when it is absent.
				if ( ViewerRuntime.findInRepository( "locals.txt", "locals.txt", logPrefix ) == null )
					writeLocalsStore(); // force to write if missing
			}

			// Parsed on every call to fill the message arrays for mapLanguage; the method returns
			// null on success or the exception text.
			if ( localsData == null )
				localsMissing = true;
			else
				parseLicenseTable( localsData );

			return null;
		} catch ( Exception e ) { e.printStackTrace(); return e.toString(); }
	}

	private void writeLocalsStore()
		throws FileNotFoundException, IOException {
		// Written under the runtime's store file name for locals.txt; nothing is written when the
		// repository directory is empty.
		String repo = ViewerRuntime.repositoryDir( logPrefix );

		if ( jiLogManager.isTrace( 0x25 ) )
			jiLogManager.logText( logPrefix, "Rep: Repository directory for store file: " + repo );

		if ( !StartupUtil.isEmpty( repo ) ) {
			String storeFile = repo + "/" + ViewerRuntime.storeFileName( "locals.txt" );

			if ( jiLogManager.isTrace( 0x25 ) )
				jiLogManager.logText( logPrefix, "Rep: Repository file: " + storeFile );

			FileOutputStream outputStream =
				new FileOutputStream( storeFile );

			try {
				outputStream.write( localsData );
			} finally {
				if ( outputStream != null )
					try {
						outputStream.close();
					} catch ( Exception e2 ) {}
			}
		}
	}

	/**
	 * Returns the file name of a path without directory and extension
	 */
	private final String baseName( final String path, final String key ) {
		// File name without directory or extension: msg/en.v1 gives en; only forward slashes
		// separate directories.
		int pos = path.lastIndexOf( "/" );
		String name;
		if ( pos >= 0 ) {
			String fileName = path.substring( pos + 1 );
			name = fileName.substring( 0, fileName.indexOf( "." ) );
		} else {
			String fileName = path;
			name = fileName.substring( 0, fileName.indexOf( "." ) );
		}
		return name;
	}

	private final String mapLanguage( String lang ) {
		try {
			// Some locale replacements
			String targetLocale =
				ViewerRuntime.replaceText(
					ViewerRuntime.replaceText(
						ViewerRuntime.replaceText(
							lang.toLowerCase(),
							"win_",
							"" ),
						"mac_",
						"" ),
					"uni_",
					"" );

			// After win_, mac_ and uni_ are removed (win_de_ch becomes de_ch), Chinese locales are
			// folded: zh_hk and zh_mo map to zh_tw, any other zh value such as zh_sg to zh_cn.
			if ( targetLocale != null )
				if ( targetLocale.equals( "zh_tw" ) ) targetLocale = "zh_tw";
				else if ( targetLocale.equals( "zh_hk" ) ) targetLocale = "zh_tw";
				else if ( targetLocale.equals( "zh_mo" ) ) targetLocale = "zh_tw";
				else if ( targetLocale.startsWith( "zh" ) ) targetLocale = "zh_cn";

			// The first row with that exact locale wins. Its version column sets the encoding;
			// with native encoding the sizes column replaces it, otherwise off Windows the extras
			// column does. The result is the base name of the row's file column; no match or any
			// error gives null.
			for ( int i = 0; i < messageCount; i++ )
				if ( messageLocales[i].equals( targetLocale ) ) {
					String messageName =
						baseName(
							messageFiles[i], ViewerRuntime.messageKey( logPrefix ) );

					ViewerRuntime.setEncoding( messageVersions[i] );

					if ( ViewerRuntime.useNativeEncoding( logPrefix ) ) {
						ViewerRuntime.setEncoding( messageSizes[i] );
						return messageName;
					}

					if ( !ViewerRuntime.useNativeEncoding( logPrefix )
						&& !PlatformUtil.isWindows() ) {
						ViewerRuntime.setEncoding( messageExtras[i] );
					}

					return messageName;
				}

			return null;
		} catch ( Exception e ) { return null; }
	}

	public final String getLanguageTranslation( URL codeBase ) {
		// Without an explicit language, the first two letters of the default locale are used, so
		// de_CH gives de.
		if ( !languageSet ) {
			Locale currentLocale = Locale.getDefault();

			try {
				if ( currentLocale != null )
					ViewerRuntime.language = currentLocale.toString().toLowerCase().substring( 0, 2 );
			} catch ( Exception e ) {}
		}

		boolean localsFound = true;

		languageCode = ViewerRuntime.language;

		try {
			countryCode = Locale.getDefault().getCountry().toLowerCase();
		} catch ( Exception e ) { countryCode = "us"; }

		// With the locals table loaded, language plus country such as de_ch is tried before the
		// language alone, de; the combined form only when no language was set explicitly.
		if ( cacheKeyCheck( codeBase ) == null ) {
			String lang = null;

			// check the locale and language of the operating system.
			if ( !languageSet ) {
				lang =
					mapLanguage( ViewerRuntime.language
						+ "_" + countryCode );
			}

			if ( lang == null )
				ViewerRuntime.language = mapLanguage( ViewerRuntime.language );
			else
				ViewerRuntime.language = lang;

			if ( ViewerRuntime.language == null )
				localsFound = false;
		} else
			localsFound = false;

		// if the language is not supported use english
		if ( !localsFound ) {
			// Unknown languages or a failed locals load fall back to English with the Cp1252
			// encoding.
			ViewerRuntime.language = "en";
			ViewerRuntime.setEncoding( "Cp1252" );
		}

		// return name of language in use
		return ViewerRuntime.language;
	}

	private final void cleanupPanel() {
		// keep the panel while a resource is reported missing
		if ( containerPanel != null && !resourceMissing ) {
			try {
				if ( !quickstartWindow )
					ViewerRuntime.showProgress( "", false );
				if ( !quickstartWindow )
					ViewerRuntime.progressPanel.setProgress( 0 );

				// must remove from containerPanel first!
				containerPanel.remove( ViewerRuntime.progressPanel );
				remove( containerPanel );
			} catch ( Exception e ) {}

			// Both references are cleared so the next ensurePanel builds a fresh panel.
			containerPanel = null;
			ViewerRuntime.progressPanel = null;
		}
	}

	private final void repaintPanel() {
		try {
			if ( ViewerRuntime.progressPanel != null )
				ViewerRuntime.progressPanel.refresh();
		} catch ( Exception e ) {}
	}

	private final ProgressPanel createPanel() {
		// Builds the panel only once per containerPanel; the progress panel is registered with the
		// runtime and the container added at the centre of this applet.
		if ( containerPanel == null ) {
			// Create a container panel to fill the applet space
			containerPanel = new Panel();
			containerPanel.setBackground( this.getBackground() );
			containerPanel.setLayout( null );

			// Create the progress panel
			ViewerRuntime.progressPanel = new ProgressPanel();

			if ( this.getBackground() == null ) {
				Color color = Color.LIGHT_GRAY;
			}

			ViewerRuntime.progressPanel.setBackground( Color.white );

			ViewerRuntime.registerApplet( this );
			ViewerRuntime.progressPanel.setVisible( true );

			// Add it to the container panel
			containerPanel.add( ViewerRuntime.progressPanel, BorderLayout.CENTER );

			// Add the container
			add( containerPanel, BorderLayout.CENTER );
			containerPanel.setVisible( true );

			// Validate the panel to make sure it shows correctly
			validate();

			// Toolkit.sync flushes pending drawing; skipped for quickstart windows.
			if ( !quickstartWindow )
				Toolkit.getDefaultToolkit().sync();
		}

		return ViewerRuntime.progressPanel;
	}

	private final boolean loadLicense( String prefix ) {
		try {
			// already loaded if in memory
			if ( licenseChecker != null && licenseData != null )
				return true;

			// A new checker is made on every call that gets past the cache check, and
			// ViewerRuntime.licenseFile records the name for the error texts.
			licenseChecker = new LicenseChecker();

			String licenseFile = ViewerRuntime.licenseFileName( prefix );
			ViewerRuntime.licenseFile = licenseFile;

			if ( licenseData == null ) {
				String licenseError = null;

				try {
					// A FileNotFoundException's message becomes the error text; other exceptions
					// reach the outer catch.
					licenseData = ViewerRuntime.downloadBytes(
						logPrefix,
						new URL( codeBase, licenseFile ),
						null,
						null,
						false,
						codeBase,
						this,
						null,
						this );
				} catch ( FileNotFoundException ex ) {
					licenseError = ex.getMessage();
				}

				if ( licenseData == null ) {
					licenseMissing = true;
					String errorMessage;

					if ( licenseError != null )
						errorMessage = licenseError;
					else {
						try {
							errorMessage =
								ViewerRuntime.getMessage( logPrefix, 260, codeBase, this );
						} catch ( Exception e ) { errorMessage = "File Not Found"; }
					}

					String text;

					// The help text is built from messages 942, 943 and 945, each with an English
					// fallback; the URL is added only when the error did not come from an
					// exception.
					if ( errorMessage != null ) {
						text = " \n" + errorMessage;

						if ( licenseError == null )
							text = text + ": " + new URL( codeBase, licenseFile );

						String tempString = ViewerRuntime.getMessage( logPrefix, 942, codeBase, this );

						if ( tempString == null )
							tempString = "Please make sure this file can be accessed by typing it into your browsers address bar then pressing enter.";

						text = text + "\n \n" + tempString;

						tempString = ViewerRuntime.getMessage( logPrefix, 943, codeBase, this );

						if ( tempString == null )
							tempString = "If the file exists then the browser will prompt you to download it.";

						text = text + "\n \n" + tempString;

						tempString = ViewerRuntime.getMessage( logPrefix, 945, codeBase, this );

						if ( tempString == null )
							tempString = "If the file does not exist then the browser will provide you with an error message that may help further.";

						text = text + "\n \n" + tempString + "\n";
					}
					else
						text = "License load failed";

					logMessage( text );
					messageError = text;
					return false;
				}

				// the license is encrypted, so decrypt it
				licenseData = CryptUtil.decryptLicense(
					licenseData,
					null,
					logPrefix );
			}

			if ( licenseData == null ) {
				logMessage( "(3) Can't load " + new URL( codeBase, licenseFile ) );
				return false;
			}

			// The checker's load returns null on success; any other result fails the license.
			if ( licenseChecker.load( logPrefix, licenseData, ViewerRuntime.licenseContext ) == null )
				return true;

			logMessage( "(4) Can't load " + new URL( codeBase, licenseFile ) );
			return false;
		} catch ( Exception e ) {
			e.printStackTrace();
			licenseMissing = true;
			logMessage( "License load failed" );
			return false;
		}
	}

	private final void readFilenetParams() {
		String params = null;
		String fileNetSystem = null;
		String fileNetEdition = null;
		String resCompany = null;
		String resProduct = null;
		String resWebSite = null;
		String resEmail = null;
		String filenetInstallName = null;

		try {
			params = getParameter( "filenet" );
		} catch ( Exception e ) {}

		if ( params != null )
			filenetEnabled = StartupUtil.isTrue( params );

		try {
			fileNetSystem = getParameter( "filenetSystem" );
		} catch ( Exception e ) {}

		try {
			fileNetEdition = getParameter( "filenetEdition" );
		} catch ( Exception e ) {}

		// With filenet true, branding and install name come from ProductInfo, keyed by
		// filenetSystem and filenetEdition (0 when absent); otherwise from resCompany, resProduct,
		// resWebSite and resEmail.
		if ( filenetEnabled ) {
			resCompany = ProductInfo.getCompanyName();
			resProduct = ProductInfo.getProductName(
				StartupUtil.toInt( fileNetSystem, 0 ),
				StartupUtil.toInt( fileNetEdition, 0 ) );
			filenetInstallName = ProductInfo.getInstallName(
				StartupUtil.toInt( fileNetSystem, 0 ),
				StartupUtil.toInt( fileNetEdition, 0 ) );
			resWebSite = ProductInfo.getProductUrl();
			resEmail = ProductInfo.getSupportEmail();
		} else {
			try {
				resCompany = getParameter( "resCompany" );
			} catch ( Exception e ) {}

			try {
				resProduct = getParameter( "resProduct" );
			} catch ( Exception e ) {}

			try {
				resWebSite = getParameter( "resWebSite" );
			} catch ( Exception e ) {}

			try {
				resEmail = getParameter( "resEmail" );
			} catch ( Exception e ) {}
		}

		// Only non-null values overwrite the runtime branding.
		if ( resCompany != null )
			ViewerRuntime.setCompany( resCompany );

		if ( resProduct != null )
			ViewerRuntime.setProduct( resProduct );

		if ( resWebSite != null )
			ViewerRuntime.setWebSite( resWebSite );

		if ( resEmail != null )
			ViewerRuntime.setEmail( resEmail );

		if ( filenetInstallName != null )
			installName = filenetInstallName;
	}

	private final boolean removeAndCheck(
		URL codeBase,
		ProgressPanel panel,
		boolean live,
		boolean cleanRepository )
	{
		// The result reflects only the new-path removal; under ACM with the custom loader on Java
		// 1.2 or later the old path is removed as well.
		boolean ok = removeNewVersion( codeBase, panel, live, cleanRepository );

		if ( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled()
			&& ViewerRuntime.isJava12() )
			removeOldVersion( codeBase, panel, true, cleanRepository );

		return ok;
	}

	private final boolean removeOldVersion(
		URL codeBase,
		ProgressPanel panel,
		boolean live,
		boolean cleanRepository )
	{
		boolean doRemove = false;

		// Only under ACM with the custom loader; otherwise nothing is removed and false is
		// returned.
		if ( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled() ) {
			String installPath = ViewerRuntime.oldInstallPath( codeBase, isApplet, logPrefix );

			if ( jiLogManager.isTrace( 0x22 ) )
				logMessage( "Removing (old) previous version from " + installPath );

			doRemove = removeInstall( codeBase, installPath, panel, live );

			// A live removal also clears backup folders, optionally the repository, and the cached
			// jar.
			if ( live ) {
				cleanupRepoBackups( false );

				if ( cleanRepository )
					ViewerRuntime.cleanRepository( ViewerRuntime.repositoryDir( logPrefix ), logPrefix );

				try {
					String path = installPath + "/" + jarFileName();
					new StartFile( path ).deleteIfUnprotected();
				} catch ( Exception e2 ) {}
			}
		}

		return doRemove;
	}

	private final boolean removeNewVersion(
		URL codeBase,
		ProgressPanel panel,
		boolean live,
		boolean cleanRepository )
	{
		String installPath = ViewerRuntime.installPath( logPrefix, codeBase, isApplet );

		if ( jiLogManager.isTrace( 0x22 ) )
			logMessage( "Removing (new) previous version from " + installPath );

		boolean doRemove = removeInstall( codeBase, installPath, panel, live );

		// Same live cleanup as removeOldVersion, applied to the new install path.
		if ( live ) {
			cleanupRepoBackups( true );

			if ( cleanRepository )
				ViewerRuntime.cleanRepository( ViewerRuntime.repositoryDir( logPrefix ), logPrefix );

			try {
				String path = installPath + "/" + jarFileName();
				new StartFile( path ).deleteIfUnprotected();
			} catch ( Exception e2 ) {}
		}

		return doRemove;
	}

	/**
	 * Deletes the files listed in the installation's file list
	 */
	private final boolean removeInstall(
		URL codeBase,
		String installPath,
		ProgressPanel p,
		boolean live )
	{
		int tries = 0;
		boolean doRemove = true;

		ViewerRuntime.beginRemove();

		try {
			// A missing install directory counts as removed at once; an unwritable one fails at
			// once.
			if ( !new StartFile( installPath ).exists() )
				return true;

			if ( !canWriteTo( codeBase ) ) {
				logMessage( "Unable to remove files from install path: " + installPath );
				logMessage( "Blocking remove attempt until files can be removed from this path." );
				return false;
			}

			String fqfn = localTmpPath( installPath );

			if ( !new StartFile( fqfn ).exists() )
				fqfn = localV1Path( installPath );

			// skip the time stamp and the 1K header before the file list
			RandomAccessFile file = new RandomAccessFile( fqfn, "r" );
			file.readLong();
			file.read( new byte[1024] );
			String line = file.readLine();
			try {
				logMessage( "Removing installation from: " + installPath + "..." );

				int progress = 50;
				Hashtable items = new Hashtable();

				// Paths have double slashes collapsed and go into a Hashtable, so a duplicate path
				// is deleted only once.
				for ( ; line != null; line = file.readLine() ) {
					String path = ViewerRuntime.replaceText( line, "//", "/" );
					items.put( path, path );
				}

				int failCount = 0;

				Enumeration enum2 = items.keys();
				int nextItem = 0;
				int total = items.size();

				if ( total > 0 ) {
					if ( acmRemove )
						ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 704, codeBase, this ) + "...", true );
					else
						ViewerRuntime.showProgress( ViewerRuntime.getMessage( logPrefix, 702, codeBase, this ) + "...", true );
				}

				// Repeated passes over the remaining paths: a deleted or already absent file is
				// dropped; a pass in which every remaining file fails ends the loop with false.
				for ( ; enum2.hasMoreElements(); enum2 = items.keys() ) {
					// Progress is the deleted count over the total, so 10 of 40 shows 25.
					if ( p != null )
						p.setProgress( 100 * nextItem / total );

					int itemCount = items.size();
					int failures = 0;

					while ( enum2.hasMoreElements() ) {
						String s = (String) enum2.nextElement();
						String filePath = (String) items.get( s );

						try {
							String path = ViewerRuntime.replaceText( filePath, "//", "/" );
							StartFile f2 = new StartFile( path );

							if ( f2.exists() ) {
								if ( f2.deleteIfUnprotected() ) {
									items.remove( s );
									nextItem++;
									continue;
								}
								failures++;
								tries++;
								continue;
							}
							items.remove( s );
							nextItem++;
						} catch ( Exception e ) {}
					}

					if ( failures == itemCount ) {
						doRemove = false;
						break; // no progress, so skip any more checks
					}
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}

			if ( p != null ) {
				ViewerRuntime.showProgress( "", true );
				if ( !quickstartWindow )
					p.setProgress( 0 );
			}

			showStatusIfApplet( "" );
			file.close();
			// The list file itself is deleted last.
			ViewerRuntime.deleteFile( fqfn );
		} catch ( Exception e ) {}

		try {
			ViewerRuntime.deleteFile( ViewerRuntime.installPath( logPrefix, codeBase, isApplet ) + "/" + jarFileName() );
			ViewerRuntime.flushCache( logPrefix );
		} catch ( Exception ex ) { ex.printStackTrace(); }

		// Live removals delete the whole local install afterwards; otherwise backup folders are
		// tidied only if some deletion failed.
		if ( live )
			deleteLocalInstall();
		else if ( tries > 0 )
			cleanupRepoBackups( ViewerRuntime.isAcm() && ViewerRuntime.isCustomLoaderEnabled() );

		return doRemove;
	}

	private final String jarFileNameFor( final boolean cached ) {
		// Names: ji.v1 or jisjis.v1 for the cached form, ji.jar or jis.jar otherwise, the second
		// of each for debug builds.
		if ( cached ) {
			if ( ViewerRuntime.isDebugBuild( logPrefix ) )
				return "jisjis.v1";
			return "ji.v1";
		}

		if ( ViewerRuntime.isDebugBuild( logPrefix ) )
			return "jis.jar";
		return "ji.jar";
	}

	private final String jarFileName() {
		return jarFileNameFor( true );
	}

	private final static String fileSeparator() {
		String separator;
		// Falls back to / when the property cannot be read.
		try {
			separator = System.getProperty( "file.separator" );
		} catch ( Exception e ) { separator = "/"; }

		return separator;
	}

	/**
	 * Removes the acm folders and folders holding version files below
	 * the installation path
	 */
	private final void cleanupRepoBackups( boolean newPath ) {
		try {
			String sRep;

			if ( newPath ) sRep = ViewerRuntime.installPath( logPrefix, codeBase, isApplet );
			else sRep = ViewerRuntime.oldInstallPath( codeBase, isApplet, logPrefix );

			Vector folders = new Vector();
			Vector folders2 = new Vector();

			folders.addElement( sRep );

			String separator = fileSeparator();

			try {
				// Breadth-first walk from the install path: a subfolder is marked for deletion,
				// and searched further, when its path contains /acm or it holds an entry whose
				// name contains v1.v1.
				while ( folders.size() > 0 ) {
					String ph = (String) folders.elementAt( 0 );
					folders.removeElementAt( 0 );

					String[] start = ( new StartFile( ph ) ).listEntries();

					if ( start != null )
						for ( int i = 0; i < start.length; i++ ) {
							String nl = ph + separator + start[i];

							StartFile f2 = new StartFile( nl );
							if ( f2.isDirectory() ) {
								nl = ViewerRuntime.replaceText( nl, "\\", "/" );

								if ( nl.toLowerCase().indexOf( "/acm" ) >= 0 ) {
									folders.addElement( nl );
									folders2.addElement( nl );
								}
								else {
									String[] start2 = f2.listEntries();
									if ( start2 != null )
										for ( int j = 0; j < start2.length; j++ ) {
											if ( start2[j].toLowerCase().indexOf( "v1.v1" ) >= 0 ) {
												folders.addElement( nl );
												folders2.addElement( nl );
												break;
											}
										}
								}
							}
						}
				}
			}
			catch ( Exception e2 ) { e2.printStackTrace(); }

			int expected = folders2.size();
			int failCount = 0;

			// A folder's entries are deleted, then the folder; a failure re-queues it and counts,
			// a success resets the count. Parents are queued before their children, so with A and
			// A/acm: A fails, A/acm goes, then A goes and the empty queue returns.
			do {
				if ( folders2.size() <= 0 )
					return;

				String fn = (String) folders2.elementAt( 0 );
				folders2.removeElementAt( 0 );

				boolean ok = true;
				StartFile start2 = null;

				try {
					start2 = new StartFile( fn );

					String[] n2 = start2.listEntries();

					if ( n2 != null )
						for ( int i = 0; i < n2.length; i++ ) {
							String nl = n2[i];
							StartFile f2 = new StartFile( fn + separator + nl );

							try {
								if ( start2.exists() && !f2.deleteIfUnprotected() )
									ok = false;
							} catch ( Exception ep ) {}
						}
				} catch ( Exception ep ) { ep.printStackTrace(); }

				if ( !ok ) {
					folders2.addElement( fn );
					failCount++;
				} else {
					try {
						if ( start2.exists() && !start2.deleteIfUnprotected() )
							ok = false;
					} catch ( Exception ep ) {}

					if ( !ok ) {
						folders2.addElement( fn );
						failCount++;
					}
					else failCount = 0;
				}
			} while ( failCount < expected );

			// Reached only when expected consecutive failures stopped the loop; an emptied queue
			// returns earlier.
			if ( expected > 0 )
				logMessage( "Failed to delete files after running backup tidy process"
					+ " - check security priveleges of " + sRep );
		} catch ( Exception e ) {}
	}

	public static final void showProps() {
		// Prints every system property in one println; perline sets how many share a line,
		// separated by a comma and spaces.
		try {
			String temp = "";

			Properties prop = System.getProperties();
			Enumeration enum2 = prop.propertyNames();

			String line = "";
			int perline = 1;
			int countdown = perline;

			while ( enum2.hasMoreElements() ) {
				String n = enum2.nextElement().toString();
				String entry = line + n + " = " + prop.getProperty( n );

				if ( --countdown == 0 ) {
					countdown = perline;
					line = entry + "\n";
					continue;
				}
				line = entry + ",   ";
			}

			System.out.println( line );

			temp = temp + line;
		} catch ( Exception e ) { e.printStackTrace(); }
	}

	/**
	 * Asks the loaded applet whether it is shutting down.
	 */
	public boolean isAppletShuttingDown() {
		// No viewer, or any failure, reports false.
		try {
			if ( appletCaller == null )
				return false;
			return ( (Boolean) appletCaller.call( "isAppletShuttingDown" ) ).booleanValue();
		} catch ( Throwable t ) {
			return false;
		}
	}

	/**
	 * this method can be invoked on applet to check if it has
	 * been initialized
	 */
	public boolean isReady() {
		// No viewer, or any failure, reports not ready.
		try {
			if ( appletCaller == null )
				return false;
			return ( (Boolean) appletCaller.call( "isReady" ) ).booleanValue();
		} catch ( Throwable t ) {
			return false;
		}
	}

	public void requestFocus() {
		// Focus requests go to the viewer only; before it exists they are ignored.
		if ( appletCaller != null )
			appletCaller.call( "requestFocus" );
	}

	/**
	 * Returns a reference to the Container in which the applet runs
	 */
	public Container getContentPane() {
		// Callers get this applet itself as the content pane.
		return this;
	}

	/**
	 * Logs a message
	 */
	private final void logMessage( final String s ) {
		jiLogManager.logText( logPrefix, s );
	}

	/**
	 * Logs an exception
	 */
	private final void logException( final Throwable t ) {
		jiLogManager.handleException( logPrefix, t );
	}

	private class InstallJarFetcher
		implements JarFetcher {

		/**
		 * Fixed at construction from the outer codeBase and isApplet.
		 */
		private String installPath;

		public InstallJarFetcher() {
			this.installPath = ViewerRuntime.installPath( logPrefix, codeBase, isApplet );
			if ( jiLogManager.isTrace( 0x22 ) )
				logLine( "Jar fetcher install path: " + this.installPath );
		}

		/**
		 * Lets the runtime download into this instance's install path through the outer fetchJar,
		 * after ViewerRuntime.beforeJarFetch.
		 */
		public File fetchJar( URL jurl, boolean force ) throws IOException {
			ViewerRuntime.beforeJarFetch();
			return jiViewONE.this.fetchJar( this.installPath, jurl, force );
		}

		/**
		 * Never downloads: returns an existing valid jar or null.
		 */
		public File fetchJarByUrl( URL jurl ) throws IOException {
			if ( jiLogManager.isTrace( 0x2f ) )
				logLine( "Getting jar via ViewONE from path: " + this.installPath );
			return jiViewONE.this.jarFileIn( this.installPath, jurl );
		}

		public final boolean isDebugJar() {
			return jiLogManager.isTrace( 0x2f );
		}

		public void logLine( String line ) {
			logMessage( line );
		}

		public String getInstallPath() {
			return this.installPath;
		}

		/**
		 * Fetchers are equal when their install paths match, consistent with hashCode.
		 */
		public boolean equals( Object o ) {
			if ( o instanceof JarFetcher && ( (JarFetcher) o ).getInstallPath().equals( this.getInstallPath() ) )
				return true;
			return false;
		}

		public int hashCode() {
			return this.getInstallPath().hashCode();
		}

		public void logError( String message, Throwable throwable ) {
			logMessage( message );
			logException( throwable );
		}
	}

	/**
	 * Simple class loader to load classes from an installation directory
	 */
	class DirectoryClassLoader extends ClassLoader {
		String rootPath = null;

		public DirectoryClassLoader( String rootPath ) {
			super();

			// A separator is appended when absent, so the class path can be appended directly.
			if ( !rootPath.endsWith( "/" ) && !rootPath.endsWith( "\\" ) )
				this.rootPath = rootPath + "/";
			else
				this.rootPath = rootPath;
		}

		/**
		 * The class bytes come from readClassBytes, which maps a.b.C to <root>a/b/C.class; read
		 * failures are printed and give null bytes.
		 */
		public Class findClass( String classname ) {
			byte[] classBytes = readClassBytes( classname );

			return defineClass( classname, classBytes, 0, classBytes.length );
		}

		// Reads the class bytes from a file with the same name
		// as the class.
		byte[] readClassBytes( String classname ) {
			byte[] classBytes = null;

			try {
				// construct the fully qualified class filename
				String fqfn = rootPath + ViewerRuntime.replaceText( classname, ".", "/" ) + ".class";

				RandomAccessFile f = new RandomAccessFile( fqfn, "r" );
				classBytes = new byte[(int) f.length()];
				f.read( classBytes );
				f.close();
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}

			return classBytes;
		}
	}

	/**
	 * Entry of the font list
	 */
	class ResourceEntry {
		public int loadOrder;
		public int priority;
		public String path;
		public boolean cacheable;
		public boolean optional;
		public boolean required;

		/**
		 * Defaults before loadFontList fills the fields: order and priority 0, no path, required
		 * true.
		 */
		ResourceEntry() {
			loadOrder = 0;
			priority = 0;
			path = null;
			cacheable = false;
			optional = false;
			required = true;
		}
	}
}
