/*
 * Runs jiPrintingServlet inside an embedded Jetty server on a free local port and drives it over
 * HTTP the way a client does. A test starts a print job, polls its status until it leaves the
 * printing state, then downloads the PDF the status links to and checks it with PDFBox.
 * startServer writes the sample documents into a temporary document root before the server starts,
 * and all tests share that server and its base URL. Client keeps the session cookie, so each job
 * stays tied to the session that started it.
 */
package ji.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The print servlet in Jetty: print jobs started, polled and downloaded as a client does. */
class jiPrintingServletTest {

    /**
     * A static TempDir is created once for the class, before the BeforeAll method runs, so the
     * server's directories outlive every test.
     */
    @TempDir
    static File dir;

    static Server server;
    static String base;

    @BeforeAll
    static void startServer() throws Exception {
        File docs = new File(dir, "docs");
        docs.mkdirs();
        // A two-page TIFF, checked later as two PDF pages or, with a page range, as one.
        writeTiff(new File(docs, "two.tif"), 2);
        Files.write(new File(docs, "one.txt").toPath(), "Hello printing world\nSecond line of text\n".getBytes("ISO-8859-1"));
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            d.addPage(new PDPage());
            d.save(new File(docs, "two.pdf"));
        }
        // Bytes that no document filter reads; the failure test expects this job to fail while
        // printing rather than at start.
        Files.write(new File(docs, "junk.bin").toPath(), new byte[] { 0, 1, 2, 3, 0, 0, 7, 0, 0, 9 });
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = context.addServlet(jiPrintingServlet.class, "/print");
        holder.setInitParameter("documentRoot", docs.getPath());
        holder.setInitParameter("outputDirectory", new File(dir, "out").getPath());
        holder.setInitParameter("cacheDirectory", new File(dir, "cache").getPath());
        holder.setInitParameter("resourceHosts", "127.0.0.1");
        // A non-negative init order makes Jetty initialise the servlet when the server starts
        // instead of on the first request.
        holder.setInitOrder(0);
        // Port 0 lets the system choose a free port; the real one is read back from the connector
        // once the server is running.
        server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/print";
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    static void writeTiff(File f, int pages) throws Exception {
        // Takes the first TIFF writer ImageIO offers and writes a sequence, one image per page.
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(f);
        w.setOutput(out);
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_DISABLED);
        w.prepareWriteSequence(null);
        for (int i = 1; i <= pages; i++) {
            BufferedImage b = new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = b.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 200, 100);
            g.setColor(Color.black);
            // Each page gets a black band 20 × i pixels tall (20 on page 1, 40 on page 2), so the
            // pages differ.
            g.fillRect(0, 0, 200, 20 * i);
            g.dispose();
            w.writeToSequence(new IIOImage(b, null, null), p);
        }
        w.endWriteSequence();
        out.close();
        w.dispose();
    }

    /** A client with a session of its own. */
    static class Client {
        /**
         * The name=value part of the last Set-Cookie header, sent back on every later request so
         * the servlet sees one session.
         */
        String cookie;
        int status;

        byte[] get(String query) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            status = c.getResponseCode();
            String set = c.getHeaderField("Set-Cookie");
            // Keeps only the text before the first ';', dropping cookie attributes such as Path.
            if (set != null) cookie = set.substring(0, set.indexOf(';'));
            // For status 400 and above HttpURLConnection's getInputStream throws, so the body is
            // read from the error stream instead; that may be null, hence the check below.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                in.close();
            }
            return b.toByteArray();
        }

        String text(String query) throws Exception {
            return new String(get(query), "UTF-8");
        }

        /** Polls the status until the job ends; returns the last answer. */
        String waitDone() throws Exception {
            // Gives up after 20 seconds and returns the last answer even if it still says
            // printing, so the caller's assertion shows what was seen.
            long end = System.currentTimeMillis() + 20000;
            String s;
            do {
                Thread.sleep(100);
                s = text("?print_op=status");
            } while (s.contains("<printing>") && System.currentTimeMillis() < end);
            return s;
        }
    }

    static String downloadQuery(String status) {
        // The status gives the download link as a relative query inside a url element; the &amp;
        // escape is turned back into & so the query can be sent as is.
        Matcher m = Pattern.compile("<url>\\s*\\?(\\S+)\\s*</url>").matcher(status);
        assertTrue(m.find(), status);
        return "?" + m.group(1).replace("&amp;", "&");
    }

    static PDDocument pdf(byte[] bytes) throws Exception {
        return Loader.loadPDF(bytes);
    }

    @Test
    void printsTiffAndTextToPdf() throws Exception {
        Client c = new Client();
        String started = c.text("?print_op=start&document=two.tif");
        // The start answer already reports the job as printing, before any poll.
        assertTrue(started.contains("<printstatus>") && started.contains("<printing>"), started);
        String done = c.waitDone();
        assertTrue(done.contains("<complete>"), done);
        byte[] bytes = c.get(downloadQuery(done));
        assertEquals(200, c.status);
        try (PDDocument d = pdf(bytes)) {
            assertEquals(2, d.getNumberOfPages());
        }

        Client t = new Client();
        t.text("?print_op=start&document=one.txt");
        String textDone = t.waitDone();
        try (PDDocument d = pdf(t.get(downloadQuery(textDone)))) {
            assertEquals(1, d.getNumberOfPages());
            String text = new PDFTextStripper().getText(d);
            assertTrue(text.contains("Hello printing world") && text.contains("Second line of text"), text);
        }

        Client p = new Client();
        p.text("?print_op=start&document=two.pdf");
        try (PDDocument d = pdf(p.get(downloadQuery(p.waitDone())))) {
            assertEquals(2, d.getNumberOfPages());
        }
    }

    @Test
    void printsOnlyTheChosenPages() throws Exception {
        Client c = new Client();
        // pages=2 prints only the second TIFF page, so the PDF has one page.
        c.text("?print_op=start&document=two.tif&pages=2");
        try (PDDocument d = pdf(c.get(downloadQuery(c.waitDone())))) {
            assertEquals(1, d.getNumberOfPages());
        }
        // A range with a non-numeric end and a range far past the page count are both refused with
        // 400 at start.
        c.get("?print_op=start&document=two.tif&pages=2-x");
        assertEquals(400, c.status);
        c.get("?print_op=start&document=two.tif&pages=1-2000000000");
        assertEquals(400, c.status);
    }

    @Test
    void downloadsOnlyItsOwnJobs() throws Exception {
        Client owner = new Client();
        owner.text("?print_op=start&document=one.txt");
        String query = downloadQuery(owner.waitDone());
        // The second client has no cookie from the owner's session, so the owner's download query
        // gets 403; an unknown or non-numeric id also gets 403.
        Client other = new Client();
        other.get(query);
        assertEquals(403, other.status);
        owner.get("?print_op=download&id=12345");
        assertEquals(403, owner.status);
        owner.get("?print_op=download&id=notanumber");
        assertEquals(403, owner.status);
        // a session that started nothing has no status
        assertTrue(other.text("?print_op=status").contains("<error>"));
    }

    @Test
    void cachedCopiesOfTwoDocumentsStayApart() throws Exception {
        // Two different files are printed under the same resourceName with resourceCached=true,
        // with document ids that differ only in a space versus an underscore. Each PDF must still
        // show its own text, so cached copies must not be shared.
        for (String n : new String[] { "first", "second" }) {
            File f = new File(dir, "docs/" + n + ".txt");
            Files.write(f.toPath(), ("The " + n + " report\n").getBytes("ISO-8859-1"));
            Client c = new Client();
            String id = n.equals("first") ? "q1%20report" : "q1_report";
            // The resource is a file: URI inside the document root.
            c.text("?print_op=start&document=" + id + "&resource=" + f.toURI() + "&resourceName=report.txt&resourceCached=true");
            try (PDDocument d = pdf(c.get(downloadQuery(c.waitDone())))) {
                String text = new PDFTextStripper().getText(d);
                assertTrue(text.contains("The " + n + " report"), text);
            }
        }
    }

    /** A document on a host resourceHosts names: here the servlet's own status answer, as text. */
    @Test
    void printsADocumentFromANamedHost() throws Exception {
        Client c = new Client();
        c.text("?print_op=start&document=s.txt&resource=" + base.replace("localhost", "127.0.0.1") + "%3Fprint_op%3Dstatus");
        try (PDDocument d = pdf(c.get(downloadQuery(c.waitDone())))) {
            assertTrue(new PDFTextStripper().getText(d).contains("printstatus"));
        }
    }

    @Test
    void failuresAreReportedInTheStatus() throws Exception {
        Client c = new Client();
        // Starting fails for a document missing from the root and for a request with no document
        // at all.
        assertTrue(c.text("?print_op=start&document=missing.tif").contains("Failed to start printing"));
        assertTrue(c.text("?print_op=start").contains("Failed to start printing"));
        // a document named by an address outside the document root is not read
        File outside = new File(dir, "outside.txt");
        Files.write(outside.toPath(), "Not in the root\n".getBytes("ISO-8859-1"));
        assertTrue(c.text("?print_op=start&document=outside.txt&resource=" + outside.toURI()).contains("Failed to start printing"));
        // nor one on a host resourceHosts does not name
        assertTrue(c.text("?print_op=start&document=s.txt&resource=" + base + "%3Fprint_op%3Dstatus").contains("Failed to start printing"));
        // a document no filter reads fails while printing
        c.text("?print_op=start&document=junk.bin");
        // junk.bin starts, but the job ends with an error once the filters cannot read it.
        String s = c.waitDone();
        assertTrue(s.contains("<error>") && s.contains("Printing failed."), s);
    }
}
