/*
 * Starts an embedded Jetty server on a free local port, whose servlet reads a posted multipart
 * form with MultipartStreamParser and answers with a MultipartResponse, then posts forms to it
 * with MultipartRequest. In these tests getNode() gives null after a successful exchange and
 * non-null after a server error or an unreachable host; after success, the CompletionListener
 * holds the answer's headers and parsed parts. Other tests feed the parser bodies from memory and
 * read a boundary from a Content-Type header.
 */
package ji.net.multipart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.http.HttpHeaders;
import app.util.LabelledData;
import app.util.LabelledDataMap;

/**
 * A multipart form posted to a server and its multipart answer read back, as the server
 * environment of the viewer asks its server: the server side reads the form with the same parser
 * and answers with a MultipartResponse.
 */
class MultipartRequestTest {

    /**
     * Static, so the server thread and every test share one folder, which holds the client's
     * buffers and, under "server", the servlet's.
     */
    @TempDir
    static File dir;

    /**
     * Set once by start() and shared by all tests.
     */
    static Server server;
    static URL url;

    /**
     * Answers a form: names the operation serviced, echoes the fields, adds labelled data. Its
     * buffers go in a folder of their own, as they are closed only after the client has the answer.
     */
    public static class FormServlet extends HttpServlet {
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // A "fail" operation gets status 500 and no multipart answer, which the client sees as
            // an error.
            if ("fail".equals(req.getParameter("serverenv"))) {
                resp.sendError(500, "no such service");
                return;
            }
            MultipartResponse form = new MultipartResponse("server", new FileBufferFactory(new File(dir, "server"), "server"), null, null);
            // The boundary comes from the request's Content-Type parameter, and the whole body is
            // parsed into form before any answer is written.
            String boundary = new SimpleHeader("Content-Type", req.getContentType()).getParam("boundary");
            new MultipartStreamParser(form).parse(req.getInputStream(), boundary);
            MultipartResponse answer = new MultipartResponse("server", new FileBufferFactory(new File(dir, "server"), "server"), null, resp);
            // Marks the answer with the requested operation, which the client reads back as the
            // X-Op-Serviced header.
            answer.markServiced(req.getParameter("serverenv"));
            String[] docs = form.getValues("docId");
            // Each docId value comes back as an "echo" part, in the order posted.
            for (int i = 0; i < docs.length; i++) answer.addTextPart("echo", docs[i]);
            if (req.getParameter("note") != null) answer.addTextPart("note", req.getParameter("note"));
            // As the client test reads it back, 1454 becomes the translation type and 1453 the
            // translation code.
            answer.addPart(new LabelledData("redactabletype", "true", 1454, 1453, "key.redact", "Redactable"));
            // The answer is served before either set of buffers is closed.
            answer.serve();
            form.close();
            answer.close();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new FormServlet()), "/env");
        // Port 0 lets the system pick a free port, which is read back from the first connector to
        // build the URL.
        server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(context);
        server.start();
        url = new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/env");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * The serverenv parameter names the operation the servlet acts on, and requests time out after
     * 5000 ms.
     */
    MultipartRequest request(CompletionListener response, String service) throws IOException {
        MultipartRequest request = new MultipartRequest("client", url, dir, null, response);
        request.addHeader("Accept", "multipart/form-data");
        request.setParam("serverenv", service);
        request.setTimeout(5000);
        return request;
    }

    @Test
    void formIsPostedAndTheAnswerRead() throws Exception {
        CompletionListener response = new CompletionListener("client", dir, null);
        MultipartRequest request = request(response, "getdocprops");
        // Each round adds 39 characters, so 770 rounds give 30030, full of CR LF and "--" lines
        // that are not the boundary.
        StringBuffer big = new StringBuffer();
        while (big.length() < 30000) big.append("line of a long value\r\n--not a boundary ");
        request.addTextPart("docId", "doc 1: \u00e9t\u00e9");
        request.addTextPart("docId", big.toString());
        try {
            // null means the exchange succeeded; only then does the listener hold the header and
            // the answer.
            assertNull(request.getNode());
            assertEquals("getdocprops", response.getHeader("X-Op-Serviced"));
            MultipartResponse answer = response.getResponse();
            assertArrayEquals(new String[] { "doc 1: \u00e9t\u00e9", big.toString() }, answer.getValues("echo"));
            LabelledDataMap props = answer.getPropertyMap();
            LabelledData redactable = props.getData("redactabletype");
            assertEquals("true", redactable.getDataItem());
            assertEquals(1453, redactable.getTranslationCode());
            assertEquals(1454, redactable.getTranslationType());
            assertEquals("key.redact", redactable.getTranslationKey());
            assertEquals("Redactable", redactable.getDisplayText());
            // A missing name gives null from getParts, while for a form with no parts getValues
            // gives an empty array.
            assertNull(answer.getParts("missing"));
        } finally {
            request.close();
        }
        // closing the request lets go of the answer's files
        assertEquals(0, dir.listFiles((d, name) -> name.startsWith("frm")).length);
    }

    @Test
    void parameterWithACharacterBeyondTheBasicPlaneArrivesWhole() throws Exception {
        CompletionListener response = new CompletionListener("client", dir, null);
        MultipartRequest request = request(response, "getdocprops");
        // One character beyond the Basic Multilingual Plane, written as a surrogate pair and
        // taking four bytes in UTF-8.
        request.setParam("note", "smile \uD83D\uDE00");
        try {
            assertNull(request.getNode());
            assertArrayEquals(new String[] { "smile \uD83D\uDE00" }, response.getResponse().getValues("note"));
        } finally {
            request.close();
        }
    }

    @Test
    void errorsComeBackAsMessages() throws Exception {
        CompletionListener response = new CompletionListener("client", dir, null);
        MultipartRequest failing = request(response, "fail");
        assertNotNull(failing.getNode());
        assertNull(response.getResponse());
        assertNull(response.getHeader("X-Op-Serviced"));
        failing.close();

        // Nothing listens on port 1, so the connection fails and getNode() reports it.
        MultipartRequest unreachable = new MultipartRequest("client", new URL("http://localhost:1/env"), dir, null,
                new CompletionListener("client", dir, null));
        assertNotNull(unreachable.getNode());
        unreachable.close();
    }

    MultipartResponse parse(String body) throws IOException {
        MultipartResponse form = new MultipartResponse("parse", new FileBufferFactory(dir, "parse"), null, null);
        // Every body here uses the boundary "XyZ" and UTF-8 bytes.
        new MultipartStreamParser(form).parse(new ByteArrayInputStream(body.getBytes("UTF-8")), "XyZ");
        return form;
    }

    @Test
    void bodiesAreReadByTheirBoundaries() throws Exception {
        // The preamble and epilogue are skipped, and the header folded onto a second line still
        // names "a"; "--Xy" and "--XyX" only look like boundaries, so they stay in the value.
        MultipartResponse form = parse("preamble\r\n--XyZ\r\nContent-Disposition: form-data;\r\n name=\"a\"\r\n\r\n"
                + "one\r\n--Xy\r\r\n--XyX\r\n--XyZ\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n\r\n--XyZ--\r\nepilogue");
        assertArrayEquals(new String[] { "one\r\n--Xy\r\r\n--XyX" }, form.getValues("a"));
        // Part "b" has an empty body, which gives one empty string.
        assertArrayEquals(new String[] { "" }, form.getValues("b"));
        form.close();

        assertEquals(0, parse("--XyZ--\r\n").getValues("a").length);
        // A body cut off before its closing boundary, a part whose headers never end and a body
        // with no boundary at all each throw.
        assertThrows(IOException.class, () -> parse("--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\ncut off"));
        assertThrows(IOException.class, () -> parse("--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n"));
        assertThrows(IOException.class, () -> parse("no boundary here\r\n"));
    }

    /** A boundary followed by another parameter with no space between them is read, not thrown on. */
    @Test
    void boundaryBeforeAnotherParamWithoutSpaces() {
        HttpHeaders h = new HttpHeaders();
        h.setHeader("Content-Type", "multipart/form-data;boundary=XyZ;charset=UTF-8");
        assertEquals("XyZ", h.getHeaderParam("Content-Type", "boundary"));
    }
}
