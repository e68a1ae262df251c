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

	@TempDir
	File dir;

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
		assertTrue(listed.endsWith("ok/a.txt\r\n") && listed.indexOf("escaped") < 0, listed);
	}

	@Test
	void unwritableFileNeedsTheGuard() throws Exception {
		File zip = archive("lib.dll");
		File dest = new File(dir, "install");
		new File(dest, "lib.dll").mkdirs(); // cannot be opened for writing

		final boolean[] loaded = { true };
		ExtractGuard guard = new ExtractGuard() {
			public boolean isCheckEnabled() { return true; }
			public boolean isLoadedInProcess(String path) { return loaded[0]; }
		};

		assertTrue(ZipArchive.installFull(zip.getPath(), dest.getPath(), null, false, "test", false, false, null, false, false, true, null, guard, null));
		loaded[0] = false;
		assertFalse(ZipArchive.installFull(zip.getPath(), dest.getPath(), null, false, "test", false, false, null, false, false, true, null, guard, null));
		assertFalse(ZipArchive.installFull(zip.getPath(), dest.getPath(), null, false, "test", false, false, null, false, false, false, null, null, null));
	}
}
