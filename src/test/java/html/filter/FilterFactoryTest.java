/*
 * Checks which filter FilterFactory picks for a file's bytes. Each case writes the bytes to a
 * temporary file and wraps it in a DocumentSource. It then reports the class name of the filter
 * selectFilter returns, or null when none is returned.
 */
package html.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.io.DocumentSource;

/** The choice of filter: by content first, text last, nothing for data no filter reads. */
class FilterFactoryTest {

    @TempDir
    File dir;

    private String chosen(String name, byte[] content) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), content);
        DocumentSource ds = new DocumentSource(f.getPath(), false, true, 0, false, "choice-test");
        try {
            ImageFilter filter = FilterFactory.selectFilter(ds, f.getPath(), null, null, true, null, null, "choice-test");
            return filter == null ? null : filter.getClass().getName();
        } finally {
            // The source is closed in finally, so the file is released even when selectFilter
            // throws.
            ds.close();
        }
    }

    @Test
    void contentDecidesBeforeTheName() throws Exception {
        byte[] gif = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';' };
        // A picture signature wins over a .txt name.
        assertEquals("app.decode.PictureFilter", chosen("picture.txt", gif));
        assertEquals("app.decode.TextFilter", chosen("readme", "plain words\r\nand a second line\n".getBytes("ISO-8859-1")));
        // Even a single printable byte is enough for the text filter.
        assertEquals("app.decode.TextFilter", chosen("empty-named.txt", "x".getBytes("ISO-8859-1")));
    }

    @Test
    void dataNoFilterReadsGetsNone() throws Exception {
        byte[] junk = new byte[600];
        // The series i * 31 + 7 wraps modulo 256, so 600 bytes of varied values form no header
        // that any filter accepts.
        for (int i = 0; i < junk.length; i++) junk[i] = (byte) (i * 31 + 7);
        junk[3] = 0;
        assertNull(chosen("broken.tif", junk));
        // a TIFF header whose first directory lies past the end is no TIFF page
        assertNull(chosen("cut.tif", new byte[] { 'M', 'M', 0, 42, 0, 0, 7, 0, 1, 2, 3, 0 }));
    }
}
