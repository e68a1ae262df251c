package conversation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ji.conversation.ConversationSource;
import ji.conversation.Correspondence;
import ji.conversation.CorrespondenceEvent;
import ji.conversation.control.ServerConversationController;
import ji.persistence.PersistentDocument;

/**
 * Stand-in for the conversation service that RemoteConversationControl talks to: a small HTTP
 * server on this machine (127.0.0.1) whose work is done by the program's own
 * ServerConversationController. A POST (or GET) with correspondenceId=new starts the conversation
 * named by conversationId for clientType and answers with the new correspondence; any other
 * request goes to exportCorrespondence, which records the posted answers for questionGroup, checks
 * them and answers with the next step (action display or dismiss). Definitions are read from the
 * class path (ji/conversation/definition), and a request without correspondenceId that names a
 * conversationId, dialogType or styleSpec gets that definition file, as a client's
 * ConversationLoader asks for it. A correspondence that completes is saved with ji.persistence as
 * &lt;directory&gt;/&lt;correspondenceId&gt;.xml.
 *
 * Start: conversation.ConversationServer &lt;port&gt; &lt;directory&gt;; the service URL is then
 * http://127.0.0.1:&lt;port&gt;/conversation
 */
public class ConversationServer implements HttpHandler, ConversationSource
{
    private static final long TIMEOUT = 1800000L;

    private ServerConversationController controller;
    private File directory;
    private HttpServer server;

    public ConversationServer(File directory)
    {
        this.directory = directory;
        controller = new ServerConversationController(null, "conversationService");
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : ".");
        ConversationServer service = new ConversationServer(dir);
        service.start(port);
        System.out.println("Conversation service at " + service.getUrl() + ", saving to " + dir.getAbsolutePath());
    }

    /** Starts listening on the port of this machine; 0 picks a free one. */
    public void start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/conversation", this);
        server.start();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/conversation";
    }

    public void stop()
    {
        server.stop(0);
        controller.stop();
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status = 200;
        try
        {
            Map params = new HashMap();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
            String id = first(params, "correspondenceId");
            String definition = id != null ? null : first(params, "conversationId") != null ? first(params, "conversationId")
                : first(params, "dialogType") != null ? first(params, "dialogType") : first(params, "styleSpec");
            if (definition != null)
            {
                InputStream in = getClass().getClassLoader().getResourceAsStream("ji/conversation/definition/" + definition + ".xml");
                if (in == null)
                {
                    throw new Exception("No definition " + definition);
                }
                body.write(readAll(in));
            }
            else if ("new".equals(id))
            {
                Correspondence co = controller.startConversation(first(params, "conversationId"),
                    first(params, "clientType"), TIMEOUT, this, "conversationService");
                ((PersistentDocument)co).save(body);
            }
            else
            {
                Correspondence co = controller.exportCorrespondence(body, params);
                if (co != null)
                {
                    ((PersistentDocument)co).save(body);
                }
            }
        }
        catch (Exception e)
        {
            status = 500;
            body.reset();
            body.write(String.valueOf(e.getMessage()).getBytes("UTF-8"));
        }
        byte[] data = body.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /** Saves a correspondence once it is completed (event 1). */
    public void correspondenceUpdate(CorrespondenceEvent event)
    {
        if (event.getEventType() == 1)
        {
            Correspondence co = event.getCorrespondence();
            try
            {
                ((PersistentDocument)co).save(new FileOutputStream(new File(directory, co.getId() + ".xml")));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static void parse(String query, Map params) throws IOException
    {
        if (query == null || query.length() == 0)
        {
            return;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
            String[] old = (String[])params.get(name);
            String[] values = new String[old == null ? 1 : old.length + 1];
            if (old != null)
            {
                System.arraycopy(old, 0, values, 0, old.length);
            }
            values[values.length - 1] = value;
            params.put(name, values);
        }
    }

    private static String first(Map params, String name)
    {
        String[] values = (String[])params.get(name);
        return values == null || values[0].length() == 0 ? null : values[0];
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        for (int n; (n = in.read(buff)) > 0;)
        {
            out.write(buff, 0, n);
        }
        return out.toByteArray();
    }
}
