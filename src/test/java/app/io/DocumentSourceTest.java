package app.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The document stream the decoders read through. */
class DocumentSourceTest {

    @TempDir
    File dir;

    @Test
    void readFillsTheRequestAcrossItsBuffer() throws Exception {
        byte[] data = new byte[30000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File f = new File(dir, "d.bin");
        Files.write(f.toPath(), data);
        DocumentSource ds = new DocumentSource(f.getPath(), false, true, 1000, false, "src-test");
        try {
            ds.seek(10);
            assertEquals((byte) 70, (byte) ds.read()); // fills the buffer from 10
            byte[] b = new byte[20000];
            assertEquals(20000, ds.read(b, 0, b.length)); // one call returns all of it
            for (int i = 0; i < b.length; i++) assertEquals(data[11 + i], b[i], "byte " + i);
            ds.seek(29990);
            assertEquals(10, ds.read(b, 0, 100));
            assertEquals(-1, ds.read(b, 0, 100));
        } finally {
            ds.close();
        }
    }

    @Test
    void linesEndAtLfCrOrCrLf() throws Exception {
        File f = new File(dir, "l.txt");
        Files.write(f.toPath(), "one\r\ntwo\rthree\nfour".getBytes("ISO-8859-1"));
        DocumentSource ds = new DocumentSource(f.getPath(), false, true, 0, false, "src-test");
        try {
            assertEquals("one", ds.readFirstLine());
            assertEquals("two", ds.readLine());
            assertEquals("three", ds.readLine());
            assertEquals("four", ds.readLine());
            assertNull(ds.readLine());
        } finally {
            ds.close();
        }
    }
}
