/*
 * Runs conversations over HTTP. The first test starts a ConversationServer that writes into the
 * temporary directory. A ConversationController awaits results on a separate thread while the test
 * fills both dialog pages, and the one saved file is then loaded as a CorrespondenceResponse. The
 * second test posts a multi-valued answer through HttpRequestUtil to a bare JDK HttpServer and
 * checks the raw form body.
 */
package ji.conversation.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.net.HttpRequestUtil;
import app.util.AnswerMap;
import conversation.ConversationServer;
import ji.conversation.ConversationResponse;
import ji.conversation.model.CorrespondenceResponse;

/** A two-page conversation against the local conversation service, saved there and read back. */
class RemoteConversationTest {
    @Test
    void twoPagesRunRemotelyAndTheCorrespondenceIsSaved(@TempDir File dir) throws Exception {
        ConversationServer service = new ConversationServer(dir);
        // Port 0 lets the system pick a free port, and getUrl then gives the address the
        // controller connects to.
        service.start(0);
        ConversationController conversation =
            new ConversationController("remoteConversationTest", service.getUrl(), "ViewOne", null);
        // awaitResults blocks until the conversation ends, so it runs on its own thread while this
        // thread drives the dialogs. A checked exception is rethrown unchecked, which ends only
        // that thread.
        Thread caller = new Thread(() -> {
            try {
                conversation.awaitResults("contactDetails");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        caller.start();
        try {
            Dialog dialog = ConversationDialogs.waitFor("Next");
            ConversationDialogs.type(dialog, "Ada Lovelace");
            ConversationDialogs.press(dialog, "Next");
            dialog = ConversationDialogs.waitFor("OK");
            ConversationDialogs.type(dialog, "ada@example.org");
            ConversationDialogs.press(dialog, "OK");
            // join waits at most 10 seconds, so a conversation that never completes shows up as
            // the isCompleted assertion failing rather than as a hang.
            caller.join(10000);
        } finally {
            // The service stops in finally even when a dialog is never found.
            service.stop();
        }

        assertTrue(conversation.isCompleted());
        assertEquals("ada@example.org", conversation.getResult("email"));
        File[] saved = dir.listFiles();
        // Exactly one file must exist in the directory: the saved correspondence.
        assertEquals(1, saved.length);
        CorrespondenceResponse read;
        try (InputStream in = new FileInputStream(saved[0])) {
            read = (CorrespondenceResponse) new CorrespondenceResponse("read").load(in, null);
        }
        assertTrue(read.isLoaded());
        ConversationResponse answers = read.getResponseData();
        assertArrayEquals(new String[] {"Ada Lovelace"}, answers.getAnswer("fullName").getValues());
        assertArrayEquals(new String[] {"ada@example.org"}, answers.getAnswer("email").getValues());
        conversation.close();
    }

    /** An answer with several values (a list with two picked) is posted as one field per value. */
    @Test
    void everyValueOfAnAnswerIsPosted() throws Exception {
        // A one-element array lets the handler lambda pass the body back, since a captured local
        // must be effectively final.
        String[] body = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            body[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            AnswerMap answers = new AnswerMap(false);
            answers.put("colours", new String[] {"red", "blue"});
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
            HttpRequestUtil.writeFormParams(c, answers, "remoteConversationTest");
            assertEquals(200, c.getResponseCode());
        } finally {
            server.stop(0);
        }
        // The field name repeats once for each value, in the order given.
        assertEquals("colours=red&colours=blue", body[0]);
    }
}
