/*
 * Checks ZipArchive's unpacking with archives that are built on the fly in a temporary folder.
 * Each entry written by archive holds 'content of ' plus its name, so every extracted file can be
 * matched to its entry. The tests cover entries that climb out of the destination, and a
 * destination file that a folder blocks, where an ExtractGuard decides the outcome. They also
 * cover a missing archive and a stored entry read back from memory.
 */
package valritor.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Unpacking an archive into the installation: entries that would land outside the destination
 * are skipped, and a file that cannot be written stops the install unless the guard reports it
 * as a library this process has loaded.
 */
public class ZipArchiveTest {

	/**
	 * Holds the archives, the install folders and the listing file, separately for each test.
	 */
	@TempDir
	File dir;

	/**
	 * Overwrites a.zip on each call, so a test that builds a second archive loses the first.
	 */
	private File archive(String... names) throws Exception {
		File f = new File(dir, "a.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (String name : names) {
			out.putNextEntry(new ZipEntry(name));
			out.write(("content of " + name).getBytes());
			out.closeEntry();
		}
		out.close();
		return f;
	}

	@Test
	void skipsEntriesOutsideTheDestination() throws Exception {
		// There are two escapes. '../escaped.txt' leaves the destination at once.
		// 'ok/../../escaped2.txt' enters ok and then climbs two levels, which also lands in dir.
		File zip = archive("ok/a.txt", "../escaped.txt", "ok/../../escaped2.txt");
		File dest = new File(dir, "install");
		dest.mkdirs();
		RandomAccessFile list = new RandomAccessFile(new File(dir, "list.txt"), "rw");

		assertTrue(ZipArchive.install("test", zip.getPath(), dest.getPath(), list, null, null, true));
		list.close();

		assertEquals("content of ok/a.txt", new String(Files.readAllBytes(new File(dest, "ok/a.txt").toPath())));
		assertFalse(new File(dir, "escaped.txt").exists());
		assertFalse(new File(dir, "escaped2.txt").exists());
		String listed = new String(Files.readAllBytes(new File(dir, "list.txt").toPath()));
		// The listing ends with the one written entry and a CRLF, and contains no trace of the
		// skipped entries. The listing itself is the failure message.
		assertTrue(listed.endsWith("ok/a.txt\r\n") && listed.indexOf("escaped") < 0, listed);
	}

	@Test
	void unwritableFileNeedsTheGuard() throws Exception {
		File zip = archive("lib.dll");
		File dest = new File(dir, "install");
		// A folder at the file's path makes every attempt to open lib.dll for writing fail.
		new File(dest, "lib.dll").mkdirs(); // cannot be opened for writing

		// A one-element array lets the anonymous guard read a flag that the test changes between
		// calls.
		final boolean[] loaded = { true };
		ExtractGuard guard = new ExtractGuard() {
			public boolean isCheckEnabled() { return true; }
			public boolean isLoadedInProcess(String path) { return loaded[0]; }
		};

		// The same archive is installed three times. The failure is tolerated while the guard says
		// the file is loaded. The install fails once the guard says it is not loaded, and also
		// with no guard and the eleventh argument false.
		assertTrue(ZipArchive.installFull(zip.getPath(), dest.getPath(), null, false, "test", false, false, null, false, false, true, null, guard, null));
		loaded[0] = false;
		assertFalse(ZipArchive.installFull(zip.getPath(), dest.getPath(), null, false, "test", false, false, null, false, false, true, null, guard, null));
		assertFalse(ZipArchive.installFull(zip.getPath(), dest.getPath(), null, false, "test", false, false, null, false, false, false, null, null, null));
	}

	@Test
	void installFollowsTheArchive() throws Exception {
		File dest = new File(dir, "install");
		// The entry name keeps '%20' as it stands and is not decoded to a space.
		assertTrue(ZipArchive.install("test", archive("a%20b/c.txt").getPath(), dest.getPath(), null, null, null, true));
		assertEquals("content of a%20b/c.txt", new String(Files.readAllBytes(new File(dest, "a%20b/c.txt").toPath())));

		// no archive to list
		assertFalse(ZipArchive.install("test", new File(dir, "missing.zip").getPath(), dest.getPath(), null, null, null, true));
	}

	@Test
	void memoryCachedEntryKeepsHighBytes() throws Exception {
		File f = new File(dir, "m.zip");
		// A STORED entry needs its size and CRC set before putNextEntry, otherwise ZipOutputStream
		// refuses it.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		ZipEntry e = new ZipEntry("b.bin");
		byte[] data = { (byte) 0xFF, 7 };
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(data);
		e.setMethod(ZipEntry.STORED);
		e.setSize(2);
		e.setCrc(crc.getValue());
		out.putNextEntry(e);
		out.write(data);
		out.closeEntry();
		out.close();

		ZipArchive zip = new ZipArchive("test");
		// read() must return the byte 0xFF as 255. A signed byte widened to int would give -1,
		// which would look like the end of the stream.
		zip.open(f.getPath(), true, true, false, false);
		java.io.InputStream in = zip.getEntryStream("b.bin");
		assertEquals(0xFF, in.read());
		assertEquals(7, in.read());
		assertEquals(-1, in.read());
		zip.close();
	}
}
