/*
 * Starts a local HttpServer whose /events context records each request's raw query. It answers
 * with status 500 while failuresLeft is positive and with 200 after that. Each test builds a
 * jiApplet whose stub points the document and code bases at the temp directory, and creates a
 * jiServerEventProcessor for it. fire submits command 174 with a DocumentEvent3 and the handler
 * URL. Tests read the recorded queries with 10-second timeouts.
 */
package app.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.document.DocumentEvent2;
import ji.v1event.DocumentEvent3;
import viewer.applet.CommandProcessor;
import viewer.applet.jiApplet;
import viewer.applet.jiServerEventProcessor;

/**
 * Server events as the viewer sends them: a jiFireHttpEvent command (174) handed to the
 * jiServerEventProcessor, whose EventSender posts the event to the handler on this machine.
 */
class EventSenderTest {

    @TempDir
    File dir;

    HttpServer server;
    String handler;
    /**
     * Queries are queued in arrival order, so a resent event shows up as a second, identical
     * entry.
     */
    final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    /** Requests answered with a server error before the handler accepts them. */
    final AtomicInteger failuresLeft = new AtomicInteger();
    CommandProcessor processor;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the handler URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/events", exchange -> {
            received.add(exchange.getRequestURI().getRawQuery());
            byte[] body = "OK".getBytes("ISO-8859-1");
            // getAndDecrement checks the old value. With failuresLeft at 1, the first request gets
            // 500 and leaves 0, so the next one gets 200.
            exchange.sendResponseHeaders(failuresLeft.getAndDecrement() > 0 ? 500 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        // The URL ends in "?" so that the event's query can follow it directly.
        handler = "http://localhost:" + server.getAddress().getPort() + "/events?";

        jiApplet applet = new jiApplet();
        final URL base = dir.toURI().toURL();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        processor = CommandProcessor.createProcessor(jiServerEventProcessor.class, applet, "events-test");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    void fire(int id, String description) {
        // The query the tests expect carries only the id and the description, with spaces encoded
        // as '+'.
        DocumentEvent3 event = new DocumentEvent3(1, description);
        event.setEventId(id);
        event.setDescription(description);
        processor.submit(new DocumentEvent2(174, event, handler));
    }

    @Test
    void eventReachesTheHandlerAndTheSenderStopsWithTheViewer() throws Exception {
        fire(5, "page shown");
        assertEquals("id=5&description=page+shown", received.poll(10, TimeUnit.SECONDS));
        fire(6, "zoom");
        assertEquals("id=6&description=zoom", received.poll(10, TimeUnit.SECONDS));

        // the viewer's stop: the processor's cleanup shuts the waiting sender down and joins it
        Thread.sleep(300);
        // Stopping on a separate thread with a 5-second join turns a hang into a failed assertion
        // instead of a stuck test.
        Thread stopping = new Thread(() -> processor.stop(true));
        stopping.start();
        stopping.join(5000);
        assertFalse(stopping.isAlive(), "the processor stopped");
    }

    @Test
    void refusedEventIsSentAgain() throws Exception {
        // The first delivery gets a 500, so the same query should arrive twice.
        failuresLeft.set(1);
        fire(7, "print");
        assertEquals("id=7&description=print", received.poll(10, TimeUnit.SECONDS));
        assertEquals("id=7&description=print", received.poll(10, TimeUnit.SECONDS));
    }
}
