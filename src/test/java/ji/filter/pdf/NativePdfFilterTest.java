package ji.filter.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPanel;
import app.io.DocumentSource;
import html.filter.FilterContext;
import html.filter.ImageFilter;

/**
 * The native PDF path: chosen only on Windows with a licensed viewer, and its library (a renderer
 * not shipped) fails to load, which the decoder reports as no page.
 */
class NativePdfFilterTest {

    @TempDir
    File dir;

    @Test
    void nativePathIsTakenOnlyWhereItsLibraryIsInstalledAndFailsWithoutIt() throws Exception {
        File pdf = new File(dir, "one.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "native-test", false, false);
        DocumentSource ds = new DocumentSource(pdf.getPath(), false, true, 0, false, "native-test");
        try {
            NativePdfFilter filter = new NativePdfFilter();
            filter.setInstance("native-test");
            // no licence here (and this is no Windows): the Java plug-in reads PDFs instead
            assertEquals(ImageFilter.NOT_ACCEPTED, filter.openDocument(ds, null, pdf.getPath(), panel, true, null, null, null, false));

            // behind that check: the decoder is loaded by name, but its native library is not there
            assertEquals(ImageFilter.ACCEPTED, filter.open(ds, panel));
            FilterContext fc = new FilterContext(ds, pdf.getPath(), panel, null, "native-test");
            assertNull(filter.decodeImage(fc), "no page without the native library");
            filter.releaseResources(null, panel);
        } finally {
            ds.close();
        }
    }
}
