/*
 * Drives the installer applet class jiViewONE against a temporary folder that stands in for the
 * code base. The call helper invokes its private steps by reflection, so each step can run even
 * though the licence cannot be verified. The first test seeds the code base with a version file, a
 * licence file and three small jars, and initialises the installer through a Stub. It then runs
 * readVersionInfo, prepareInstall, fetchJar and downloadPlainComponent one after another, and
 * these steps share one install path and one listing file. The other two tests build a
 * JarClassLoaderPool over a single jar with a fixed JarFetcher, and check which resources and
 * classes its loader yields.
 */
package start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valritor.io.JarClassLoader;
import valritor.io.JarClassLoaderPool;
import valritor.io.JarFetcher;
import valritor.util.ArchiveVersion;

/**
 * The installer applet against a code base folder: the licence refusal, then (behind the licence
 * check, in the order autoUpdate runs them once a licence is valid) version compare, jar download,
 * component download and unpack, and the creation of classes by name through its class loader.
 */
public class InstallerTest {

	/**
	 * JUnit gives each test a fresh folder, which holds the code base and the cache side by side.
	 */
	@TempDir
	File dir;

	/**
	 * Minimal applet environment: the document base and the code base are the same URL, and
	 * getParameter reads params, so a test fills params before setStub and init.
	 */
	static class Stub implements AppletStub {
		final Properties params = new Properties();
		final URL codeBase;

		Stub( URL codeBase ) { this.codeBase = codeBase; }

		public boolean isActive() { return true; }
		public URL getDocumentBase() { return codeBase; }
		public URL getCodeBase() { return codeBase; }
		public String getParameter( String name ) { return params.getProperty( name ); }
		public AppletContext getAppletContext() { return null; }
		public void appletResize( int w, int h ) { }
	}

	/**
	 * Matches a declared method of jiViewONE by name and argument count only, and the first match
	 * wins, so two overloads with the same count cannot be told apart. setAccessible lets private
	 * steps be called. Boxed arguments are unwrapped by reflection for primitive parameters. An
	 * exception thrown inside the step reaches the test wrapped in an InvocationTargetException.
	 */
	private static Object call( Object target, String name, Object... args ) throws Exception {
		for ( Method m : jiViewONE.class.getDeclaredMethods() ) {
			if ( m.getName().equals( name ) && m.getParameterCount() == args.length ) {
				m.setAccessible( true );
				return m.invoke( target, args );
			}
		}
		throw new NoSuchMethodException( name );
	}

	/**
	 * Writes one entry per name. If the test class path holds a resource of that name, its bytes
	 * are copied, so 'ji/upgrade/jiUpgrader.class' becomes a real class file. Otherwise the entry
	 * holds just the name's bytes: 'mimetra/readme.txt' holds those 18 characters.
	 */
	private static void zip( File file, String[] names ) throws Exception {
		ZipOutputStream out = new ZipOutputStream( new FileOutputStream( file ) );
		for ( String name : names ) {
			out.putNextEntry( new ZipEntry( name ) );
			InputStream in = InstallerTest.class.getClassLoader().getResourceAsStream( name );
			if ( in != null ) {
				out.write( in.readAllBytes() );
				in.close();
			} else
				out.write( name.getBytes() );
			out.closeEntry();
		}
		out.close();
	}

	@Test
	void installsFromCodeBaseBehindTheLicenceCheck() throws Exception {
		File codeBaseDir = new File( dir, "server" );
		File cache = new File( dir, "cache" );
		codeBaseDir.mkdirs();
		// The code base gets a server version file, a licence file whose bytes cannot be verified,
		// and the jars the installer later asks for by name.
		Files.write( new File( codeBaseDir, "ver.v1" ).toPath(), new byte[] { 4, 0, 48 } );
		Files.write( new File( codeBaseDir, "license.v1" ).toPath(), new byte[] { 1, 2, 3, 4 } );
		// ji.jar carries a real upgrader class, so createInstance can later define it from the
		// fetched jar.
		zip( new File( codeBaseDir, "ji.jar" ), new String[] { "ji/upgrade/jiUpgrader.class" } );
		zip( new File( codeBaseDir, "mimetra.jar" ), new String[] { "mimetra/readme.txt" } );
		zip( new File( codeBaseDir, "syderix.jar" ), new String[] { "syderix/readme.txt" } );

		URL codeBase = codeBaseDir.toURI().toURL();
		jiViewONE installer = new jiViewONE();
		Stub stub = new Stub( codeBase );
		// The cache folder is handed over as a page parameter, and installPath later derives the
		// install folder from it.
		stub.params.setProperty( "cachePath", cache.getPath() );
		stub.params.setProperty( "ACMEncryptedReps", "false" );
		installer.setStub( stub );
		installer.init();
		// init sets logPrefix, and loadLicense, installPath and createInstance all take it below.
		String prefix = installer.logPrefix;
		// as start() reads ACMEncryptedReps=false: the code base holds the plain ji.jar
		installer.acmEncryptedReps = false;

		// The licence on the code base cannot be verified: the start refuses
		assertFalse( (Boolean) call( installer, "loadLicense", prefix ) );

		// With cachePath set, the install folder is that path with '/' as the separator, followed
		// by '/viewone/cache'. The test creates the folder before the steps write into it.
		String installPath = ViewerRuntime.installPath( prefix, codeBase, true );
		assertEquals( cache.getPath().replace( '\\', '/' ) + "/viewone/cache", installPath );
		new File( installPath ).mkdirs();

		// Nothing has been installed yet, so only the code base side of the version info is
		// present.
		ArchiveVersion before = (ArchiveVersion) call( installer, "readVersionInfo", codeBase, installPath );
		assertFalse( before.hasLocal() );

		call( installer, "prepareInstall" );
		File jar = (File) call( installer, "fetchJar", installPath, new URL( codeBase, "ji.jar" ), false );
		assertTrue( jar.isFile() );

		// Listing file shared by the component downloads. After a long timestamp and 1024 zero
		// bytes, the file pointer stands at 1032, so whatever the downloads write through list
		// lands behind this header.
		RandomAccessFile list = new RandomAccessFile( new File( installPath, "vlocal.tmp" ), "rw" );
		list.writeLong( System.currentTimeMillis() );
		list.write( new byte[1024] );
		Vector imageFiles = new Vector();
		// Each call takes the install path, the jar and version file names, the shared imageFiles
		// vector and listing file, and a format label. The checks below show that a true result
		// leaves the jar's entries unpacked under installPath and named in the listing.
		assertTrue( (Boolean) call( installer, "downloadPlainComponent", installPath, "mimetra.jar", "mimetra.v1", imageFiles, true, list, "PNG", false ) );
		assertTrue( (Boolean) call( installer, "downloadPlainComponent", installPath, "syderix.jar", "syderix.v1", imageFiles, true, list, "PDF", false ) );
		// Not on the code base: reported, nothing installed
		assertFalse( (Boolean) call( installer, "downloadPlainComponent", installPath, "galranix5.jar", "galranix5.v1", imageFiles, true, list, "Office", false ) );
		list.close();

		assertTrue( new File( installPath, "mimetra/readme.txt" ).isFile() );
		assertTrue( new File( installPath, "syderix/readme.txt" ).isFile() );
		// After unpacking, the component jar itself is gone from the install folder, and the
		// component missing from the code base leaves no version file.
		assertFalse( new File( installPath, "mimetra.jar" ).exists() );
		assertFalse( new File( installPath, "galranix5.v1" ).exists() );
		// ISO-8859-1 maps each byte to one char, so the zero-filled header cannot break the search
		// for the entry names.
		String listed = new String( Files.readAllBytes( new File( installPath, "vlocal.tmp" ).toPath() ), "ISO-8859-1" );
		assertTrue( listed.contains( "mimetra/readme.txt" ) && listed.contains( "syderix/readme.txt" ) );

		// The server version is stored as the local one: now they compare equal
		Files.write( new File( installPath, "ver.v1" ).toPath(), before.getRaw( false ) );
		ArchiveVersion after = (ArchiveVersion) call( installer, "readVersionInfo", codeBase, installPath );
		assertTrue( after.hasLocal() );
		assertFalse( after.isDifferent() );

		// Classes named by the installer come through its jar class loader from the fetched jar
		Object upgrader = ViewerRuntime.createInstance( "ji.upgrade.jiUpgrader", prefix, installer.jarFetcher, installer.instanceId );
		assertNotNull( upgrader );
		assertTrue( upgrader.getClass().getClassLoader() instanceof JarClassLoader );

		// The result is only printed, not asserted, so the test passes whether or not this name
		// can be created.
		Object viewer = ViewerRuntime.createInstance( "viewer.applet.jiApplet", prefix, installer.jarFetcher, installer.instanceId );
		System.out.println( "viewer.applet.jiApplet created by name: " + ( viewer == null ? "no" : viewer.getClass().getName() ) );

		installer.destroy();
	}

	@Test
	void jarClassLoaderFindsResourcesOnlyItsParentHolds() throws Exception {
		File jar = new File( dir, "ji.jar" );
		zip( jar, new String[] { "ji/readme.txt" } );
		// Returns the prepared jar for any URL and logs nothing, so the pool's loader has exactly
		// this one file to read.
		JarFetcher fetcher = new JarFetcher() {
			public File fetchJar( URL jarUrl, boolean force ) { return jar; }
			public File fetchJarByUrl( URL jarUrl ) { return jar; }
			public boolean isDebugJar() { return false; }
			public void logLine( String line ) { }
			public void logError( String message, Throwable throwable ) { }
			public String getInstallPath() { return dir.getPath(); }
		};
		JarClassLoaderPool pool = new JarClassLoaderPool( jiViewONE.class, new URL[] { jar.toURI().toURL() }, dir.toURI().toURL(), false, false );
		ClassLoader loader = pool.getOrCreateLoader( fetcher, "test" );
		assertNotNull( loader.getResource( "ji/readme.txt" ) );
		// Not in the jar: the installer's own class path (the parent) holds it
		assertNotNull( loader.getResource( "start/InstallerTest.class" ) );
		pool.dispose();
	}

	@Test
	void jarClassLoaderRefusesAClassItCannotDefine() throws Exception {
		File jar = new File( dir, "mimetra.jar" );
		// not on the class path: the entry holds its name, not a class file
		zip( jar, new String[] { "mimetra/Broken.class" } );
		JarFetcher fetcher = new JarFetcher() {
			public File fetchJar( URL jarUrl, boolean force ) { return jar; }
			public File fetchJarByUrl( URL jarUrl ) { return jar; }
			public boolean isDebugJar() { return false; }
			public void logLine( String line ) { }
			public void logError( String message, Throwable throwable ) { }
			public String getInstallPath() { return dir.getPath(); }
		};
		JarClassLoaderPool pool = new JarClassLoaderPool( jiViewONE.class, new URL[] { jar.toURI().toURL() }, dir.toURI().toURL(), false, false );
		ClassLoader loader = pool.getOrCreateLoader( fetcher, "test" );
		// The entry's bytes are just its own name, not class file data, and the test class path
		// has no such class either. Loading must therefore end in ClassNotFoundException rather
		// than in another error.
		assertThrows( ClassNotFoundException.class, () -> loader.loadClass( "mimetra.Broken" ) );
		pool.dispose();
	}
}
