/*
 * Checks that StreamDetector picks the Office format from a stream's bytes, not from a name. zip
 * writes a minimal package with a content-types entry and one named part. compound writes a
 * compound file with one stream of the given name. Each Word, PowerPoint or Excel main part or
 * stream must give its own code, and anything else must give 1.
 */
package com.renririx.io.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

/** The Office format the filters choose by: told from the content, not the name. */
class StreamDetectorTest {

	private static InputStream zip(String part) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		// Every package gets the same content-types entry, so only the second part's name tells
		// the formats apart.
		zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
		zip.write("<Types/>".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry(part));
		zip.write("<x/>".getBytes("UTF-8"));
		zip.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static InputStream compound(String stream) throws Exception {
		POIFSFileSystem fs = new POIFSFileSystem();
		// The stream's 600 zero bytes are only filler. The detector is expected to decide by the
		// stream's name alone.
		fs.createDocument(new ByteArrayInputStream(new byte[600]), stream);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.writeFilesystem(out);
		fs.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	void officeFormatsByContent() throws Exception {
		StreamDetector detector = new StreamDetector();
		assertEquals(2, detector.getStreamType(zip("word/document.xml")));
		assertEquals(4, detector.getStreamType(zip("ppt/presentation.xml")));
		assertEquals(6, detector.getStreamType(zip("xl/workbook.xml")));
		assertEquals(3, detector.getStreamType(compound("WordDocument")));
		assertEquals(5, detector.getStreamType(compound("PowerPoint Document")));
		assertEquals(7, detector.getStreamType(compound("Workbook")));
		// other zips, other compound files, text and a cut-off header are no Office files
		assertEquals(1, detector.getStreamType(zip("content.xml")));
		assertEquals(1, detector.getStreamType(compound("Contents")));
		// Starts with the two letters of a zip signature but is plain text, so a check of those
		// two bytes alone is not enough.
		assertEquals(1, detector.getStreamType(new ByteArrayInputStream("PK plain text".getBytes("UTF-8"))));
		// Only two bytes, fewer than a whole header, so they must be read as no Office file rather
		// than fail.
		assertEquals(1, detector.getStreamType(new ByteArrayInputStream(new byte[] { 'P', 'K' })));
	}
}
