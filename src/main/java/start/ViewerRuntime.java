package start;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import valritor.io.JarClassLoader;
import valritor.io.JarClassLoaderPool;
import valritor.io.JarFetcher;
import valritor.io.LoaderHandle;
import valritor.logging.jiLogManager;
import valritor.net.ConnectionHelper;
import valritor.net.ConnectionSettings;
import valritor.util.ArchiveUrls;
import valritor.util.ArchiveVersion;
import valritor.util.CryptUtil;
import valritor.util.ParamLookup;
import valritor.util.StartupUtil;
import valritor.util.VersionInfo;

/**
 * State and services the installer applets share in one VM: the paths of the local installation
 * and repository, downloads from the code base, the class loader the viewer is created with, the
 * message file and the progress panel.
 */
public class ViewerRuntime {

	public static ProgressPanel progressPanel = null;

	/** Language of the message file in use. */
	public static String language = "en";

	public static String loadError = null;
	public static boolean downloadFailed = false;
	public static boolean downloadError = false;
	public static String licenseFile = null;
	public static Object licenseContext = null;

	/** The message file of the current language, as it was downloaded (encrypted). */
	public static byte[] messageData = null;
	public static Repository repository = null;
	public static boolean keepRepositoryOpen = false;

	public static boolean removeEnabled = true;
	public static boolean quickstartNotice = false;
	public static long totalDownloaded = 0;
	public static boolean secureClassLoaderThread = false;
	public static boolean acmPreInstall = false;

	private static boolean java12 = true;
	private static int instances = 0;
	private static boolean shouldNotify = true;
	private static String licenseSuffix = null;
	private static String hostName = null;
	private static boolean offlineAllowed = false;
	private static boolean customPathActive = true;
	private static boolean promptEnabled = false;
	private static boolean cacheLockEnabled = false;
	private static boolean repLockEnabled = false;
	private static boolean acmLockEnabled = false;
	private static String overridePath = null;
	private static String company = null;
	private static String product = null;
	private static String webSite = null;
	private static String email = null;
	private static String encoding = null;
	private static Applet registeredApplet = null;

	private static boolean customLoaderEnabled = false;
	private static JarClassLoaderPool loaderPool = null;
	private static CachingClassLoader cachingLoader = null;
	private static boolean messageLoadTried = false;

	/**
	 * The open message file of the installation.
	 */
	public static class Repository {
		private String path;

		Repository( String path ) {
			this.path = path;
		}

		/** Removes the message file from the installation. */
		public void cleanup() {
			deleteFile( path );
		}

		public void close() {
		}
	}

	// ------------------------------------------------------------------ Java version

	public static void checkJava12() {
		String v = System.getProperty( "java.version" );
		java12 = !( v != null && ( v.startsWith( "1.0" ) || v.startsWith( "1.1" ) ) );
	}

	public static boolean isJava12() {
		return java12;
	}

	/** True for the Java plug-in that runs applets in their own process (Java 6 update 10 on). */
	public static boolean isNewPlugin() {
		String v = System.getProperty( "java.version" );
		return !( v != null && ( v.startsWith( "1.4" ) || v.startsWith( "1.5" ) ) );
	}

	public static boolean isPrepareEnabled() {
		return false;
	}

	/** An old VM needs the classes folder on its class path before the viewer can start. */
	public static boolean isPrepareRequired( String logPrefix ) {
		return !java12;
	}

	// ------------------------------------------------------------------ instances and settings

	public static synchronized void incrementInstances( String logPrefix ) {
		instances++;
		if ( jiLogManager.isTrace( 4 ) )
			jiLogManager.logText( logPrefix, "Installer instances: " + instances );
	}

	/**
	 * The last instance to go releases the class loaders of the viewer.
	 */
	public static synchronized void disposeInstance( String logPrefix, boolean isApplet ) {
		if ( instances > 0 )
			instances--;
		if ( instances == 0 )
			flushCache( logPrefix );
	}

	/** True while the viewer is installed and started by the installer applet. */
	public static boolean isAcm() {
		return instances > 0;
	}

	public static void setShouldNotify( boolean value ) {
		shouldNotify = value;
	}

	public static void setLicenseSuffix( String suffix ) {
		licenseSuffix = suffix;
	}

	public static void setHostName( String name ) {
		hostName = name;
	}

	public static void setOfflineAllowed( boolean value ) {
		offlineAllowed = value;
	}

	/** False keeps the installation in the default folder even when a cachePath is given. */
	public static void setActive( boolean value ) {
		customPathActive = value;
	}

	public static void setPromptEnabled( boolean value ) {
		promptEnabled = value;
	}

	public static void setCacheLockEnabled( String logPrefix, boolean value ) {
		cacheLockEnabled = value;
	}

	public static void setRepLockEnabled( String logPrefix, boolean value ) {
		repLockEnabled = value;
	}

	public static void setAcmLockEnabled( String logPrefix, boolean value ) {
		acmLockEnabled = value;
	}

	public static void setOverridePath( String path ) {
		overridePath = path;
	}

	public static void setCompany( String value ) {
		company = value;
	}

	public static void setProduct( String value ) {
		product = value;
	}

	public static void setWebSite( String value ) {
		webSite = value;
	}

	public static void setEmail( String value ) {
		email = value;
	}

	/** Puts the product name given by parameter in place of the viewer's own name. */
	public static String applyBranding( String text ) {
		if ( text == null || StartupUtil.isEmpty( product ) )
			return text;
		return replaceText( text, "ViewONE", product );
	}

	public static void setEncoding( String value ) {
		encoding = value;
	}

	public static String getEncoding() {
		return encoding;
	}

	public static boolean useNativeEncoding( String logPrefix ) {
		return false;
	}

	public static boolean isTimingEnabled() {
		return jiLogManager.isTraceTime();
	}

	public static boolean isDebugBuild( String logPrefix ) {
		return false;
	}

	public static void registerApplet( Applet applet ) {
		registeredApplet = applet;
	}

	// ------------------------------------------------------------------ paths

	/**
	 * The folder everything of an instance is kept in: the cachePath it was given (unless the
	 * custom path is switched off), else a folder named after the install name in the user's
	 * home.
	 */
	private static String rootPath( String logPrefix ) {
		InstanceRegistry entry = InstanceRegistry.lookup( logPrefix );
		String installName = ( entry == null || StartupUtil.isEmpty( entry.getInstallName() ) ) ? "viewone" : entry.getInstallName();

		if ( entry != null && customPathActive && !StartupUtil.isEmpty( entry.getCachePath() ) )
			return replaceText( entry.getCachePath(), "\\", "/" ) + "/" + installName;

		return replaceText( System.getProperty( "user.home" ), "\\", "/" ) + "/." + installName;
	}

	/** The folder the viewer is installed into. */
	public static String installPath( String logPrefix, URL codeBase, boolean isApplet ) {
		if ( !StartupUtil.isEmpty( overridePath ) )
			return replaceText( overridePath, "\\", "/" );
		return rootPath( logPrefix ) + "/cache";
	}

	/** The folder of an installation made before the installer had its own class loader. */
	public static String oldInstallPath( URL codeBase, boolean isApplet, String logPrefix ) {
		return rootPath( logPrefix ) + "/classes";
	}

	/** The folder the separately downloaded resources (fonts, libraries, locals) are kept in. */
	public static String repositoryDir( String logPrefix ) {
		String dir = rootPath( logPrefix ) + "/rep";
		new File( dir ).mkdirs();
		return dir;
	}

	public static String storeFileName( String name ) {
		return name;
	}

	public static String findInRepository( String name, String pattern, String logPrefix ) {
		String dir = repositoryDir( logPrefix );
		if ( fileExists( dir + "/" + name ) )
			return dir + "/" + name;
		if ( pattern != null && fileExists( dir + "/" + pattern ) )
			return dir + "/" + pattern;
		return null;
	}

	public static String findLibrary( String name, String pathName, String logPrefix, String subdir ) {
		String dir = repositoryDir( logPrefix );
		if ( !StartupUtil.isEmpty( subdir ) )
			dir = dir + "/" + subdir;
		return fileExists( dir + "/" + name ) ? dir + "/" + name : null;
	}

	public static boolean isCacheAvailable() {
		return loaderPool != null || cachingLoader != null;
	}

	/** True when the class loader of the viewer has read all it loaded from the installation. */
	public static boolean isVerified() {
		return cachingLoader == null || !cachingLoader.hadFailure();
	}

	/** True when the caching class loader could not serve classes from the installation. */
	public static boolean isCacheCorrupt( JarFetcher fetcher ) {
		return cachingLoader != null && cachingLoader.hadFailure();
	}

	public static boolean keepArchive( String logPrefix ) {
		return isAcm() && loaderPool != null;
	}

	public static String getParentPath( String fileName ) {
		String parent = new File( fileName ).getParent();
		return parent == null ? "" : parent;
	}

	public static String extensionOf( String name ) {
		int dot = name.lastIndexOf( '.' );
		return dot < 0 ? "" : name.substring( dot + 1 );
	}

	public static String replaceText( String text, String find, String with ) {
		return StartupUtil.replaceAll( text, find, with );
	}

	public static boolean parseBoolean( String text, boolean defaultValue ) {
		return StartupUtil.toBoolean( text, defaultValue );
	}

	public static long timestamp( boolean now ) {
		return System.currentTimeMillis();
	}

	public static String formatSize( String logPrefix, long size, URL codeBase, ParamLookup params ) {
		return NumberFormat.getIntegerInstance( java.util.Locale.ENGLISH ).format( size );
	}

	// ------------------------------------------------------------------ files

	public static boolean fileExists( String path ) {
		return path != null && new File( path ).exists();
	}

	/** Deletes a file unless it is protected (StartFile.addProtected). */
	public static boolean deleteFile( String path ) {
		try {
			return new StartFile( path ).deleteIfUnprotected();
		} catch ( Exception e ) {
			return false;
		}
	}

	public static long directorySize( String path, String logPrefix ) {
		File f = new File( path );
		if ( !f.isDirectory() )
			return f.length();
		long size = 0;
		String[] names = f.list();
		if ( names != null )
			for ( int i = 0; i < names.length; i++ )
				size += directorySize( path + "/" + names[i], logPrefix );
		return size;
	}

	/** Empties the repository folder. */
	public static void cleanRepository( String dir, String logPrefix ) {
		File[] files = new File( dir ).listFiles();
		if ( files == null )
			return;
		for ( int i = 0; i < files.length; i++ ) {
			if ( files[i].isDirectory() )
				cleanRepository( files[i].getPath(), logPrefix );
			if ( !files[i].delete() && jiLogManager.isTrace( 22 ) )
				jiLogManager.logText( logPrefix, "Could not delete " + files[i] );
		}
	}

	/** Removes the write test and temporary files an update leaves in the installation. */
	public static void cleanAcmFolder( String logPrefix ) {
		File[] files = new File( installPath( logPrefix, null, true ) ).listFiles();
		if ( files == null )
			return;
		for ( int i = 0; i < files.length; i++ )
			if ( files[i].isFile() && files[i].getName().equals( "vtest.tmp" ) )
				files[i].delete();
	}

	/**
	 * Writes the plain archive of an encrypted repository file. With no decoder here nothing is
	 * written, so the caller finds no archive.
	 */
	public static void restoreArchive( String encryptedFile, String archiveFile, String name ) throws IOException {
		RandomAccessFile in = new RandomAccessFile( encryptedFile, "r" );
		byte[] data;
		try {
			data = new byte[(int) in.length()];
			in.readFully( data );
		} finally {
			in.close();
		}

		byte[] plain = CryptUtil.decrypt( data, name, null, null );
		if ( plain != null ) {
			FileOutputStream out = new FileOutputStream( archiveFile );
			try {
				out.write( plain );
			} finally {
				out.close();
			}
		}
	}

	// ------------------------------------------------------------------ downloads

	/**
	 * The settings the installer opens its connections with: no extra request headers, the
	 * VM's redirect handling, and no caches.
	 */
	static class InstallConnection implements ConnectionSettings {
		private String logPrefix;

		InstallConnection( String logPrefix ) {
			this.logPrefix = logPrefix;
		}

		public String getName() { return logPrefix; }
		public String getStringOption( int index ) { return null; }
		public boolean getBooleanOption( int index ) { return index == 3; }
		public int getIntOption( int index ) { return 0; }
		public String getLanguage() { return language; }
		public String getLoggedOutMessage() { return "Logged out"; }
		public boolean useLanguageHeaders() { return false; }
		public boolean isOutputRequest() { return false; }
		public void applyAuth( URLConnection connection, String tag ) { }
		public void setAcceptHeader( URLConnection connection ) { }
		public void setCookie( URLConnection connection, String tag ) { }
		public void setCookieHeader( URLConnection connection, String tag ) { }
		public void sendCookie( URLConnection connection, String tag ) { }
		public void applyConfig( URLConnection connection ) { }
		public void applyHeader( URLConnection connection, String tag ) { }
	}

	/** Called before the jar class loader downloads a jar. */
	public static void beforeJarFetch() {
		if ( progressPanel != null )
			progressPanel.setProgress( 0 );
	}

	/**
	 * Copies a file of the code base to a stream, showing the progress on the panel if given.
	 * A missing file throws FileNotFoundException.
	 *
	 * @return the number of bytes copied
	 */
	public static long downloadToStream( String logPrefix, URL url, OutputStream out, ProgressPanel panel, boolean showLabel,
			URL codeBase, ParamLookup params, String label, Component owner ) throws IOException {
		URLConnection connection;
		try {
			connection = ConnectionHelper.openConnectionWithRetry( url, false, new InstallConnection( logPrefix ) );
		} catch ( IOException e ) {
			throw e;
		} catch ( Exception e ) {
			throw new IOException( e.toString() );
		}

		String error = ConnectionHelper.getServerErrorMessage( connection, logPrefix );
		if ( error != null )
			throw new FileNotFoundException( error );

		int length = connection.getContentLength();

		if ( panel != null && label != null )
			panel.notifyStart( label, true );

		InputStream in = connection.getInputStream();
		long total = 0;
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ( ( n = in.read( buffer ) ) > 0 ) {
				out.write( buffer, 0, n );
				total += n;
				if ( panel != null && length > 0 )
					panel.setProgress( (int) ( 100 * total / length ) );
			}
		} finally {
			in.close();
		}
		totalDownloaded += total;
		return total;
	}

	/**
	 * The bytes of a file of the code base. A missing file throws FileNotFoundException.
	 */
	public static byte[] downloadBytes( String logPrefix, URL url, ProgressPanel panel, String label, boolean showLabel,
			URL codeBase, ParamLookup params, String target, Component owner ) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		downloadToStream( logPrefix, url, out, panel, showLabel, codeBase, params, label, owner );
		return out.toByteArray();
	}

	/**
	 * Downloads a file of the code base and, when a target path is given, saves it there.
	 * A missing file is logged and thrown as FileNotFoundException; a target that cannot be
	 * written sets downloadFailed.
	 *
	 * @return the bytes downloaded
	 */
	public static byte[] downloadFile( String logPrefix, URL url, String target, ProgressPanel panel, boolean showLabel,
			URL codeBase, ParamLookup params, String label, Component owner ) throws IOException {
		byte[] data;
		try {
			data = downloadBytes( logPrefix, url, panel, label, showLabel, codeBase, params, target, owner );
		} catch ( FileNotFoundException e ) {
			jiLogManager.logText( logPrefix, "Download failed, file not found: " + url );
			throw e;
		}

		if ( target != null ) {
			try {
				new File( target ).getAbsoluteFile().getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream( target );
				try {
					out.write( data );
				} finally {
					out.close();
				}
			} catch ( IOException e ) {
				downloadFailed = true;
				jiLogManager.logText( logPrefix, "Unable to save " + url + " to " + target + ": " + e.getMessage() );
				throw e;
			}
		}
		return data;
	}

	/**
	 * Reads the version file of the code base (once per VM).
	 *
	 * @return null when the server answered, else the error text
	 */
	public static String serverCheck( String logPrefix, URL codeBase, ParamLookup params ) {
		if ( ArchiveVersion.cachedVersionInfo != null )
			return null;

		String name = VersionInfo.getVersionString();
		try {
			ArchiveVersion.cachedVersionInfo = downloadBytes( logPrefix, new URL( codeBase, name ), null, null, false, codeBase, params, null, null );
			downloadError = false;
			return null;
		} catch ( Exception e ) {
			// An installation already in the cache may be started without the server when allowed
			if ( offlineAllowed && fileExists( installPath( logPrefix, codeBase, true ) + "/" + name ) ) {
				quickstartNotice = true;
				return null;
			}
			downloadError = true;
			return "Message File not found: " + name;
		}
	}

	// ------------------------------------------------------------------ messages

	public static String messageKey( String logPrefix ) {
		return logPrefix;
	}

	/**
	 * Downloads the message file of the current language ("<language>.v1") into the
	 * installation, unless it is already loaded.
	 */
	public static void loadMessageBytes( String logPrefix, URL codeBase, ParamLookup params, Component owner ) {
		if ( messageData != null || codeBase == null )
			return;

		messageLoadTried = true;
		String name = language + ".v1";
		String target = installPath( logPrefix, codeBase, true ) + "/msg/" + name;
		try {
			messageData = downloadFile( logPrefix, new URL( codeBase, name ), target, null, false, codeBase, params, null, owner );
			repository = new Repository( target );
			loadError = null;
		} catch ( Exception e ) {
			messageData = null;
		}
	}

	/**
	 * The message of that number. The message file is encrypted and is not read here, so a
	 * loaded message file answers "#" and the number; without one the answer is null.
	 */
	public static String getMessage( String logPrefix, int id, URL codeBase, ParamLookup params ) {
		if ( messageData == null && !messageLoadTried )
			loadMessageBytes( logPrefix, codeBase, params, null );
		return messageData == null ? null : "#" + id;
	}

	public static void deleteMessageFiles() {
		if ( repository != null ) {
			repository.cleanup();
			repository.close();
			repository = null;
		}
		messageData = null;
		messageLoadTried = false;
	}

	public static String licenseFileName( String logPrefix ) {
		return "license" + ( licenseSuffix == null ? "" : licenseSuffix ) + ".v1";
	}

	// ------------------------------------------------------------------ display

	public static void showProgress( String text, boolean visible ) {
		if ( progressPanel != null ) {
			progressPanel.setText( text );
			progressPanel.setVisible( visible || progressPanel.isVisible() );
		}
		if ( !StartupUtil.isEmpty( text ) && !StartupUtil.isEmpty( text.trim() ) )
			jiLogManager.logText( "+p", text );
	}

	public static void showMessage( String message, boolean error, Component owner ) {
		if ( progressPanel != null )
			progressPanel.setText( message );
		jiLogManager.logText( "+p", message );
	}

	public static void showTextDialog( String text, Container container ) {
		showMessage( text, true, container );
	}

	public static void showDocument( Applet applet, URL url, String target, String logPrefix, ParamLookup params ) {
		if ( applet == null )
			applet = registeredApplet;
		if ( applet == null || applet.getAppletContext() == null )
			return;
		if ( StartupUtil.isEmpty( target ) )
			applet.getAppletContext().showDocument( url );
		else
			applet.getAppletContext().showDocument( url, target );
	}

	// ------------------------------------------------------------------ class loading

	public static boolean isCustomLoaderEnabled() {
		return customLoaderEnabled;
	}

	public static boolean useSystemClassLoader() {
		return loaderPool == null && cachingLoader == null;
	}

	public static LoaderHandle getLoader() {
		return loaderPool;
	}

	/**
	 * Sets up the class loader the viewer is created with: the jar class loader over the
	 * archives of the code base (jars fetched into the installation), or the caching class
	 * loader, which copies each class it loads into the installation folder.
	 */
	public static synchronized void setupClassPath( String logPrefix, URL codeBase, String installPath, String archive,
			boolean useJarClassLoader, String classpathJars, boolean cacheJarInMem, String acmJars ) {
		URL[] urls = ArchiveUrls.toUrls( codeBase, archive, ArchiveUrls.DEFAULT, null );

		customLoaderEnabled = true;

		if ( useJarClassLoader ) {
			if ( loaderPool == null ) {
				// The last flag includes the descriptor of ji.jar, so the viewer's own classes come
				// from the downloaded jar rather than from the stub's class path
				loaderPool = new JarClassLoaderPool( jiViewONE.class, urls, codeBase, cacheJarInMem, true );
				loaderPool.setPreferParentJars( split( classpathJars ) );
				loaderPool.setParentJars( split( acmJars ) );
				JarClassLoader.setActiveLoader( loaderPool );
			}
		} else if ( cachingLoader == null ) {
			cachingLoader = new CachingClassLoader( logPrefix, jiViewONE.class, urls, installPath, secureClassLoaderThread );
		}
	}

	private static String[] split( String list ) {
		if ( StartupUtil.isEmpty( list ) )
			return null;
		StringTokenizer st = new StringTokenizer( list, ",;" );
		String[] items = new String[st.countTokens()];
		for ( int i = 0; i < items.length; i++ )
			items[i] = st.nextToken().trim();
		return items;
	}

	/**
	 * Creates an object of the named class through the class loader set up by setupClassPath
	 * (the caller's own class loader when there is none).
	 *
	 * @return the object, or null when the class cannot be loaded or created
	 */
	public static Object createInstance( String className, String logPrefix, JarFetcher fetcher, int instanceId ) {
		try {
			ClassLoader loader = null;

			if ( loaderPool != null && fetcher != null )
				loader = loaderPool.getOrCreateLoader( fetcher, logPrefix );
			else if ( cachingLoader != null )
				loader = cachingLoader;

			Class c = ( loader == null ) ? Class.forName( className ) : loader.loadClass( className );
			return c.getDeclaredConstructor().newInstance();
		} catch ( Throwable t ) {
			jiLogManager.logText( logPrefix, "Unable to create " + className + ": " + t );
			jiLogManager.handleException( logPrefix, t );
			return null;
		}
	}

	/**
	 * Drops the class loaders, so the next viewer reads the installation afresh.
	 */
	public static synchronized void flushCache( String logPrefix ) {
		if ( loaderPool != null ) {
			loaderPool.dispose();
			loaderPool = null;
		}
		if ( cachingLoader != null ) {
			cachingLoader.releaseResources();
			cachingLoader = null;
		}
		JarClassLoader.disposeCurrent();
		customLoaderEnabled = false;
	}

	/**
	 * Called before an installation is removed: closes what holds its files open.
	 */
	public static void beginRemove() {
		if ( repository != null && !keepRepositoryOpen ) {
			repository.close();
			repository = null;
		}
		flushCache( "+p" );
	}
}
