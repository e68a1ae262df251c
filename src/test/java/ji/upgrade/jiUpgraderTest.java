/*
 * Builds a small Java plug-in deployment cache in a temporary directory and points the
 * deployment.user.cachedir system property at it. It then checks that jiUpgrader.go marks the
 * archive's index entry incomplete only when the archive holds start/jiViewONE.class. cacheEntry
 * writes the archive and its index under the file names CacheEntry derives from the archive URL.
 * restore puts the JVM-wide property back after each test.
 */
package ji.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cache.upgrade.CacheEntry;

/**
 * Purge of the Java plug-in deployment cache: the index entry of the installer's archive is
 * marked incomplete, so the plug-in fetches the archive again.
 */
public class jiUpgraderTest {

	@TempDir
	File dir;

	/**
	 * Read when the test instance is created, before the test body changes the property.
	 */
	private final String savedCacheDir = System.getProperty( "deployment.user.cachedir" );

	@AfterEach
	void restore() {
		if ( savedCacheDir == null )
			System.clearProperty( "deployment.user.cachedir" );
		else
			System.setProperty( "deployment.user.cachedir", savedCacheDir );
	}

	/** Writes a cache index file (header version 605) and its archive holding the given entry. */
	private File cacheEntry( File cacheRoot, URL archiveUrl, String entryName ) throws Exception {
		// urlKey is reached by reflection so the files get exactly the key CacheEntry will look
		// up.
		Method urlKey = CacheEntry.class.getDeclaredMethod( "urlKey", URL.class );
		urlKey.setAccessible( true );
		String key = (String) urlKey.invoke( null, archiveUrl );
		// The key selects one of 4 subdirectories, matching the four numbered directories the
		// tests create.
		File bucket = new File( cacheRoot, "" + CacheEntry.subdirIndex( key, 4 ) );
		// The archive is named key + "1" and its index key + "1.idx" in the same subdirectory.
		File data = new File( bucket, key + "1" );

		ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( data ) );
		zip.putNextEntry( new ZipEntry( entryName ) );
		InputStream in = getClass().getClassLoader().getResourceAsStream( "start/jiViewONE.class" );
		zip.write( in.readAllBytes() );
		in.close();
		zip.close();

		// The strings block holds four UTF strings, the second being the archive URL.
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream( strings );
		s.writeUTF( "" );
		s.writeUTF( archiveUrl.toString() );
		s.writeUTF( "" );
		s.writeUTF( "" );

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream( header );
		h.writeByte( 0 );          // busy
		h.writeByte( 0 );          // incomplete
		h.writeInt( 605 );         // cache version
		h.write( new byte[3] );    // forceUpdate, noHref, mode
		// The length field takes the archive's size, which is known only after the zip stream is
		// closed above.
		h.writeInt( (int) data.length() );
		h.writeLong( 0 );          // lastModified
		h.writeLong( 0 );          // expirationDate
		h.writeLong( 0 );          // lastChecked
		h.writeByte( 1 );          // stored
		h.writeInt( strings.size() );
		// Pads the header to 128 bytes before the strings block: the fields so far take
		// 1+1+4+3+4+8+8+8+1+4 = 42 bytes, so 86 zero bytes follow.
		h.write( new byte[128 - h.size()] );
		h.write( strings.toByteArray() );

		File index = new File( bucket, key + "1.idx" );
		FileOutputStream out = new FileOutputStream( index );
		out.write( header.toByteArray() );
		out.close();
		return index;
	}

	@Test
	void purgesTheInstallerArchiveFromThePluginCache() throws Exception {
		File cacheRoot = new File( dir, "6.0" );
		for ( int i = 0; i < 4; i++ )
			new File( cacheRoot, "" + i ).mkdirs();
		URL codeBase = new URL( "http://localhost/viewer/" );
		File index = cacheEntry( cacheRoot, new URL( codeBase, "viewone.jar" ), "start/jiViewONE.class" );
		// Set to dir, the parent of "6.0", after the cache files exist.
		System.setProperty( "deployment.user.cachedir", dir.getPath() );

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		jiUpgrader upgrader = new jiUpgrader();
		// The log stream is kept so a failing assertion prints what the upgrader wrote.
		upgrader.init( codeBase, "viewone.jar", new PrintStream( log, true ), null );

		assertTrue( upgrader.go(), log.toString() );
		// Reads the index back; an incomplete flag of 1 is what makes the plug-in fetch the
		// archive again.
		assertEquals( 1, new CacheEntry( index, null ).getIncomplete() );
	}

	@Test
	void leavesAnArchiveWithoutTheInstallerAlone() throws Exception {
		File cacheRoot = new File( dir, "6.0" );
		for ( int i = 0; i < 4; i++ )
			new File( cacheRoot, "" + i ).mkdirs();
		URL codeBase = new URL( "http://localhost/viewer/" );
		File index = cacheEntry( cacheRoot, new URL( codeBase, "viewone.jar" ), "other/Main.class" );
		System.setProperty( "deployment.user.cachedir", dir.getPath() );

		jiUpgrader upgrader = new jiUpgrader();
		upgrader.init( codeBase, "viewone.jar", null, null );

		// An archive without the installer class is not purged: go returns false and the flag
		// stays 0.
		assertFalse( upgrader.go() );
		assertEquals( 0, new CacheEntry( index, null ).getIncomplete() );
	}
}
