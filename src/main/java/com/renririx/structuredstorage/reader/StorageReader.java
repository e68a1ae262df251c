package com.renririx.structuredstorage.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.renririx.structuredstorage.common.StorageException;

/**
 * Reads a compound file (OLE2 structured storage) through POIFS. Entries are named by their
 * full path with backslashes, the root being "\", for example "\ObjectPool\_123\\u0001Ole".
 */
public class StorageReader {

	protected POIFSFileSystem fileSystem;
	/** full path of every storage and stream, in directory order; streams map to their entry */
	protected LinkedHashMap entries = new LinkedHashMap();

	public StorageReader(InputStream in) {
		try {
			fileSystem = new POIFSFileSystem(in);
			index(fileSystem.getRoot(), "\\");
		} catch (IOException e) {
			throw new StorageException("Not a readable compound file: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new StorageException("Damaged compound file: " + e, e);
		}
	}

	public StorageReader(File file) {
		this(openFile(file));
	}

	public StorageReader(String fileName) {
		this(new File(fileName));
	}

	private static InputStream openFile(File file) {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new StorageException("Cannot open " + file + ": " + e.getMessage(), e);
		}
	}

	private void index(DirectoryEntry dir, String path) {
		for (Iterator it = dir.getEntries(); it.hasNext();) {
			Entry e = (Entry) it.next();
			String name = path + e.getName();
			if (e instanceof DirectoryEntry) {
				entries.put(name, null);
				index((DirectoryEntry) e, name + "\\");
			} else if (e instanceof DocumentEntry) {
				entries.put(name, e);
			}
		}
	}

	private static String fullPath(String path) {
		return path.startsWith("\\") ? path : "\\" + path;
	}

	/**
	 * @return whether a stream of that path (with or without the leading backslash) exists
	 */
	public boolean hasStream(String path) {
		return entries.get(fullPath(path)) != null;
	}

	/**
	 * Reads the whole stream into memory.
	 * @throws StorageException when there is no such stream or it cannot be read
	 */
	public StreamReader openStream(String path) {
		String name = fullPath(path);
		DocumentEntry entry = (DocumentEntry) entries.get(name);
		if (entry == null)
			throw new StorageException("No stream " + name);
		byte[] data = new byte[entry.getSize()];
		DocumentInputStream in = null;
		try {
			in = new DocumentInputStream(entry);
			in.readFully(data);
		} catch (IOException e) {
			throw new StorageException("Cannot read stream " + name + ": " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new StorageException("Damaged stream " + name + ": " + e, e);
		} finally {
			if (in != null)
				in.close();
		}
		return new StreamReader(name, data);
	}

	/**
	 * @return the full paths of all storages and streams
	 */
	public Collection getEntryPaths() {
		return new ArrayList(entries.keySet());
	}

	/**
	 * @return the full paths of all streams
	 */
	public Collection listEntries() {
		ArrayList names = new ArrayList();
		for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
			Object name = it.next();
			if (entries.get(name) != null)
				names.add(name);
		}
		return names;
	}

	public void close() {
		try {
			if (fileSystem != null)
				fileSystem.close();
		} catch (IOException e) {
		}
		fileSystem = null;
	}
}
