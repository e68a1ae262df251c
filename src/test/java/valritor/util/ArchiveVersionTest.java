package valritor.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The version compare that decides whether the installer downloads the viewer again.
 */
public class ArchiveVersionTest {

	private static ArchiveVersion version(byte[] server, byte[] local) {
		ArchiveVersion v = new ArchiveVersion();
		v.setRaw(false, server);
		v.setRaw(true, local);
		return v;
	}

	@Test
	void comparesServerAndLocalVersionFiles() {
		// nothing installed yet
		assertTrue(version(new byte[] { 1 }, null).isDifferent());
		// server not reachable: the installed version stays
		assertFalse(version(null, new byte[] { 1 }).isDifferent());
		assertFalse(version(new byte[] { 4, 0, 48 }, new byte[] { 4, 0, 48 }).isDifferent());
		assertTrue(version(new byte[] { 4, 0, 49 }, new byte[] { 4, 0, 48 }).isDifferent());

		// readable version texts are compared as text, surrounding blanks aside
		ArchiveVersion v = version(new byte[] { 9 }, new byte[] { 8 });
		v.setDecrypted("4.0.48\n".getBytes(), false);
		v.setDecrypted(" 4.0.48".getBytes(), true);
		assertFalse(v.isDifferent());
	}
}
