/*
 * Opens an embedded object's storage under ObjectPool, naming it from the object id held in a
 * run's property modifiers. The constructor reads the Ole stream for the linked flag and the
 * version. For an object that is not linked, it goes on to the CompObj stream for three strings
 * and opens every stream under the object's storage into a map keyed by stream name. All of this
 * runs once, in the constructor.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import java.util.Collection;
import java.util.Hashtable;

import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.SprmContainer;
import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StorageReader;
import com.renririx.util.ByteUtils;

public class ObjectPoolReader {

	public int version;
	public boolean isLinked;

	private StorageReader storage;
	private String storagePath;
	private Hashtable streams;
	private Object progId;
	private String className;
	private String displayName;
	String objectId;

	public ObjectPoolReader(ToggleFlagRecord toggleFlagRecord,
			StorageReader storage) {
		this.storage = storage;
		this.objectId = findObjectId(toggleFlagRecord);
		// The \1 escape is the character 0x01 that begins both stream names.
		storagePath = "\\ObjectPool\\" + this.objectId + "\\";
		readOleStream(storagePath + "\1Ole");
	}

	private void readOleStream(String oleStreamPath) {
		LittleEndianReader oleStream = new LittleEndianReader(
				storage.openStream(oleStreamPath));
		// The first 4 bytes are skipped, and the flag test with mask 1 on the next int marks a
		// linked object.
		oleStream.readBytes(4);
		isLinked = ByteUtils.isFlagSet(oleStream.readInt(), 1);
		version = oleStream.readInt();

		if (!isLinked) {
			readObjectStreams(storagePath + "\1CompObj");
		}

	}

	private void readObjectStreams(String compObjStreamPath) {
		LittleEndianReader reader = new LittleEndianReader(
				storage.openStream(compObjStreamPath));
		// 28 header bytes are skipped before the three length-prefixed strings, which are read in
		// order.
		reader.readBytes(28);
		this.progId = readPrefixedString(reader);
		this.className = readPrefixedString(reader);
		this.displayName = readPrefixedString(reader);

		streams = new Hashtable();
		for (String name : (Collection<String>) storage.listEntries()) {
			// Only entries whose full name starts with this object's path are kept, keyed by the
			// part after the last backslash.
			if (name.indexOf(storagePath) == 0) {
				streams.put(name.substring(name.lastIndexOf("\\") + 1),
						storage.openStream(name));
			}
		}

	}

	public static String readPrefixedString(LittleEndianReader reader) {
		byte[] bt = new byte[4];
		reader.readFully(bt, 0, 4);

		// A length of 0 or below returns null. Otherwise the bytes are read in chunks of at most
		// 4096, each widened to a char from 0 to 255, so a length of 5 reads 5 bytes into 5 chars.
		int length = ByteUtils.readInt(bt, 0);

		if (length > 0) {
			StringBuilder result = new StringBuilder();
			byte[] buf = new byte[Math.min(length, 4096)];
			int remaining = length;
			while (remaining > 0) {
				int n = Math.min(remaining, buf.length);
				reader.readFully(buf, 0, n);
				for (int i = 0; i < n; i++)
					result.append((char) (buf[i] & 0xFF));
				remaining -= n;
			}

			return result.toString();
		} else
			return null;
	}

	private String findObjectId(ToggleFlagRecord toggleFlagRecord) {
		String objectId = null;
		for (int i = 0; i < ((SprmContainer) toggleFlagRecord).sprms.size(); i++) {
			Sprm sprm = (Sprm) ((SprmContainer) toggleFlagRecord).sprms.get(i);
			// Opcode 27139 carries the object id. The first match wins, and no match leaves the id
			// null.
			if (sprm.opcode == 27139) {
				objectId = "_" + ByteUtils.readInt(sprm.operand, 0);
				break;
			}
		}
		return objectId;
	}

}
