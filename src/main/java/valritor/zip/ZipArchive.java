/*
 * Reads ZIP archives by walking their record signatures, indexes their entries by name, streams
 * entry contents, and installs an archive's files into a directory. open picks a file-backed or
 * in-memory RandomAccessSource. loadEntries then calls collectEntries, which scans local headers
 * in order and falls back to the central directory when a local header lacks sizes; stored entries
 * whose data starts with a local header can be scanned again through a SlicedRandomAccess window.
 * Each ZipEntry becomes a ZipEntryView whose stream reads its byte range through EntryDataStream
 * and, for compressed entries, adds gzip framing so GZIPInputStream can inflate it. The static
 * install methods all end in installFull, which lists the archive, filters entries and copies each
 * one to disk through a separate file source; getEntry and getEntryStream find nothing until open
 * has loaded the index.
 */
package valritor.zip;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

public class ZipArchive {

	/**
	 * Current data source, null before open and after close; open closes an earlier source first,
	 * and releaseMemory swaps a memory source for a file one.
	 */
	private RandomAccessSource source= null;
	private String zipPath;
	/**
	 * Set by open and read by loadEntries; when true, stored entries that hold a zip are scanned
	 * and their entries indexed too.
	 */
	private boolean expandNested= false;
	/**
	 * When true, loadEntries keys the index by full names such as "lib.zip!/a.txt" instead of bare
	 * entry names.
	 */
	private boolean useEntryNameKeys= false;

	/**
	 * Maps each key to a ZipEntryView; null until open loads it with loadIndex true, or when
	 * listing fails, and emptied by close.
	 */
	private Hashtable entryIndex;

	private String logSource;

	public ZipArchive(String logSource) {
		super();
		this.logSource= logSource;
	}

	/**
	 * Lets a RandomAccessFile serve as a RandomAccessSource, with the source methods inherited
	 * from RandomAccessFile; because it reports not memory-backed, collectFromCentralDirectory
	 * reads all central headers before visiting any local header.
	 */
	public static class FileRandomAccess extends RandomAccessFile implements RandomAccessSource {
		public FileRandomAccess(String path, String mode) throws FileNotFoundException {
			super(path, mode);
		}

		public boolean isMemoryBacked() {
			return false;
		}
	}

	/**
	 * Byte array with a movable position; reads and writes work inside the fixed array and never
	 * grow it.
	 */
	public static class MemoryRandomAccess implements RandomAccessSource {

		long position= 0;
		long length= 0;
		byte[] data= null;

		/**
		 * A null array is reported as FileNotFoundException, the same exception kind a missing
		 * file gives.
		 */
		public MemoryRandomAccess(byte[] data) throws FileNotFoundException {
			super();
			if (data == null)
				throw new FileNotFoundException("null byte array");
			this.data= data;
			length= this.data.length;
		}

		public int read(byte[] buf) throws IOException {
			return read(buf, 0, buf.length);
		}

		public int read(byte[] buf, int off, int len) throws IOException {
			// Copies at most the bytes left after position: with 10 bytes of data, position 8 and
			// len 5, count is 2 and position becomes 10, and a later call copies 0.
			int count= (int) Math.min(len, data.length - position);
			System.arraycopy(data, (int) position, buf, off, count);
			position+= count;
			return count;
		}

		public void seek(long pos) throws IOException {
			// No range check is made here; read() returns -1 at or past the end.
			position= pos;
		}

		public void close() throws IOException {
		}

		public int read() throws IOException {
			if (position >= data.length)
				return -1;
			byte b= data[(int) position];
			position++;
			// Masking returns byte 0xFF as 255 rather than -1, so -1 keeps meaning end of data.
			return b & 0xFF;
		}

		public long getFilePointer() throws IOException {
			return position;
		}

		public long length() throws IOException {
			return length;
		}

		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		public boolean isMemoryBacked() {
			return true;
		}

		public void write(byte[] b, int off, int len) {
			// Overwrites existing bytes in place; bytes that would fall past the end of the array
			// are dropped, and the count written is not reported.
			int count= (int) Math.min(len, data.length - position);
			System.arraycopy(b, off, data, (int) position, count);
			position+= count;
		}
	}

	/**
	 * Replaces each %XX hex escape with the character of that code, reading the digits from an
	 * upper-cased copy so lowercase hex decodes too; "a%2fb" gives "a/b". Null gives "", and an
	 * escape cut off at the end throws inside the loop, which stops decoding and returns what was
	 * built so far.
	 */
	private static final String decodePercent(String path) {
		String rc= "";
		try {
			if (path != null) {
				char[] ca= path.toCharArray(), pca= path.toUpperCase().toCharArray();
				for (int i= 0; i < ca.length; i++) {
					if (ca[i] == '%') {
						++i;
						// Digits '0'-'9' give 0-9 directly; letters give 17 and up and are shifted
						// down by 7 below, so 'F' (22) becomes 15 and "%2F" yields 2*16+15 = 47,
						// the '/' character.
						int b1= (pca[i] & 0xFF) - '0';
						++i;
						int b2= (pca[i] & 0xFF) - '0';
						if (b1 > 9)
							b1-= ('A' - '0' - 10);
						if (b2 > 9)
							b2-= ('A' - '0' - 10);
						ca[i]= (char) (16 * b1 + b2);
						rc+= ca[i];
					} else
						rc+= ca[i];
				}
			}
		} catch (Exception e) {
		}
		return rc;
	}

	/**
	 * Returns the decoded path up to and including its last '/', '\\' or platform separator, so
	 * "a/b/c.txt" gives "a/b/"; with no separator, or one only at index 0, it returns "".
	 * installFull uses it to check the folder an entry's file lands in.
	 */
	private static final String parentDirectory(String path) {
		int i;
		String working= decodePercent(path);
		String rc= "", pathSep= File.separator;
		for (i= working.length() - 1; i >= 0 && working.charAt(i) != '/' && working.charAt(i) != '\\'
				&& working.charAt(i) != pathSep.charAt(0); i--) {
		}
		if (i > 0)
			rc= working.substring(0, i + 1);
		return rc;
	}

	/**
	 * Uncompress a gzip buffer, into fileOut if given, else into the returned
	 * array.
	 */
	public static final byte[] gunzipTo(byte[] intact, RandomAccessSource fileOut) throws Exception {
		// The input length becomes the buffer size hint for gunzipStream.
		return gunzipStream(new ByteArrayInputStream(intact), fileOut, intact.length);
	}

	/**
	 * Inflates the whole stream and closes both the gzip and the source streams. With fileOut,
	 * data is written in chunks of at most 100240 bytes and a new one-byte array is returned;
	 * without it the data collects in memory and all inflated bytes are returned. arrayLen only
	 * sizes the buffers: longer output is still read fully because the loops repeat until read
	 * returns 0 or less.
	 */
	private static final byte[] gunzipStream(InputStream inStr, RandomAccessSource fileOut, int arrayLen)
			throws Exception {

		GZIPInputStream z= null;
		byte[] rc;
		ByteArrayOutputStream byteOut= null;
		z= new GZIPInputStream(inStr);
		if (fileOut != null) {
			byte[] b= new byte[Math.min(arrayLen, 100240)];
			int n;
			n= z.read(b);
			while (n > 0) {
				fileOut.write(b, 0, n);
				n= z.read(b);
			}
			z.close();
			inStr.close();
			rc= new byte[1];
		} else {
			byteOut= new ByteArrayOutputStream(arrayLen);
			byte[] b= new byte[arrayLen];
			int n;
			n= z.read(b);
			while (n > 0) {
				byteOut.write(b, 0, n);
				n= z.read(b);
			}
			z.close();
			inStr.close();
			rc= byteOut.toByteArray();
			byteOut.close();
		}
		return rc;
	}

	/**
	 * Open a zip file
	 */
	public final void open(String zipPath, boolean loadIndex, boolean useCache, boolean expandNested, boolean fullPath)
			throws IOException {
		// Reopening drops the previous source and clears its index first.
		if (source != null)
			close();
		// The fields must be set before openSource and loadEntries, which read zipPath,
		// expandNested and useEntryNameKeys.
		this.zipPath= zipPath;
		this.expandNested= expandNested;
		this.useEntryNameKeys= fullPath;
		openSource(useCache);
		// Without loadIndex, entryIndex keeps its earlier, cleared table or stays null, so
		// getEntry finds nothing.
		if (loadIndex)
			entryIndex= loadEntries();
	}

	private final void openSource(boolean useMemCache) throws IOException {
		if (useMemCache) {
			File f= new File(zipPath);
			// The memory cache holds the whole file in one array; the file length is cast to int,
			// so the size must fit in an int.
			byte[] zipIn= new byte[(int) f.length()];
			InputStream inputStream= new FileInputStream(f);
			inputStream.read(zipIn);
			source= new MemoryRandomAccess(zipIn);
			inputStream.close();
		} else {
			source= new FileRandomAccess(zipPath, "r");
		}
	}

	/**
	 * Close a zip file
	 */
	public final void close() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_PRO))
			jiLogManager.logText(logSource, "Closing zip file " + zipPath);
		// The table is cleared rather than set to null, so getEntry and hasEntry find nothing
		// after close.
		if (entryIndex != null)
			entryIndex.clear();
		if (source != null) {
			try {
				// A close failure is printed and ignored so the source is still dropped.
				source.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			source= null;
		}
	}

	/**
	 * Compresses the whole array into an in-memory gzip stream in 1024-byte chunks; z must be
	 * closed before toByteArray so the gzip trailer is written.
	 */
	public static final byte[] gzip(byte[] nonGzip) throws Exception {
		byte[] rc;
		ByteArrayOutputStream byteOut= null;
		GZIPOutputStream z= new GZIPOutputStream(byteOut= new ByteArrayOutputStream());
		ByteArrayInputStream bais= new ByteArrayInputStream(nonGzip);
		byte buffer[]= new byte[1024];
		int s;
		while ((s= bais.read(buffer)) >= 0)
			z.write(buffer, 0, s);
		bais.close();
		z.close();
		rc= byteOut.toByteArray();
		byteOut.close();
		return rc;
	}

	/**
	 * Reads four bytes little-endian, the byte order of ZIP records: bytes 01 02 03 04 give
	 * 0x04030201. Each byte is masked so its sign does not spread into the higher bits.
	 */
	private static int readInt(RandomAccessSource data) throws Exception {
		int rc;
		byte[] b= new byte[4];
		data.read(b);
		rc= (((int) b[3] & 0xFF) << 24) | (((int) b[2] & 0xFF) << 16) | (((int) b[1] & 0xFF) << 8) | ((int) b[0] & 0xFF);
		return rc;
	}

	/**
	 * Reads two bytes little-endian as an unsigned value 0 to 65535; bytes FF 00 give 255.
	 */
	private static int readShort(RandomAccessSource data) throws Exception {
		int rc;
		byte[] b= new byte[2];
		data.read(b);
		rc= (((int) b[1] & 0xFF) << 8) | ((int) b[0] & 0xFF);
		return rc;
	}

	/**
	 * Expects readSignature to have consumed the four-byte signature already, so localHeaderOffset
	 * records the position just after it. Reads the fixed fields, then the name and extra field,
	 * leaving the pointer at the entry data, whose position becomes dataOffset relative to this
	 * source. Names decode with the platform default charset.
	 */
	private static final ZipEntry readLocalHeader(RandomAccessSource zip, ZipEntry parent, boolean checkNested)
			throws Exception {
		ZipEntry zipEntry= new ZipEntry();
		zipEntry.parent= parent;
		zipEntry.localHeaderOffset= (int) zip.getFilePointer();
		zipEntry.versionNeeded= readShort(zip); /* offsets 0-1 */
		zipEntry.flags= readShort(zip); /* offsets 2-3 */
		zipEntry.method= readShort(zip); /* offsets 4-5 */
		zipEntry.modTime= readShort(zip); /* offsets 6-7 */
		zipEntry.modDate= readShort(zip); /* offsets 8-9 */
		zipEntry.crc= readInt(zip); /* offsets 10-13 */
		zipEntry.compressedSize= readInt(zip); /* offsets 14-17 */
		zipEntry.size= readInt(zip); /* offsets 18-21 */
		zipEntry.nameLength= readShort(zip); /* offsets 22-23 */
		zipEntry.extraLength= readShort(zip); /* offsets 24-25 */
		if (zipEntry.nameLength > 0) {
			byte[] name= new byte[zipEntry.nameLength];
			zip.read(name);
			zipEntry.name= new String(name);
		}
		if (zipEntry.extraLength > 0) {
			zipEntry.extra= new byte[zipEntry.extraLength];
			zip.read(zipEntry.extra);
		}
		zipEntry.dataOffset= (int) zip.getFilePointer();
		zipEntry.nested= false;
		// Check header of potential nested zip
		if (checkNested && zipEntry.method == 0) {
			// A stored entry (method 0) larger than 22 bytes, the size of an end record with no
			// comment, whose data begins with a local header signature is marked nested; the seek
			// then moves the pointer back over the peeked signature so callers find it at the
			// data.
			if ((zipEntry.size > 22) && (readSignature(zip) == 0))
				zipEntry.nested= true;
			zip.seek(zipEntry.dataOffset);
		}
		return zipEntry;
	}

	/**
	 * Maps the four ZIP record signatures to small codes: 0 local file header, 1 data descriptor,
	 * 2 central directory header, 3 end of central directory, and -1 for anything else. The four
	 * bytes are consumed in every case.
	 */
	private static final int readSignature(RandomAccessSource zip) throws Exception {
		int d= readInt(zip);
		if (d == 0x04034B50)
			return 0;
		if (d == 0x08074B50)
			return 1;
		if (d == 0x02014B50)
			return 2;
		if (d == 0x06054B50)
			return 3;
		return -1;
	}

	/**
	 * Reads the 12 bytes after a data descriptor signature; scanEntries calls it only to step past
	 * them.
	 */
	private static final DataDescriptor readDataDescriptor(RandomAccessSource zip) throws Exception {
		DataDescriptor dataDescriptor= new DataDescriptor();
		dataDescriptor.offset= (int) zip.getFilePointer();
		dataDescriptor.crc= readInt(zip); /* offsets 0-3 */
		dataDescriptor.compressedSize= readInt(zip); /* offsets 4-7 */
		dataDescriptor.size= readInt(zip); /* offsets 8-11 */
		return dataDescriptor;
	}

	/**
	 * Reads the 42 fixed bytes after the signature, then the name, extra field and comment by
	 * their lengths, leaving the pointer at the next record.
	 */
	private static final CentralDirectoryHeader readCentralHeader(RandomAccessSource zip) throws Exception {
		CentralDirectoryHeader h= new CentralDirectoryHeader();
		h.versionMadeBy= readShort(zip); /* offsets 0-1 */
		h.versionNeeded= readShort(zip); /* offsets 2-3 */
		h.flags= readShort(zip); /* offsets 4-5 */
		h.method= readShort(zip); /* offsets 6-7 */
		h.modTime= readShort(zip); /* offsets 8-9 */
		h.modDate= readShort(zip); /* offsets 10-11 */
		h.crc32= readInt(zip); /* offsets 12-15 */
		h.compressedSize= readInt(zip); /* offsets 16-19 */
		h.uncompressedSize= readInt(zip); /* offsets 20-23 */
		h.fileNameLength= readShort(zip); /* offsets 24-25 */
		h.extraLength= readShort(zip); /* offsets 26-27 */
		h.commentLength= readShort(zip); /* offsets 28-29 */
		h.diskNumberStart= readShort(zip); /* offsets 30-31 */
		h.internalAttributes= readShort(zip); /* offsets 32-33 */
		h.externalAttributes= readInt(zip); /* offsets 34-37 */
		h.localHeaderOffset= readInt(zip); /* offsets 38-41 */
		if (h.fileNameLength > 0) {
			byte[] fileName= new byte[h.fileNameLength];
			zip.read(fileName);
			h.fileName= new String(fileName);
		}
		if (h.extraLength > 0) {
			h.extra= new byte[h.extraLength];
			zip.read(h.extra);
		}
		if (h.commentLength > 0) {
			byte[] comment= new byte[h.commentLength];
			zip.read(comment);
			h.comment= new String(comment);
		}
		return h;
	}

	/**
	 * Reads the 18 fixed bytes after the signature and then the comment; scanEntries discards the
	 * result.
	 */
	private static final EndOfCentralDirectory readEndRecord(RandomAccessSource zip) throws Exception {
		EndOfCentralDirectory endRecord= new EndOfCentralDirectory();
		endRecord.diskNumber= readShort(zip); /* offsets 0-1 */
		endRecord.diskWithCentralDir= readShort(zip); /* offsets 2-3 */
		endRecord.entriesOnDisk= readShort(zip); /* offsets 4-5 */
		endRecord.totalEntries= readShort(zip); /* offsets 6-7 */
		endRecord.centralDirSize= readInt(zip); /* offsets 8-11 */
		endRecord.centralDirOffset= readInt(zip); /* offsets 12-15 */
		endRecord.commentLength= readShort(zip); /* offsets 16-17 */
		if (endRecord.commentLength > 0) {
			byte[] comment= new byte[endRecord.commentLength];
			zip.read(comment);
			endRecord.comment= new String(comment);
		}
		return endRecord;
	}

	/**
	 * Lists top-level entries only; returns null on failure.
	 */
	public static final ZipEntry[] listEntries(String zipFileName) throws IOException {
		return listAllEntries(zipFileName, false);
	}

	/**
	 * Opens its own file source for the listing and closes it in finally; any exception, a missing
	 * file included, yields null instead of being thrown.
	 */
	public static final ZipEntry[] listAllEntries(String zipFileName, boolean listNested) throws IOException {
		RandomAccessSource zip= null;
		try {
			zip= new FileRandomAccess(zipFileName, "r");
			return collectEntries(zip, listNested);
		} catch (Exception e) {
			return null;
		} finally {
			if (zip != null) {
				zip.close();
			}
		}
	}

	/**
	 * Copies the Vector from scanEntries into an array; a failed scan or an exception, which is
	 * printed, yields null, while an archive with no recognised records gives an empty array.
	 */
	private static final ZipEntry[] collectEntries(RandomAccessSource zip, boolean listNested) {
		Vector itemList= null;
		ZipEntry[] rc;
		try {
			// Give up if not successful
			if ((itemList= scanEntries(zip, listNested, null)) == null)
				return null;
		} catch (Exception ioex) {
			ioex.printStackTrace();
			return null;
		}
		rc= new ZipEntry[itemList.size()];
		for (int i= 0; i < itemList.size(); i++) {
			ZipEntry z= (ZipEntry) itemList.elementAt(i);
			rc[i]= z;
		}
		itemList.clear();
		return rc;
	}

	/**
	 * Walks the records from the current pointer, letting each signature pick a reader. Local
	 * headers become entries and the pointer jumps over their compressed data; other records are
	 * read only to advance past them. An unknown signature moves the pointer to the end, which
	 * ends the loop. Entries found through collectNested carry parent, and their offsets are
	 * relative to the slice.
	 */
	private static Vector scanEntries(RandomAccessSource zip, boolean listNested, ZipEntry parent) throws IOException,
			Exception {
		Vector itemList= new Vector(), items= null;
		boolean endOfEntries= false;
		ZipEntry tmpEntry= null;
		while ((zip.getFilePointer() < zip.length()) && !endOfEntries) {
			switch (readSignature(zip)) {
			case 0: /* Local File Header */
				if ((tmpEntry= readLocalHeader(zip, parent, listNested)) != null) {
					// Local header without sizes: read the central directory instead
					if ((tmpEntry.compressedSize == 0) && (tmpEntry.versionNeeded >= 20)) {
						endOfEntries= true;
					} else {
						itemList.addElement(tmpEntry);
						if (listNested
								&& ((items= collectNested(zip, tmpEntry)) != null))
							itemList.addAll(items);
						// Skips the data by the header's compressedSize so the next signature read
						// lands on the following record.
						zip.seek(zip.getFilePointer() + tmpEntry.compressedSize);
					}
				}
				break;
			case 1: /* Data Descriptor */
				readDataDescriptor(zip);
				break;
			case 2: /* Central Directory Header */
				readCentralHeader(zip);
				break;
			case 3: /* End of central dir record */
				readEndRecord(zip);
				break;
			case -1:
				/* Skip non-zip information */
				zip.seek(zip.length());
			}
		}
		if (endOfEntries) {
			// Try to reconstruct from the central directory
			if ((itemList= collectFromCentralDirectory(zip, parent, listNested)) == null) {
				return null;
			}
		}
		return itemList;
	}

	/**
	 * Lists the entries of a stored zip nested in the given entry, or returns
	 * null if the entry is not a nested zip.
	 */
	private static Vector collectNested(RandomAccessSource zip, ZipEntry tmpEntry) throws FileNotFoundException,
			IOException, Exception {
		Vector nestedEntries= null;
		if (tmpEntry.nested) {
			// Recursively add nested zip directory entries to the main list
			long zipCurrPos= zip.getFilePointer();
			// The slice spans the entry's uncompressed size from its data offset; for stored
			// entries this equals the compressed size.
			RandomAccessSource nestedZip= new SlicedRandomAccess(zip, tmpEntry.dataOffset, tmpEntry.size);
			nestedEntries= scanEntries(nestedZip, true, tmpEntry);
			// Reset position in zip stream.
			zip.seek(zipCurrPos);
		}
		return nestedEntries;
	}

	/**
	 * Builds the entry list from the central directory found near the end of
	 * the archive; returns null if it cannot be read.
	 */
	private static final Vector collectFromCentralDirectory(RandomAccessSource zip, ZipEntry tmpEntry,
			boolean listNested) throws Exception {
		Vector itemList= null;
		final int zipEOCD_Len= 22;
		// The search starts 22 bytes from the end, where an end record without a comment begins,
		// and moves back one byte at a time to 40 bytes from the end. For a 1000-byte source it
		// tries offsets 978 down to 960, 19 positions, and returns null if no end record starts
		// there.
		long zoffset= zip.length() - zipEOCD_Len;
		long loffset;
		CentralDirectoryHeader cdh;
		// Sources of 22 bytes or fewer give null.
		if (zoffset > 0) {
			loffset= zip.length() - 40;
			if (loffset < 0)
				loffset= 0;
			int signature= -1;
			do {
				zip.seek(zoffset);
				signature= readSignature(zip);
			} while ((--zoffset >= loffset) && (signature != 3));
			if (signature != 3)
				return null;
			// Found end of central directory record
			readInt(zip); // disk numbers
			readShort(zip); // entries on this disk
			int cDirEntries= readShort(zip);
			readInt(zip); // central directory size
			long cDirOffset= readInt(zip);
			zip.seek(cDirOffset);
			// Memory-backed: reads one central header, remembers where the next one starts, jumps
			// to its local header, then seeks back, with currentPosition carrying the place
			// between rounds.
			if (zip.isMemoryBacked()) {
				itemList= new Vector();
				// Read central directory header while building list
				long currentPosition= zip.getFilePointer();
				for (int i= 0; i < cDirEntries; i++) {
					zip.seek(currentPosition);
					// A missing central header signature discards the whole list.
					if (readSignature(zip) != 2)
						return null;
					cdh= readCentralHeader(zip);
					currentPosition= zip.getFilePointer();
					zip.seek(cdh.localHeaderOffset);
					// An entry whose local header offset does not hold a local header signature is
					// left out of the list.
					if (readSignature(zip) == 0) {
						ZipEntry tmpEntry2;
						tmpEntry2= readLocalHeader(zip, tmpEntry, listNested);
						// The central directory's CRC and sizes replace the local header's, which
						// are zero when sizes followed the data.
						tmpEntry2.crc= cdh.crc32;
						tmpEntry2.compressedSize= cdh.compressedSize;
						tmpEntry2.size= cdh.uncompressedSize;
						itemList.addElement(tmpEntry2);
						if (listNested) {
							Vector entries2;
							if ((entries2= collectNested(zip, tmpEntry2)) != null)
								itemList.addAll(entries2);
						}
					}
				}
			} else {
				// File-backed: all central headers are read in one sequential pass first, then
				// each local header is visited by its offset.
				Vector cDirList= new Vector();
				// Read all central directory headers first
				for (int i= 0; i < cDirEntries; i++) {
					if (readSignature(zip) != 2)
						return null;
					cdh= readCentralHeader(zip);
					cDirList.addElement(cdh);
				}
				// Try to fetch zip entries
				itemList= new Vector();
				for (int i= 0; i < cDirEntries; i++) {
					cdh= (CentralDirectoryHeader) cDirList.elementAt(i);
					zip.seek(cdh.localHeaderOffset);
					if (readSignature(zip) == 0) {
						ZipEntry tmpEntry2;
						tmpEntry2= readLocalHeader(zip, tmpEntry, listNested);
						tmpEntry2.crc= cdh.crc32;
						tmpEntry2.compressedSize= cdh.compressedSize;
						tmpEntry2.size= cdh.uncompressedSize;
						itemList.addElement(tmpEntry2);
						if (listNested) {
							Vector entries2;
							if ((entries2= collectNested(zip, tmpEntry2)) != null)
								itemList.addAll(entries2);
						}
					}
				}
			}
		} else {
			return null;
		}
		return itemList;
	}

	/**
	 * Sets the logging manager's shared blockTrace flag; installFull turns it on during an install
	 * and restores the saved value in finally.
	 */
	private static void setBlockTrace(boolean b) {
		jiLogManager.blockTrace= b;
	}

	private static boolean isBlockTrace() {
		return jiLogManager.blockTrace;
	}

	/**
	 * Writes two ints, each little-endian, into the 8 bytes from index: 0x12345678 becomes 78 56
	 * 34 12. GzipWrappedStream uses it for the gzip trailer, CRC-32 first, then size.
	 */
	private static void writeIntPairLE(byte bar[], int index, int value1, int value2) {
		bar[index++]= (byte) ((value1) & 0xFF);
		bar[index++]= (byte) ((value1 & 0xFF00) >> 8);
		bar[index++]= (byte) ((value1 & 0xFF0000) >> 16);
		bar[index++]= (byte) ((value1 & 0xFF000000) >> 24);

		bar[index++]= (byte) ((value2) & 0xFF);
		bar[index++]= (byte) ((value2 & 0xFF00) >> 8);
		bar[index++]= (byte) ((value2 & 0xFF0000) >> 16);
		bar[index++]= (byte) ((value2 & 0xFF000000) >> 24);
	}

	/**
	 * Fills the 10-byte gzip header; the ZIP method number goes straight into the gzip method
	 * byte, and ZIP's deflate method 8 is also gzip's deflate code.
	 */
	private static void writeGzipHeader(byte header[], int compressionPrintVal) {
		// gzip magic bytes (RFC 1952)
		header[0]= 31;
		header[1]= (byte) 139;

		header[2]= (byte) compressionPrintVal; // compression method
		header[3]= 0; // flags

		// Modification time, left at 0
		header[4]= 0;
		header[5]= 0;
		header[6]= 0;
		header[7]= 0;
		header[8]= 0; //XFL Extra Fields -- unset here
		header[9]= 27; //OS field
	}

	/**
	 * Copies one entry's uncompressed data from zip to destination in 16 KB chunks, without
	 * closing destination. A null entry writes nothing, and any exception is printed and not
	 * rethrown.
	 */
	public final void extractEntry(RandomAccessSource zip, ZipEntry entry, OutputStream destination) {
		try {
			if (entry != null) {
				// ZipEntryView holds absolute offsets, so zip must be the outermost source of the
				// archive.
				InputStream is= new ZipEntryView(entry).openStreamFrom(zip);
				int total= 0;
				try {
					int n;
					byte[] buffer= new byte[16384];
					while ((n= is.read(buffer)) != -1) {
						total+= n;
						destination.write(buffer, 0, n);
					}
				} finally {
					is.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same copy as extractEntry, but IOException reaches the caller, where installFull's handlers
	 * decide whether the install fails.
	 */
	private final void copyEntry(RandomAccessSource zip, ZipEntry entry, OutputStream destination) throws IOException {
		InputStream is= new ZipEntryView(entry).openStreamFrom(zip);
		try {
			int n;
			byte[] buffer= new byte[16384];
			while ((n= is.read(buffer)) != -1)
				destination.write(buffer, 0, n);
		} finally {
			is.close();
		}
	}

	/**
	 * mkdirs also creates missing parents; it returns false when the directory already exists, and
	 * callers ignore the result.
	 */
	private static boolean makeDirectories(String dir) {
		File outputFile= new File(dir);
		return outputFile.mkdirs();
	}

	public static boolean isEmpty(String s) {
		return ((s == null) || (s.length() <= 0));
	}

	/**
	 * Lists entries from the open source and wraps each in a ZipEntryView keyed by full or bare
	 * name according to useEntryNameKeys. Hashtable.put lets a later entry replace an earlier one
	 * with the same key, so with bare keys a nested entry can replace an outer one. Returns null
	 * when listing fails.
	 */
	private Hashtable loadEntries() {
		Hashtable h= null;
		ZipEntry zipList[] = collectEntries(source, expandNested);
		boolean trace= jiLogManager.isTrace(jiLogManager.TRACE_ZIPHEADERS);
		if (zipList != null) {
			h= new Hashtable();
			for (int i= 0; i < zipList.length; i++) {
				h.put(useEntryNameKeys ? zipList[i].getFullName() : zipList[i].name, new ZipEntryView(zipList[i]));
				if (trace)
					jiLogManager.logText(logSource, "Zip Header: " + zipList[i].getFullName());
			}
		}
		return h;
	}

	/**
	 * Get an entry by name
	 */
	public ZipEntryView getEntry(String entryName) {
		// Exact, case-sensitive lookup with the same key form that loadEntries used.
		if (entryIndex != null)
			return (ZipEntryView) entryIndex.get(entryName);
		else
			return null;
	}

	public boolean hasEntry(String entryName) {
		return (entryIndex == null) ? false : (entryIndex.get(entryName) != null);
	}

	/**
	 * Get an open input stream on an entry
	 */
	public InputStream getEntryStream(String entryName) throws IOException {
		ZipEntryView entry= getEntry(entryName);
		// Returns null when no entry has that key.
		return (entry != null) ? entry.openStream() : null;
	}

	/**
	 * Get the file this Zip archive represents
	 */
	public File getFile() {
		// Builds a new File from the stored path on each call; null before open.
		return (zipPath == null) ? null : new File(zipPath);
	}

	/**
	 * Is the underlying zip file in memory?
	 */
	public boolean isInMemory() {
		// false when no source is open.
		return (source instanceof MemoryRandomAccess);
	}

	/**
	 * Release the memory if the zip is from an in memory source
	 */
	public void releaseMemory() throws IOException {
		// Swaps an in-memory source for a file source on the same path; entry views keep working
		// because their offsets are file positions that the memory copy mirrors byte for byte. On
		// failure the archive is closed and the exception rethrown.
		if (source instanceof MemoryRandomAccess) {
			try {
				source.close();
				openSource(false);
			} catch (IOException ex) {
				jiLogManager.logText(logSource, "Unable to release zip memory: " + ex.getMessage());
				close();
				throw ex;
			}
		}
	}

	/**
	 * Returns top-level entry names in archive order, or null when listing fails.
	 */
	public static final String[] listNames(String zipFile) throws IOException {
		ZipEntry list[] = listEntries(zipFile);
		String results[] = null;
		if (list != null) {
			results= new String[list.length];
			for (int i= 0; i < list.length; i++)
				results[i]= list[i].name;
		}
		return results;
	}

	public static final boolean install(String loggingSource, String archivePath, String destinationDir, RandomAccessFile flatFileList, ProgressListener pl, String configCaption, boolean skipMetaInf) {
		// Installs every entry with file dates preserved, no version list, no filter and no guard
		// object, appending each installed path to flatFileList.
		return installFull(archivePath, destinationDir, configCaption, false, loggingSource, false, skipMetaInf, pl, true, false, true, null, null, flatFileList);
	}

	/**
	 * Install files from an archive.
	 */
	public static final boolean installLogged(String archivePath, String destinationDir, String configCaption, boolean trackChanges, Object dataType, String sourceTag,
			boolean isDataSetOp, boolean skipMetaInf, ProgressListener pl) {
		// Same as installPreserveDates with file dates left unset.
		return installPreserveDates(archivePath, destinationDir, configCaption, trackChanges, dataType, sourceTag, isDataSetOp, skipMetaInf, pl, false);
	}

	/**
	 * Install files from an archive.
	 */
	public static final boolean installPreserveDates(String archivePath, String destinationDir, String configCaption, boolean trackChanges, Object jeniFile, String sourceTag,
			boolean isDataSetOp, boolean skipMetaInf, ProgressListener pl, boolean preserveFileDates) {
		// Forwards with rootDirOnly false.
		return installFlat(archivePath, destinationDir, configCaption, trackChanges, jeniFile, sourceTag, isDataSetOp, skipMetaInf, pl, preserveFileDates, false);
	}

	public static final boolean installFlat(String archivePath, String destinationDir, String configCaption, boolean trackChanges, Object dataFile, String sourceTag,
			boolean isDataSetOp, boolean skipMetaInf, ProgressListener pl, boolean preserveFileDates, boolean rootDirOnly) {
		// Calls installFull with no file filter, no guard and no flat list; sourceTag becomes the
		// logging tag.
		return installFull(archivePath, destinationDir, configCaption, trackChanges, sourceTag, isDataSetOp, skipMetaInf, pl, preserveFileDates, rootDirOnly, false, null, null,
				null);
	}

	/**
	 * Installs files from a zip archive into the given destination directory.
	 * 
	 * @param archivePath
	 *          Location of the zip archive
	 * @param destinationDir
	 *          Directory the files are installed to
	 * @param configCaption
	 *          Caption passed to the progress listener. If null, no start notice
	 *          is sent.
	 * @param logSource
	 *          Source tag for exception logging
	 * @param listFiles
	 *          List of files to install. If null, all files in archive will be
	 *          installed.
	 */
	public static final boolean installFull(String archivePath, String destinationDir, String configCaption, boolean trackChanges, String logSource, boolean isDataSetOp,
			boolean skipMetaInf, ProgressListener pl, boolean preserveFileDates, boolean rootDirOnly, boolean useDllGuard, String[] listFiles, ExtractGuard dllGuard, RandomAccessFile flatFileList) {
		// The result is true only when listing found entries and no exception escaped the loop;
		// skipped entries do not change it.
		boolean rc= true, saveBlockTrace= isBlockTrace();
		RandomAccessSource jeniList= null, inputZip= null;
		Hashtable listFilesHash= null;
		String standardName= "vlocal.v1";
		// Names in listFiles act as an exact-match filter on entry names.
		if (listFiles != null) {
			listFilesHash= new Hashtable();
			for (int i= 0; i < listFiles.length; i++)
				listFilesHash.put(listFiles[i], listFiles[i]);
		}
		try {
			saveBlockTrace= isBlockTrace();
			setBlockTrace(true);
			// The listing opens and closes its own source; the copies below read through a second
			// source, inputZip.
			ZipEntry zipList[] = listEntries(archivePath);
			if (zipList == null)
				rc= false;
			if (zipList != null) {
				boolean installThis;
				// An archive with no entries counts as a failure.
				if (zipList.length == 0)
					rc= false;
				else {
					// Destination gets forward slashes and a trailing slash so entry names can be
					// appended directly.
					destinationDir= StartupUtil.replaceAll(destinationDir, "\\", "/");
					if (!destinationDir.endsWith("/"))
						destinationDir+= "/";
					String name;
					int counter= 0;
					boolean abort= false;
					if ((configCaption != null) && (pl != null) && (zipList.length > 0))
						pl.notifyStart(configCaption, true);
					inputZip= new FileRandomAccess(archivePath, "r");
					// This instance exists so copyEntry can build ZipEntryView objects, which need
					// an enclosing archive; its logSource tags their trace output.
					ZipArchive zip= new ZipArchive(logSource);

					if (isDataSetOp) {
						try {
							String curVersionName= destinationDir + "/" + standardName;
							// The existing list is read, reopened read-write and written back,
							// leaving the pointer at its end so each installed path is appended
							// after the old ones. A failure is logged and the install goes on
							// without the list.
							if (trackChanges) {
								// Reopen the version list for writing, keeping its current contents
								jeniList= new FileRandomAccess(curVersionName, "r");
								byte[] contents= new byte[(int) jeniList.length()];
								jeniList.read(contents);
								jeniList.close();
								jeniList= new FileRandomAccess(curVersionName, "rw");
								jeniList.write(contents);
							}
						} catch (IOException ex) {
							jiLogManager.handleException(logSource, ex);
						}
					}
					// Progress is reported about every twentieth of the entries: for 100 entries
					// fileInc is 5, giving notices at 5%, 10% and so on. With fewer than 20
					// entries it is 0 and every entry sends a notice, 10%, 20% and so on for 10
					// entries.
					int fileInc= zipList.length / 20;
					while (!abort && (counter < zipList.length)) {
						// Entries with empty names are skipped but still counted for progress.
						if (!isEmpty(name= zipList[counter].name)) {
							if ((listFilesHash != null) && !listFilesHash.containsKey(name)) {
								counter++;
								continue;
							}
							installThis= true;
							/* assume filenames are paths from install root */
							String curFileName= destinationDir + name.trim();
							destinationDir= StartupUtil.replaceAll(destinationDir, "//", "/");
							// Matching is case-insensitive over the whole path, destination
							// included, so a destination containing "meta-inf" skips every entry.
							if (skipMetaInf) {
								if (curFileName.toLowerCase().indexOf("meta-inf") >= 0)
									installThis= false;
								if (curFileName.toLowerCase().indexOf("package cache") >= 0)
									installThis= false;
							}
							// Keeps only plain files at the top level: "a.txt" installs, while
							// "d/a.txt" and "d/" do not.
							if (rootDirOnly) {
								if (zipList[counter].name.endsWith("/"))
									installThis= false;
								else if (new File(zipList[counter].name).getParent() != null)
									installThis= false;
							}
							// Both the file and its folder must resolve inside the destination
							// after canonicalisation, so a name such as "../x.txt" is skipped.
							// Canonicalising can throw IOException, which fails the whole install.
							if (installThis && (!isInsideDirectory(destinationDir, curFileName)
									|| !isInsideDirectory(destinationDir, parentDirectory(curFileName))))
								installThis= false;
							if (installThis) {
								ZipArchive 
								.makeDirectories(new File(curFileName).getParent());
								// A zero-size name ending in "/" is a directory entry and only
								// creates the folder.
								if ((zipList[counter].compressedSize == 0) && zipList[counter].name.endsWith("/")) {
									ZipArchive.makeDirectories(curFileName);
								} else {
									try {
										OutputStream f= new FileOutputStream(curFileName);
										try {
											zip.copyEntry(inputZip, zipList[counter], f);
										} finally {
											f.close();
										}
									} catch (FileNotFoundException fex) {
										if ((dllGuard != null) && useDllGuard) {
											if (!dllGuard.isCheckEnabled()) {
												if (jiLogManager.isTrace(jiLogManager.TRACE_REP))
													jiLogManager.logText(logSource, "Requested to check if file is already loaded in process but disabled by param");
												throw fex;
											}
											if (jiLogManager.isTrace(jiLogManager.TRACE_REP))
												jiLogManager.logText(logSource, "Testing if undeletable file (" + curFileName + ") is a DLL in this process: " + fex.getMessage());
											if (!dllGuard.isLoadedInProcess(curFileName))
												throw fex;
										} else
											throw fex;
									}
									if (preserveFileDates) {
										try {
											// DOS date in the high word, DOS time in the low word
											long tempdate= zipList[counter].modTime | zipList[counter].modDate << 16;
											setModified(curFileName,
													new Date((int) (80 + ((tempdate >> 25) & 0x7F)), (int) ((tempdate >> 21) & 0xF) - 1, (int) (tempdate >> 16) & 0x1F, (int) (tempdate >> 11) & 0x1F,
															(int) (tempdate >> 5) & 0x3F, (int) (tempdate << 1) & 0x3E).getTime());
										} catch (Exception ex) {
											jiLogManager.handleException(logSource, ex);
										}
									}
								}
								// Paths are written with CRLF endings in the platform default
								// encoding, for directory entries and guard-skipped files as well.
								if (flatFileList != null)
									flatFileList.write((curFileName + "\r\n").getBytes());
								if (jeniList != null)
									jeniList.write((curFileName + "\r\n").getBytes());
							}
						}
						counter++;
						// Counts down to the next progress notice and resets the step after each
						// one.
						if (--fileInc <= 0) {
							fileInc= zipList.length / 20;
							if (pl != null)
								pl.notifyProgress(100 * counter / zipList.length);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop, logs its message, or toString when the message is
			// empty, and makes the result false; files already written stay in place.
			String em= e.getMessage();
			if (isEmpty(em))
				em= e.toString();
			jiLogManager.logText(logSource, em);
			jiLogManager.handleException(logSource, e);
			rc= false;
			jiLogManager.logText(logSource, "Install failed source: " + archivePath);
			jiLogManager.logText(logSource, "Install failed destination: " + destinationDir);
		} finally {
			// Closes the install's own sources quietly and restores the trace flag; flatFileList
			// belongs to the caller and stays open.
			if (inputZip != null) {
				try {
					inputZip.close();
				} catch (Exception ex) {
				}
			}
			if (jeniList != null) {
				try {
					jeniList.close();
				} catch (Exception ex) {
				}
			}
			setBlockTrace(saveBlockTrace);
		}
		return rc;
	}

	/**
	 * Compares canonical paths, so "." and ".." are resolved first; true when the target equals
	 * dir or starts with dir plus a separator, so "/dest" does not contain "/destination/x".
	 */
	private static boolean isInsideDirectory(String dir, String fileName) throws IOException {
		String base= new File(dir).getCanonicalPath();
		String target= new File(fileName).getCanonicalPath();
		String prefix= base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private static void setModified(String fileName, long milliseconds) {
		File modFile= new File(fileName);
		// The result of setLastModified is ignored.
		modFile.setLastModified(milliseconds);
	}

	/**
	 * Class to hold information from the local file header and actual entry data
	 */
	public static class ZipEntry {
		/** Entry name */
		public String name;
		/**
		 * Position just after the local header signature.
		 */
		int localHeaderOffset;
		int versionNeeded;
		int flags;
		int method;
		int modTime;
		int modDate;
		int crc;
		/**
		 * Used to skip the entry's data during a scan and as the length of its stream.
		 */
		int compressedSize;
		int size;
		int nameLength;
		int extraLength;
		byte[] extra;
		/**
		 * Relative to the source the header was read from, which is the slice for nested entries.
		 */
		int dataOffset;
		/**
		 * True for a stored entry whose data begins with a local header; only set when nested
		 * checking was requested.
		 */
		boolean nested;
		/**
		 * The entry whose data holds this one; null at top level.
		 */
		ZipEntry parent;

		/**
		 * Get the absolute position of the data within the outermost
		 * RandomAccessSource
		 */
		public int getAbsoluteDataOffset() {
			// Adds every ancestor's dataOffset: an outer entry with data at 100 holding a nested
			// entry with data at 50 gives 150.
			int rc= dataOffset;
			if (parent != null)
				rc+= parent.getAbsoluteDataOffset();
			return rc;
		}

		/**
		 * Get full name as ancestor1!/ancestor2!/your zip entry name
		 */
		public String getFullName() {
			// An entry inner.txt inside lib.zip gives "lib.zip!/inner.txt".
			String rc= name;
			if (parent != null)
				rc= parent.getFullName() + "!/" + name;
			return rc;
		}
	}

	/** Data descriptor paired with files whose header was generated as they */
	/** were added to the archive. */
	static class DataDescriptor {
		/** The file's data descriptor's position in the zip archive. */
		int offset;
		int crc;
		int compressedSize;
		int size;
	}

	/** Central directory header identifying a file archive's contents. */
	static class CentralDirectoryHeader {
		/** Version of Zip for compressor */
		int versionMadeBy;
		/** Version of zip required for decompression */
		int versionNeeded;
		/** Bit encoded characteristics */
		int flags;
		/** compression method */
		int method;
		/** time last modified */
		int modTime;
		/** Date last modified */
		int modDate;
		/** crc of uncompressed data */
		int crc32;
		/** Size of compressed data */
		int compressedSize;
		/** Size of uncompressed data */
		int uncompressedSize;
		/** Filename length */
		int fileNameLength;
		/** Extra data field length */
		int extraLength;
		/** comment length */
		int commentLength;
		/** Disk number start */
		int diskNumberStart;
		/** internal file attributes */
		int internalAttributes;
		/** external file attributes */
		int externalAttributes;
		/** Relative offset of local header */
		int localHeaderOffset;
		/** File name */
		String fileName;
		/** Extra field data of this header */
		byte[] extra;
		String comment;
	}

	/** End of central directory record. */
	static class EndOfCentralDirectory {
		/**
		 * Filled by readEndRecord in record order; collectFromCentralDirectory reads the same
		 * layout field by field instead of through this class.
		 */
		int diskNumber;
		int diskWithCentralDir;
		int entriesOnDisk;
		int totalEntries;
		int centralDirSize;
		int centralDirOffset;
		int commentLength;
		String comment;
	}

	/**
	 * Presents a portion of an open RandomAccessSource as a data source
	 */
	static class SlicedRandomAccess implements RandomAccessSource {
		/**
		 * Shared with the caller and not closed here; every position of the slice is this source's
		 * position minus offset.
		 */
		private RandomAccessSource source;

		private long offset;

		private long length;

		public SlicedRandomAccess(RandomAccessSource in, long offset, long len) throws FileNotFoundException {
			source= in;
			this.offset= offset;
			length= len;
			try {
				// Construction moves the parent's pointer to the slice start; a seek failure is
				// reported as FileNotFoundException.
				seek(0);
			} catch (IOException ioex) {
				throw new FileNotFoundException();
			}
		}

		public int read(byte[] buf) throws IOException {
			return read(buf, 0, buf.length);
		}

		public void seek(long pos) throws IOException {
			source.seek(offset + pos);
		}

		public void close() throws IOException {
			// Only rewinds to the slice start; the parent source stays open.
			seek(0);
		}

		public long getFilePointer() throws IOException {
			// Derived from the parent's pointer on each call, so reads made directly through the
			// parent move it too.
			return source.getFilePointer() - offset;
		}

		public long length() throws IOException {
			return length;
		}

		public void write(byte[] b) throws IOException {
			// The slice is read-only: both write methods always throw.
			throw new IOException();
		}

		public int read() throws IOException {
			return (getFilePointer() >= length) ? -1 : source.read();
		}

		public boolean isMemoryBacked() {
			return source.isMemoryBacked();
		}

		public int read(byte[] buf, int off, int len) throws IOException {
			if (getFilePointer() >= length)
				return -1;
			else {
				// Clamps to the bytes left in the slice: length 100 at relative position 90 with
				// len 50 reads at most 10.
				long l= Math.min(len, length - getFilePointer());
				return source.read(buf, off, (int) l);
			}
		}

		public void write(byte[] b, int off, int len) throws IOException {
			throw new IOException();
		}
	}

	/**
	 * Presents a range of a RandomAccessSource as an input stream.
	 */
	public final class EntryDataStream extends InputStream {
		/**
		 * Positions are absolute in the source; the stream keeps its own position and seeks before
		 * each read, so several streams can share one source.
		 */
		private RandomAccessSource source;
		private long position;
		private long mark;
		private long end;

		public EntryDataStream(RandomAccessSource source, long beginning, long length) throws IOException {
			super();
			this.source= source;
			position= beginning;
			end= beginning + length;
			mark= 0;
			this.source.seek(beginning);
		}

		public int available() {
			// Bytes left in the range, cast to int.
			return (int) (end - position);
		}

		public void close() {
			/* noop */
		}

		public int read() throws IOException {
			// Seek and read happen under the source's lock, so another stream cannot move the
			// pointer between them.
			synchronized (source) {
				if (position < end) {
					source.seek(position);
					position++;
					return source.read();
				} else {
					return -1;
				}
			}
		}

		public int read(byte[] into, int offset, int len) throws IOException {
			// only copy as much as we have left
			if (len > available())
				len= available();
			// Stays -1 when the range is used up, signalling end of stream.
			int nread= -1;
			if (available() > 0) {
				synchronized (source) {
					source.seek(position);
					nread= source.read(into, offset, len);
				}
			}
			if (nread > 0)
				position+= nread;
			return nread;
		}

		/**
		 * Skip within the remaining data of the range
		 */
		public long skip(long skip) throws IOException {
			// Clamped to the bytes left in the range.
			skip= Math.min(skip, available());
			position+= skip;
			source.seek(position);
			return skip;
		}

		public synchronized void mark(int readlimit) {
			// Stores an absolute position; readlimit is ignored because any earlier position can
			// be sought again.
			mark= position;
		}

		public synchronized void reset() throws IOException {
			position= mark;
			source.seek(position);
		}

		public boolean markSupported() {
			return true;
		}
	}

	/**
	 * Non-static so openStream reads through the enclosing archive's current source field. Copies
	 * the ZipEntry values at construction, with offset absolute in the outermost source.
	 */
	public class ZipEntryView {
		int crc, size, compression, offset, compressedSize;
		String name;

		public ZipEntryView(ZipArchive.ZipEntry entry) {
			name= entry.getFullName();
			compression= entry.method;
			offset= entry.getAbsoluteDataOffset();
			compressedSize= entry.compressedSize;
			crc= entry.crc;
			size= entry.size;
		}

		/**
		 * Construct an uncompressing inputstream for the contents
		 */
		public InputStream openStream() throws IOException {
			// Reads through the archive's source field as it is now, which releaseMemory may have
			// swapped.
			return openStreamFrom(source);
		}

		/**
		 * Construct an uncompressing inputstream for the contents from a given data
		 * source
		 */
		public InputStream openStreamFrom(RandomAccessSource source) throws IOException {
			return openStreamFromRaw(source, false);
		}

		/**
		 * Stored entries (method 0) stream their bytes unchanged over compressedSize, which equals
		 * size for them; other methods get gzip framing, and asGzip true returns that gzip-format
		 * stream instead of inflated data.
		 */
		public InputStream openStreamFromRaw(RandomAccessSource source, boolean asGzip) throws IOException {
			if (jiLogManager.isTrace(jiLogManager.TRACE_LOAD))
				jiLogManager.logText(logSource, "Retrieving file " + name + " with compression " + compression + " uncompressed size: " + size + " compressed size "
						+ compressedSize);
			if (compression != 0) {
				InputStream is= new EntryDataStream(source, offset, compressedSize);
				// Buffering cuts the number of reads and seeks, since EntryDataStream seeks before
				// each read.
				is= new BufferedInputStream(is, 16384);
				is= new GzipWrappedStream(is, compression, crc, size);
				return asGzip ? is : new GZIPInputStream(is);
			} else
				return new EntryDataStream(source, offset, compressedSize);
		}
	}

	/**
	 * Makes the raw deflate data of a ZIP entry read like a gzip file: a 10-byte header before it
	 * and an 8-byte trailer of CRC-32 and uncompressed size after it, so GZIPInputStream can
	 * inflate the data and check both values.
	 */
	private class GzipWrappedStream extends FilterInputStream {
		InputStream header;
		InputStream trailer;

		public GzipWrappedStream(InputStream in, int compression, int crc, int size) {
			super(in);
			header= buildHeader(compression);
			trailer= buildTrailer(crc, size);
		}

		private InputStream buildHeader(int compression) {
			byte[] b= new byte[10];
			writeGzipHeader(b, compression);
			return new ByteArrayInputStream(b);
		}

		private InputStream buildTrailer(int crc, int size) {
			byte[] b= new byte[8];
			writeIntPairLE(b, 0, crc, size);
			return new ByteArrayInputStream(b);
		}

		public long skip(long n) throws IOException {
			// Skips through header, body and trailer in that order, each part taking what remains
			// of n.
			long count= header.skip(n);
			count= (count < n) ? count + super.skip(n - count) : count;
			count= (count < n) ? count + trailer.skip(n - count) : count;
			return count;
		}

		public int read(byte[] b, int offset, int length) throws IOException {
			if (b == null)
				throw new NullPointerException();
			if ((offset < 0) || (offset > b.length) || length < 0 || (offset + length) > b.length || ((offset + length) < 0))
				throw new IndexOutOfBoundsException();
			else if (length == 0)
				return 0;
			// Each call reads from only one part: the header until its read returns -1, then the
			// body, then the trailer, and returns that part's count.
			int c= 0, bytesRead= 0;
			if ((c= header.read(b, offset, length)) == -1) {
				if ((c < length) && (c != -1)) {
					offset+= c;
					length-= c;
					bytesRead+= c;
				}
				if ((c= super.read(b, offset, length)) == -1) {
					if ((c < length) && (c != -1)) {
						offset+= c;
						length-= c;
						bytesRead+= c;
					}
					if ((c= trailer.read(b, offset, length)) == -1)
						return (-1);
					else
						bytesRead+= c;
				}
			}
			return c;
		}

		public int read() throws IOException {
			int c;
			// Single bytes come from the header first, then the body, then the trailer.
			if ((c= header.read()) == -1) {
				if ((c= super.read()) == -1)
					c= trailer.read();
			}
			return c;
		}

		public int available() throws IOException {
			// Counts only the body, not header or trailer bytes left.
			return super.available();
		}

		public synchronized void mark(int readlimit) {
			// Only the body stream's position is marked and reset.
			super.mark(readlimit);
		}

		public synchronized void reset() throws IOException {
			super.reset();
		}
	}
}
