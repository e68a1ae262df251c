/*
 * Runs a local burn server and points the panel at it with burnToUrl. The tests check
 * ServerEnvironment's probe of the server, the burnspec XML with the annotations in base64, how
 * query parameters are kept in the burn URL, version comparison, and a retry after an unsupported
 * answer. Each server is stopped after its test.
 */
package app.document;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.util.DocumentPrinterTest;
import ji.res.ResourceUtil;

/** The burn server: what it offers (ServerEnvironment) and the burn request with the annotations. */
class ServerEnvironmentTest {

    @TempDir
    File dir;

    private final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "burn-test", false, false);
    private HttpServer server;

    @AfterEach
    void close() {
        panel.releaseResources();
        if (server != null) server.stop(0);
    }

    @Test
    void burnRequestReachesTheServerWithTheAnnotations() throws Exception {
        File burned = new File(dir, "burned");
        // Port 0 takes a free port, which is read back through getAddress().getPort(); received
        // files are stored under "burned".
        server = burnserver.BurnServer.start(0, burned);
        File ann = new File(dir, "page.ann");
        FileOutputStream out = new FileOutputStream(ann);
        // The annotation file is written with CRLF lines and ISO-8859-1 bytes and holds one
        // rectangle on page 1 at 10,20, size 50 by 30.
        out.write("[1]\r\nTYPE=RECTANGLE\r\nPAGE=1\r\nX=10\r\nY=20\r\nWIDTH=50\r\nHEIGHT=30\r\n".getBytes("ISO-8859-1"));
        out.close();
        panel.setAnnotationsAllowed(true);
        panel.loadAnnotationFile(ann.getPath());
        panel.openPage(DocumentPrinterTest.tiff(dir).getPath(), 1);
        // Unlike waitLoaded in DocumentPanelTest, this wait does not assert; a load that runs out
        // of time only shows up in later assertions.
        long end = System.currentTimeMillis() + 10000;
        while (!(panel.isDocumentLoaded() && panel.isPageLoaded()) && System.currentTimeMillis() < end) Thread.sleep(20);

        // Server mode is on here; noServerWhenTheServerIsOff shows that without it the probe
        // reports no server.
        panel.setServerMode(true);
        panel.burnToUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/burn", true);
        assertTrue(new ServerEnvironment(panel).isAvailable(), "the server answers as a burn server");
        panel.burnAnnotated(false);

        // The server stores the first burn request as burnspec-1.xml.
        File spec = new File(burned, "burnspec-1.xml");
        assertTrue(spec.exists(), "burnspec received");
        String xml = new String(Files.readAllBytes(spec.toPath()), "UTF-8");
        assertTrue(xml.indexOf("<burnspec") >= 0);
        // Takes the text between the end of the opening annotations tag and its closing tag; the
        // MIME decoder accepts base64 split across lines.
        String data = xml.substring(xml.indexOf('>', xml.indexOf("<annotations")) + 1, xml.indexOf("</annotations>")).trim();
        String annotations = new String(java.util.Base64.getMimeDecoder().decode(data), "ISO-8859-1");
        assertTrue(annotations.indexOf("TYPE=RECTANGLE") >= 0, annotations);
    }

    @Test
    void noServerWhenTheServerIsOff() throws Exception {
        server = burnserver.BurnServer.start(0, new File(dir, "burned"));
        DocumentPanel off = new DocumentPanel(false, null, null, null, null, null, null, "burn-off-test", false, false);
        off.burnToUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/burn", true);
        assertFalse(new ServerEnvironment(off).isAvailable(), "server mode off: nothing asked");
        off.releaseResources();
    }

    @Test
    void burnUrlKeepsItsOtherQueryParameters() throws Exception {
        server = burnserver.BurnServer.start(0, new File(dir, "burned"));
        panel.setServerMode(true);
        // Both URLs carry option=1 and op=x, and the second also has "shop=1" in its path; in both
        // cases option=1 must stay in the burn setting and op=x must go.
        for (String path : new String[] { "/burn?option=1&op=x", "/burn/shop=1?option=1&op=x" }) {
            panel.burnToUrl("http://127.0.0.1:" + server.getAddress().getPort() + path, true);
            new ServerEnvironment(panel);
            // The setting is read right after the environment has been built for the new URL.
            String burnOn = panel.getStringSetting(DocumentFlags.BURN_VALUE_PARAM);
            assertTrue(burnOn.contains("option=1") && !burnOn.contains("op=x"), burnOn);
        }
    }

    @Test
    void serverVersionsFromTheSupportedOneUp() {
        // The supported version is 4.0.4: equal or higher versions pass ("4.1" and "5" even with
        // fewer parts), while lower, non-numeric and null versions fail.
        int[] v = { 4, 0, 4 };
        assertTrue(ResourceUtil.isSupportedVersion("t", v, "4.0.4"));
        assertTrue(ResourceUtil.isSupportedVersion("t", v, "4.1"));
        assertTrue(ResourceUtil.isSupportedVersion("t", v, "5"));
        assertFalse(ResourceUtil.isSupportedVersion("t", v, "4.0.3"));
        assertFalse(ResourceUtil.isSupportedVersion("t", v, "3.9.9"));
        assertFalse(ResourceUtil.isSupportedVersion("t", v, "x.y"));
        assertFalse(ResourceUtil.isSupportedVersion("t", v, null));
    }

    /** With two tries set, an answer with an unsupported version leaves a second try, which finds the server. */
    @Test
    void aSecondTryFollowsAnAnswerWithAnUnsupportedVersion() throws Exception {
        burnserver.BurnServer burn = new burnserver.BurnServer(dir);
        // A one-element array is used as a counter the handler lambda can change.
        int[] calls = { 0 };
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only the first request gets the stub answer with version 3.0; every later one goes
            // to the real burn server handler.
            if (calls[0]++ > 0) { burn.handle(ex); return; }
            ex.getRequestBody().readAllBytes();
            // The body is an empty multipart form holding only the closing boundary.
            byte[] form = "--b--\r\n".getBytes("US-ASCII");
            ex.getResponseHeaders().set("X-Server-Version", "3.0");
            ex.getResponseHeaders().set("X-Op-Serviced", "getserverfuncs");
            ex.getResponseHeaders().set("Content-Type", "multipart/form-data; boundary=b");
            ex.sendResponseHeaders(200, form.length);
            ex.getResponseBody().write(form);
            ex.close();
        });
        server.start();
        panel.setServerMode(true);
        // Two tries allow a second request after the rejected first answer.
        panel.setIntOption(DocumentFlags.RETRY_COUNT, 2);
        panel.burnToUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/burn", true);
        assertTrue(new ServerEnvironment(panel).isAvailable(), "the second of two tries answers");
        // Exactly two requests reach the server: the rejected one and the one that finds the burn
        // server.
        assertTrue(calls[0] == 2, "tries: " + calls[0]);
    }
}
