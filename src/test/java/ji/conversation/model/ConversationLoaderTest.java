/*
 * Checks ConversationLoader against a local JDK HttpServer that serves a fixed conversation
 * definition at /conversation. Each test builds the loader from the server's URL and a client tag
 * and loads one conversation by id and client type. It then inspects the result: the request that
 * was sent, the layout of a definition with no question group, and the constraint items a question
 * without constraints receives. Each server is stopped in finally, even when an assertion fails.
 */
package ji.conversation.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** A client without the definition on its class path asks the conversation service for it. */
class ConversationLoaderTest {
    @Test
    void definitionMissingLocallyIsFetchedFromTheService() throws Exception {
        // The handler records every request URI so the test can check that the loader asked once
        // and with which query.
        final List<String> asked = new ArrayList<String>();
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/conversation", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<conversation id=\"serviceOnly\" dialogType=\"standardDialog\" styleSpec=\"conversationStyles\">"
                + "<title>From the service</title><questionGroup name=\"one\" title=\"One\">"
                + "<question id=\"answer\" label=\"Answer:\">Answer</question></questionGroup>"
                + "<responseConstraints questionId=\"answer\" type=\"text\"/></conversation>").getBytes("UTF-8");
            // The length is declared up front, so the body must be exactly xml.length bytes.
            // Closing the stream in try-with-resources ends the exchange.
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        service.start();
        try {
            String url = "http://127.0.0.1:" + service.getAddress().getPort() + "/conversation";
            ji.conversation.Conversation c = new ConversationLoader(url, "loaderTest").loadConversation("serviceOnly", "ViewOne");
            assertNotNull(c, "the definition comes from the service");
            assertEquals("serviceOnly", c.getId());
            // The loader appends conversationId and clientType as query parameters, and the
            // one-element list shows that a single request was made.
            assertEquals("[/conversation?conversationId=serviceOnly&clientType=ViewOne]", asked.toString());
        } finally {
            service.stop(0);
        }
    }

    /** A conversation with no question group (a plain message) is laid out with no page: title and buttons. */
    @Test
    void aConversationWithoutQuestionGroupsIsLaidOut() throws Exception {
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/conversation", exchange -> {
            // The definition has a title but no questionGroup element.
            byte[] xml = ("<conversation id=\"noGroups\" type=\"message\" dialogType=\"messageDialog\""
                + " styleSpec=\"conversationStyles\"><title>Note</title></conversation>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        service.start();
        try {
            ConversationLoader loader = new ConversationLoader("http://127.0.0.1:" + service.getAddress().getPort() + "/conversation", "loaderTest");
            ji.conversation.Conversation c = loader.loadConversation("noGroups", "ViewOne");
            // getElements takes the loader, page 0, the conversation and a null last argument. A
            // count of two leaves room for nothing besides the title and the buttons.
            assertEquals(2, c.getType().getLayoutPage(0).getElements(loader, c.getPage(0), c, null).size());
        } finally {
            service.stop(0);
        }
    }

    /** A question that no responseConstraints node names takes the default constraint. */
    @Test
    void aQuestionWithoutResponseConstraintsTakesTheDefault() throws Exception {
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/conversation", exchange -> {
            // The question is named by no responseConstraints node.
            byte[] xml = ("<conversation id=\"noConstraints\" dialogType=\"standardDialog\" styleSpec=\"conversationStyles\">"
                + "<title>Name</title><questionGroup name=\"one\" title=\"One\">"
                + "<question id=\"name\" label=\"Name:\">Name</question></questionGroup></conversation>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        service.start();
        try {
            ConversationLoader loader = new ConversationLoader("http://127.0.0.1:" + service.getAddress().getPort() + "/conversation", "loaderTest");
            // The single item under "name" is the default constraint filled in for the question.
            assertEquals(1, loader.loadConversation("noConstraints", "ViewOne").getItems("name").size());
        } finally {
            service.stop(0);
        }
    }
}
