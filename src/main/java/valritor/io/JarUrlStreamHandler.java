/*
 * Serves jar URLs from one archive that is already open, rather than opening the jar named in the
 * URL. Each connection created by openConnection reads entries through the handler's ZipArchive
 * and logs through the handler's TraceLogger.
 */
package valritor.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import valritor.zip.ZipArchive;

public class JarUrlStreamHandler
    extends URLStreamHandler
{
    private ZipArchive jarFile;
    private TraceLogger logger;

    /**
    * <p>Constructor.</p>
    *
    */
    public JarUrlStreamHandler(ZipArchive jarFile, TraceLogger logger)
    {
        this.jarFile = jarFile;
        this.logger = logger;
    }

    /**
    * <p>Gets a url connection.</p>
    *
    */
    protected URLConnection openConnection(URL u) throws IOException
    {
        return new JarUrlConnection(u, this.logger);
    }

    private class JarUrlConnection
        extends URLConnection
    {
        private TraceLogger logger;

        /**
        * <p>Constructor.</p>
        *
        */
        public JarUrlConnection(URL url, TraceLogger logger)
            throws IOException
        {
            super(url);
            this.logger = logger;
        }

        /**
        * <p>Connect to the url. No-op method.</p>
        *
        */
        public void connect()
            throws IOException
        {
        }

        /**
        * <p>Return the inputstream for the entry for this URL.</p>
        *
        */
        public InputStream getInputStream()
            throws IOException
        {
            InputStream in = null;

            String protocol = url.getProtocol();
            if (logger.isTraceEnabled())
                logger.trace("Getting inputstream for " + url);

            // Only jar URLs are served. Any other protocol, a path without "!", or a null archive
            // yields a null stream rather than an exception.
            if ("jar".equals(protocol))
            {
                String path = url.getPath();

                //Format should be <jar url>!<path>
                int idx = path.indexOf("!");
                if (idx > -1)
                {
                    path.substring(0, idx);
                    // Keeps the entry part after the first "!". For example,
                    // "file:/x.jar!/com/a.txt" gives "/com/a.txt", and the leading separator is
                    // then dropped so the archive is asked for "com/a.txt".
                    path = path.substring(idx+1, path.length());

                    if (logger.isTraceEnabled())
                        logger.trace("Finding " + path + " in " + jarFile.getFile());

                    if (jarFile != null)
                    {
                        if (path.startsWith("/") || path.startsWith("\\"))
                            path = path.substring(1);
                        in = jarFile.getEntryStream(path);
                    }
                }
            }
            return in;
        }


        /**
        * <p>Returns the size of the url content. Always returns -1.</p>
        *
        */
        public int getContentLength()
        {
            // -1 tells URLConnection callers that the length is unknown, because no header or
            // entry size is consulted.
            return -1;
        }
    }

    /**
     * The callback used for diagnostic output. The connection calls trace only after
     * isTraceEnabled returns true.
     */
    public interface TraceLogger
    {
        boolean isTraceEnabled();

        void trace(String msg);
    }
}
