package burnserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the burn (redaction) server of the viewer's annotationBurnURL: a small HTTP server
 * on this machine (127.0.0.1). It does not render annotations into documents; it tells the viewer
 * what it offers and keeps the burn requests it is sent.
 * - POST ?serverenv=getserverfuncs: answers as a server of version 4.0.4 with the control servlet
 *   (headers X-Server-Version, X-Galranix-Control, X-Galranix-ViewOnePlatform, X-Op-Serviced) and a
 *   multipart form listing its functions ("serverfuncsavailable": redacttofile); other serverenv
 *   services are answered as serviced, with an empty form.
 * - POST ?op=redaction&amp;burn=true with a &lt;burnspec&gt; document (gzip content encoding is
 *   undone): stored as &lt;directory&gt;/burnspec-N.xml, answered "&lt;ok/&gt;"; a body that is no
 *   burnspec is refused with 400.
 *
 * Start: burnserver.BurnServer &lt;port&gt; &lt;directory&gt;; the burn URL is then
 * http://127.0.0.1:&lt;port&gt;/burn
 */
public class BurnServer implements HttpHandler
{
    private static final String BOUNDARY = "burnserverboundary";
    private final File directory;
    private int count = 0;

    public BurnServer(File directory)
    {
        this.directory = directory;
    }

    /** Starts the server on the port (0 picks a free one) and answers it. */
    public static HttpServer start(int port, File directory) throws IOException
    {
        directory.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new BurnServer(directory));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Burn server on http://127.0.0.1:" + server.getAddress().getPort() + "/burn");
    }

    public void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readBody(ex);
            String service = param(query, "serverenv");
            if (service != null)
            {
                answerServerEnv(ex, service);
            }
            else if ("redaction".equals(param(query, "op")))
            {
                String text = new String(body, "UTF-8");
                if (text.indexOf("<burnspec") < 0)
                {
                    answer(ex, 400, "text/plain", "no burnspec");
                    return;
                }
                File f;
                synchronized (this)
                {
                    f = new File(directory, "burnspec-" + (++count) + ".xml");
                }
                FileOutputStream out = new FileOutputStream(f);
                try
                {
                    out.write(body);
                }
                finally
                {
                    out.close();
                }
                answer(ex, 200, "text/xml", "<ok/>");
            }
            else
            {
                answer(ex, 400, "text/plain", "unknown request");
            }
        }
        finally
        {
            ex.close();
        }
    }

    private void answerServerEnv(HttpExchange ex, String service) throws IOException
    {
        ex.getResponseHeaders().set("X-Server-Version", "4.0.4");
        ex.getResponseHeaders().set("X-Galranix-Control", "true");
        ex.getResponseHeaders().set("X-Galranix-ViewOnePlatform", "true");
        ex.getResponseHeaders().set("X-Op-Serviced", service);
        StringBuffer form = new StringBuffer();
        if ("getserverfuncs".equals(service))
        {
            form.append("--").append(BOUNDARY).append("\r\n");
            form.append("Content-Disposition: form-data; name=\"serverfuncsavailable\"\r\n\r\n");
            form.append("redacttofile\r\n");
        }
        form.append("--").append(BOUNDARY).append("--\r\n");
        answer(ex, 200, "multipart/form-data; boundary=" + BOUNDARY, form.toString());
    }

    private static byte[] readBody(HttpExchange ex) throws IOException
    {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
        {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
        {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    private static String param(String query, String name)
    {
        if (query == null)
        {
            return null;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            if (eq > 0 && pairs[i].substring(0, eq).equals(name))
            {
                return pairs[i].substring(eq + 1);
            }
        }
        return null;
    }

    private static void answer(HttpExchange ex, int code, String type, String text) throws IOException
    {
        byte[] data = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
