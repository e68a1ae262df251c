package com.renririx.io.api;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Tells the Office format of a stream from its content: 2 Word 2007 (.docx), 3 Word 97-2003
 * (.doc), 4 PowerPoint 2007 (.pptx), 5 PowerPoint 97-2003 (.ppt), 6 Excel 2007 (.xlsx), 7 Excel
 * 97-2003 (.xls), and 1 for anything else.
 */
public class StreamDetector {
	public int getStreamType(InputStream stream) throws IOException {
		InputStream in = stream.markSupported() ? stream : new BufferedInputStream(stream);
		in.mark(8);
		byte[] magic = new byte[8];
		int n = 0;
		while (n < 8) {
			int r = in.read(magic, n, 8 - n);
			if (r < 0)
				break;
			n += r;
		}
		in.reset();
		if (n >= 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4)
			return getPackageType(in);
		if (n == 8 && (magic[0] & 0xff) == 0xD0 && (magic[1] & 0xff) == 0xCF && (magic[2] & 0xff) == 0x11 && (magic[3] & 0xff) == 0xE0)
			return getCompoundFileType(in);
		return 1;
	}

	private int getPackageType(InputStream in) {
		ZipInputStream zip = new ZipInputStream(in);
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				String name = entry.getName();
				if (name.startsWith("word/"))
					return 2;
				if (name.startsWith("ppt/"))
					return 4;
				if (name.startsWith("xl/"))
					return 6;
			}
		} catch (IOException e) {
			// a damaged package counts as no Office file
		}
		return 1;
	}

	private int getCompoundFileType(InputStream in) {
		try {
			// the file system closes what it reads: the caller's stream stays open for the filter
			DirectoryNode root = new POIFSFileSystem(new FilterInputStream(in) {
				public void close() {
				}
			}).getRoot();
			if (root.hasEntry("WordDocument"))
				return 3;
			if (root.hasEntry("PowerPoint Document"))
				return 5;
			if (root.hasEntry("Workbook") || root.hasEntry("Book"))
				return 7;
		} catch (IOException e) {
			// a damaged compound file counts as no Office file
		}
		return 1;
	}
}
