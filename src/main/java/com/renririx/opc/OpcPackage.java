package com.renririx.opc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An Office Open XML package: the parts of a ZIP file, read into memory.
 */
public class OpcPackage {
	private final HashMap parts = new HashMap();

	/**
	 * Reads every part of the package. Throws when the stream is no ZIP file or holds no
	 * [Content_Types].xml.
	 */
	public OpcPackage(InputStream stream) throws IOException {
		ZipInputStream zip = new ZipInputStream(stream);
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (entry.isDirectory())
				continue;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int n;
			while ((n = zip.read(buffer)) > 0)
				data.write(buffer, 0, n);
			parts.put(entry.getName(), data.toByteArray());
		}
		if (!parts.containsKey("[Content_Types].xml"))
			throw new IOException("Not an Office Open XML package");
	}

	/**
	 * The name of the part that a name or relationship target points at: leading "/" and "../"
	 * steps are dropped, and a name not found as it is is matched against the ends of the part
	 * names (so "media/image1.png" finds "word/media/image1.png"). Null when there is none.
	 */
	public String resolvePartName(String name) {
		if (name == null)
			return null;
		String n = name.replace('\\', '/');
		while (n.startsWith("/") || n.startsWith("./") || n.startsWith("../"))
			n = n.substring(n.indexOf('/') + 1);
		if (parts.containsKey(n))
			return n;
		String best = null;
		for (Iterator it = parts.keySet().iterator(); it.hasNext();) {
			String part = (String) it.next();
			if ((part.endsWith("/" + n) || part.equalsIgnoreCase(n))
					&& (best == null || part.length() < best.length()
							|| (part.length() == best.length() && part.compareTo(best) < 0)))
				best = part;
		}
		return best;
	}

	/** A stream over the part, or null when the package has no such part. */
	public InputStream getPartStream(String name) {
		String part = resolvePartName(name);
		if (part == null)
			return null;
		return new ByteArrayInputStream((byte[]) parts.get(part));
	}
}
