package ji.filter.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPanel;
import app.io.DocumentSource;
import html.filter.Decoder;
import html.filter.FilterInfo;

/**
 * External plug-ins as the viewer finds them: described in plugins.properties (this test's own
 * file describes the plug-ins below), the decoder loaded by its class name.
 */
class PluginFilterTest {

    @TempDir
    File dir;

    /** A plug-in decoder: files starting with "STRIPES", two pages, page 1 in the colour of its options. */
    public static class Stripes implements Decoder {
        private int color;

        public void init(FilterInfo info) {
            color = Integer.parseInt(info.getName(), 16);
        }

        public int probe(DocumentSource source) {
            try {
                byte[] head = new byte[7];
                source.seek(0);
                return source.read(head) == 7 && new String(head, "ISO-8859-1").equals("STRIPES") ? 1 : 6;
            } catch (Exception e) {
                return 6;
            }
        }

        public boolean openFile(String fileName, DocumentSource source) {
            return true;
        }

        public int getPageCount() {
            return 2;
        }

        public int getMaxPages() {
            return 2;
        }

        public float getPageWidth(int page) {
            return 60;
        }

        public float getPageHeight(int page) {
            return 30;
        }

        public int getRotation(int page) {
            return 0;
        }

        public int getColorInfo() {
            return 24;
        }

        public int getFlags() {
            return 0;
        }

        public void prepare(int page, float scale) {
        }

        public void renderBand(Graphics2D g, int page, float scale, Rectangle view) {
            g.setColor(page == 1 ? new Color(color) : Color.blue);
            g.fillRect(0, 0, (int) (60 * scale), (int) (30 * scale));
        }

        public void endPage() {
        }

        public void close() {
        }
    }

    private DocumentPanel open(String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "plugin-test", false, false);
        panel.openPage(file.getPath(), 1);
        waitForPage(panel);
        return panel;
    }

    private static void waitForPage(DocumentPanel panel) throws InterruptedException {
        for (int i = 0; i < 200 && !panel.isPageLoaded(); i++) {
            Thread.sleep(50);
        }
        assertTrue(panel.isPageLoaded(), "page loaded");
    }

    @Test
    void configuredPluginIsLoadedByNameAndRendersPages() throws Exception {
        DocumentPanel panel = open("picture.stripes", "STRIPES and more");
        assertTrue(panel.isLoadSuccessful(), "plug-in file opens");
        assertEquals(2, panel.getPageCount());
        BufferedImage page = panel.getCurrentPage().source.getImage();
        assertEquals(60, page.getWidth());
        assertEquals(0xff0000, page.getRGB(30, 15) & 0xffffff, "page 1 in the colour of the plug-in's options");
        panel.showPage(2);
        waitForPage(panel);
        assertEquals(2, panel.getPageNumber());
        assertEquals(0x0000ff, panel.getCurrentPage().source.getImage().getRGB(30, 15) & 0xffffff, "page 2");
    }

    @Test
    void pluginTakesOnlyItsOwnFiles() throws Exception {
        assertFalse(shownByPlugin(open("other.stripes", "NOT A STRIPES FILE")), "decoder refuses the content");
        assertFalse(shownByPlugin(open("picture.offtype", "STRIPES")), "disabled plug-in");
    }

    private static boolean shownByPlugin(DocumentPanel panel) {
        return panel.isLoadSuccessful() && panel.getCurrentPage().filter instanceof ExternalFilter;
    }
}
