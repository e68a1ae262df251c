package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import app.http.HttpHeaders;
import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

/**
 * The base of multipart forms: their top-level headers, the log, and the source of the buffers
 * their parts hold their data in. Closing the form lets go of the buffers it made.
 */
public class MultipartBase {
    protected String instance;
    protected HttpHeaders headers;
    /** The name the form logs under (its instance). */
    protected String logName;
    /** The log the header lists of the parts report to. */
    protected jiLogger logger;
    protected DataSource dataSource;
    private ArrayList buffers = new ArrayList();

    public MultipartBase(String instance, final DataSource data, HttpHeaders headers, jiLogger logger) {
        this.instance = instance;
        this.headers = headers;
        this.logName = instance;
        this.logger = logger;
        if (data != null) {
            dataSource = new DataSource() {
                public PartBuffer createBuffer(Part part, File directory) throws IOException {
                    PartBuffer buffer = data.createBuffer(part, directory);
                    synchronized (buffers) {
                        buffers.add(buffer);
                    }
                    return buffer;
                }
            };
        }
    }

    /** A form whose parts keep their data in the directory (in memory while small). */
    public MultipartBase(String instance, File dir, HttpHeaders headers, jiLogger logger) {
        this(instance, new FileBufferFactory(dir, instance), headers, logger);
    }

    public void close() {
        synchronized (buffers) {
            for (Iterator it = buffers.iterator(); it.hasNext(); ) {
                try {
                    ((PartBuffer) it.next()).dispose();
                } catch (IOException ex) {
                    jiLogManager.handleException(logName, ex);
                }
            }
            buffers.clear();
        }
    }
}
