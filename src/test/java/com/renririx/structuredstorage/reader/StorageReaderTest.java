package com.renririx.structuredstorage.reader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

import com.renririx.structuredstorage.common.StorageException;

class StorageReaderTest {

	private static byte[] compoundFile() throws Exception {
		POIFSFileSystem fs = new POIFSFileSystem();
		byte[] big = new byte[10000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		fs.createDocument(new ByteArrayInputStream(big), "WordDocument");
		DirectoryEntry pool = fs.getRoot().createDirectory("ObjectPool");
		pool.createDirectory("_1").createDocument("\u0001Ole", new ByteArrayInputStream(new byte[] { 1, 0, 0, 0, 2, 0, 0, 0 }));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.writeFilesystem(out);
		fs.close();
		return out.toByteArray();
	}

	@Test
	void readsStreamsByPathAndLittleEndianValues() throws Exception {
		StorageReader reader = new StorageReader(new ByteArrayInputStream(compoundFile()));
		assertTrue(reader.listEntries().contains("\\ObjectPool\\_1\\\u0001Ole"));
		assertTrue(reader.getEntryPaths().contains("\\ObjectPool"));
		StreamReader word = reader.openStream("WordDocument");
		assertEquals(10000, word.getLength());
		LittleEndianReader le = new LittleEndianReader(word);
		word.seek(4096, 0);
		assertEquals(((byte) 4096) & 0xff | ((4097 & 0xff) << 8), le.readUnsignedShort());
		StreamReader ole = reader.openStream("\\ObjectPool\\_1\\\u0001Ole");
		LittleEndianReader r = new LittleEndianReader(ole);
		assertEquals(1, r.readInt());
		assertEquals(2L, r.readUnsignedInt());
		assertThrows(IndexOutOfBoundsException.class, r::readByte);
	}

	@Test
	void missingStreamAndTruncatedFileFail() throws Exception {
		byte[] file = compoundFile();
		StorageReader reader = new StorageReader(new ByteArrayInputStream(file));
		assertThrows(StorageException.class, () -> reader.openStream("1Table"));
		assertNull(new Storage(new ByteArrayInputStream(file)).getStream("\\\u0005SummaryInformation"));
		byte[] truncated = Arrays.copyOf(file, 3000);
		assertThrows(StorageException.class, () -> new StorageReader(new ByteArrayInputStream(truncated)).openStream("WordDocument"));
		assertThrows(StorageException.class, () -> new StorageReader(new ByteArrayInputStream(new byte[100])));
	}
}
