package annotationserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the annotation save server (the annotationSave, annotationSavePost and
 * annotationSaveServlet URLs of the viewer): a small HTTP server on this machine (127.0.0.1). A
 * POST to a path stores the annotations posted (a gzip content encoding is undone, and of a form
 * post only its "annotations" field is kept) as &lt;directory&gt;/&lt;path&gt;.ann and answers
 * "&lt;ok&gt;"; a GET of the path serves what was stored last.
 *
 * Start: annotationserver.AnnotationServer &lt;port&gt; &lt;directory&gt;; the save URL is then
 * http://127.0.0.1:&lt;port&gt;/&lt;name&gt;
 */
public class AnnotationServer implements HttpHandler
{
    private final File directory;

    public AnnotationServer(File directory)
    {
        this.directory = directory;
    }

    /** Starts the server on the port (0 picks a free one) and answers it. */
    public static HttpServer start(int port, File directory) throws IOException
    {
        directory.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new AnnotationServer(directory));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Annotation save server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** The file the annotations posted to a path are kept in. */
    public File fileFor(String path)
    {
        String name = path.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, (name.length() == 0 ? "_" : name) + ".ann");
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        File file = fileFor(exchange.getRequestURI().getPath());
        byte[] reply;
        int status = 200;
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()))
        {
            byte[] body = read(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            {
                body = read(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            {
                body = formField(new String(body, "ISO-8859-1"), "annotations", charset(type)).getBytes(charset(type));
            }
            synchronized (this)
            {
                OutputStream out = new FileOutputStream(file);
                try
                {
                    out.write(body);
                }
                finally
                {
                    out.close();
                }
            }
            reply = "<ok>".getBytes("UTF-8");
        }
        else if (file.isFile())
        {
            synchronized (this)
            {
                reply = read(new FileInputStream(file));
            }
        }
        else
        {
            status = 404;
            reply = "no annotations".getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static String charset(String type)
    {
        int at = type.indexOf("charset=");
        return at < 0 ? "UTF-8" : type.substring(at + 8).trim();
    }

    private static String formField(String form, String name, String charset) throws IOException
    {
        String[] fields = form.split("&");
        for (int i = 0; i < fields.length; i++)
        {
            if (fields[i].startsWith(name + "="))
            {
                return URLDecoder.decode(fields[i].substring(name.length() + 1), charset);
            }
        }
        return "";
    }

    private static byte[] read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}
