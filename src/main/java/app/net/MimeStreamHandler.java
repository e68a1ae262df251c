/*
 * Receives a multipart MIME response on a background daemon thread, stores each part in a cache
 * entry, and reports progress and page counts to an AttachmentLoader. start records the stream and
 * context, then launches run. run builds a MimeParser and a FileBufferHandler and passes this
 * object to both of them. The lock flag is set false when run begins and true when it ends, so
 * getCustomHeaders can stop polling once parsing is over. The active flag gates event delivery and
 * is cleared by setStatus. checksum holds the CRC32 of the last stored part, or -1.
 */
package app.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import app.awt.NamedThread;
import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import app.http.HeaderSource;
import app.io.DataSource;
import app.io.DelegatingOutputStream;
import app.io.DocumentSource;
import ji.net.multipart.HeaderSet;
import ji.net.multipart.LineListener;
import ji.net.multipart.Part;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.ArrayUtil;
import ji.v1event.ActivationListener;
import ji.v1event.DocumentEvent2;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

public class MimeStreamHandler implements LineListener, StreamCallback, Runnable {
    private DataSource store;
    private String logKey;
    private long contentLength;
    private long requestNumber;
    private String cacheEntry;
    private MimeParser parser;
    private String contentType;
    private String headerType;
    /**
     * Stays -1 until finishStream records a CRC32, and is set back to -1 when readPart fails.
     */
    private long checksum;
    private HeaderSet headers;
    private boolean gzipped;
    /**
     * True only when the transfer encoding lists v1enc before gzip. In that case the part is
     * cached through a raw entry.
     */
    private boolean encryptedFirst;
    private boolean encrypted;
    private AttachmentLoader listener;
    private String name;
    private InputStream input;
    /**
     * Cleared by setStatus when keepActive is false; after that, feedback, status, forwarded
     * messages and page events are dropped.
     */
    private boolean active;
    private HeaderSource context;
    private URL url;
    private ArrayUtil lock = new ArrayUtil(true, false);

    public MimeStreamHandler(AttachmentLoader listener, DataSource store, String logKey, long contentLength, long requestNumber, URL url) {
        this.listener = listener;
        this.store = store;
        this.logKey = logKey;
        this.contentLength = contentLength;
        this.requestNumber = requestNumber;
        this.cacheEntry = null;
        this.parser = null;
        this.contentType = null;
        this.headerType = null;
        this.checksum = -1L;
        this.headers = null;
        this.gzipped = false;
        this.encryptedFirst = false;
        this.encrypted = false;
        this.active = true;
        this.url = url;
    }

    /**
     * Polls up to 550 times in 50 ms steps, about 27.5 s, and stops early once lock reports that
     * run has ended. It needs a root part with exactly one subpart, and it also records that
     * subpart's headers and Content-Type. It joins X-Custom-Param1, X-Custom-Param2 and so on up
     * to the first empty one: "a", "b", then a missing third give "a, b". It returns null on
     * timeout, or when parsing ended without any parameter.
     */
    public synchronized String getCustomHeaders() {
        int attempt = 0;
        boolean waiting = true;
        StringBuffer buffer = new StringBuffer();
        String result = null;
        if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
            jiLogManager.logText(this.logKey, "Retrieving custom headers");
        }

        boolean running = true;

        // Poll in 50 ms steps until the headers arrive or the parser thread has finished
        while(waiting && attempt < 550 && running) {
            // The flag is read before this pass's check, so one last pass still runs after the
            // parser thread finishes and picks up headers produced at the end.
            running = !this.lock.get();
            if (this.parser != null) {
                Part rootPart = this.parser.getRootPart();
                if (rootPart != null) {
                    Part[] subParts = rootPart.getSubParts();
                    if (subParts != null && subParts.length == 1) {
                        HeaderSet partHeaders = subParts[0].getHeaders();
                        this.setHeaders(partHeaders);
                        this.headerType = partHeaders.getHeader("Content-Type");
                        this.contentType = this.headerType;
                        int index = 1;

                        for(String value = partHeaders.getHeader("X-Custom-Param" + index); !AppUtil.isEmpty(value); value = partHeaders.getHeader("X-Custom-Param" + index)) {
                            if (jiLogManager.isTraceNet()) {
                                jiLogManager.logText(this.logKey, "> Net(X-Custom-Param" + index + "): Custom1A: " + value);
                            }

                            if (index > 1) {
                                buffer.append(", ").append(value);
                            } else {
                                buffer.append(value);
                            }

                            ++index;
                        }

                        // A header set with no custom parameter keeps the loop waiting.
                        waiting = buffer.length() == 0;
                    }
                }
            }

            if (waiting) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
                    jiLogManager.logText(this.logKey, "Custom headers not available - wait for an update.");
                }

                try {
                    // wait releases the monitor, so the notifyAll in setStatus or handleData can
                    // wake this early. An interruption just starts the next pass.
                    this.wait(50L);
                } catch (InterruptedException e) {
                }
            }

            ++attempt;
        }

        if (waiting) {
            jiLogManager.logText(this.logKey, "*** Timed out waiting for headers ***");
        } else {
            result = buffer.toString();
            if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
                jiLogManager.logText(this.logKey, "Custom headers: " + result);
            }
        }

        return result;
    }

    public String getHeaderType() {
        return this.headerType;
    }

    public String getContentType() {
        return this.contentType;
    }

    public long getChecksum() {
        return this.checksum;
    }

    public void setHeaders(HeaderSet headers) {
        this.headers = headers;
    }

    public void forwardMessage(String message) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
            jiLogManager.logText(this.logKey, message);
        }

        if (this.active) {
            // The parser exists only after run has created it, so this must not be reached earlier
            // while active.
            this.parser.sendMessage(message);
        }

    }

    public void onReady() {
    }

    public boolean isRequestCancelled() {
        // Always false here, so the cancel branch in readPart is never taken in this class.
        return false;
    }

    public synchronized void start(String name, InputStream input, HeaderSource context) throws Exception {
        this.name = name;
        this.input = input;
        this.context = context;
        NamedThread thread = new NamedThread(this.logKey, this);
        // As a daemon, the parsing thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        this.lock.set(false);

        try {
            ActivationListener activationListener = null;
            if (this.listener instanceof ActivationListener) {
                activationListener = (ActivationListener)this.listener;
            } else {
                Object viewer = AppUtil.getParentObject(this.logKey);
                if (viewer instanceof ActivationListener) {
                    activationListener = (ActivationListener)viewer;
                }
            }

            // Parsed part data is buffered under the store's cache directory.
            FileBufferHandler bufferHandler = new FileBufferHandler(new File(this.store.getCacheDirectory()), this, this.logKey);
            this.parser = new MimeParser(this, this.context, bufferHandler, null, this.logKey);

            try {
                this.parser.parse(this.input);
            } catch (Exception e) {
                jiLogManager.handleException(this.logKey, e);
                // A parse failure is logged and reported as feedback at 100 percent instead of
                // being rethrown.
                this.fireFeedback(9, 100, MessageResources.getMessage(1682, this.logKey));
            } finally {
                if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
                    jiLogManager.logText(this.logKey, "MIME stream completed.");
                }

            }
        } finally {
            // Set in finally, so getCustomHeaders stops waiting even when parsing fails.
            this.lock.set(true);
        }

    }

    public boolean isLogging() {
        return false;
    }

    public void log(String message) {
        jiLogManager.logText(this.logKey, message);
    }

    public synchronized void setStatus(int status, String message, int progress, boolean keepActive, boolean unused) {
        if (this.active) {
            Event event = null;
            // Status 6 becomes event type 10, and any other status becomes type 9.
            if (6 == status) {
                event = new Event(this, 10, message, progress);
            } else {
                event = new Event(this, 9, message, progress);
            }

            this.listener.fireEvent(event);
            // The final status wakes any waiter and deactivates the handler, so later events are
            // ignored.
            if (!keepActive) {
                this.notifyAll();
                this.active = false;
            }
        }

    }

    public void fireFeedback(int type, int progress, String message) {
        if (this.active) {
            // Every feedback call becomes a type-9 event carrying the listener's document context,
            // whatever the type argument is.
            this.listener.fireEvent(new Event(this, 9, message, progress, this.listener.getDocumentContext()));
        }

    }

    public void setInputRequest(String request) {
    }

    public synchronized void handleData(String key, String value) {
        // A missing or non-numeric value counts as 0 pages.
        int pageCount = AppUtil.toInt(value, 0);
        // Page events fire only while active and only for the URL the listener currently reports.
        if (this.active && this.url != null && this.url.equals(this.listener.getUrl())) {
            if ("pageCount".equals(key)) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
                    jiLogManager.logText(this.logKey, "Page count update: " + value);
                }

                DocumentEvent2 event = new DocumentEvent2(this, 10, pageCount, -1);
                this.listener.firePageEvent(event);
            } else if ("pageCountComplete".equals(key)) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
                    jiLogManager.logText(this.logKey, "Page count complete: " + value);
                }

                // The parent object must be a DocumentPanel, or the cast throws.
                DocumentPanel panel = (DocumentPanel)AppUtil.getParentObject(this.logKey);
                int attempts = 50;
                if (panel.getDocument().imageHeader == null) {
                    // Waits up to 50 × 200 ms, about 10 s, for an image header or a navigable
                    // panel. If neither appears, attempts reaches 0 and the timeout branch below
                    // runs.
                    while(attempts > 0) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
                            jiLogManager.logText(this.logKey, "Page count complete - Waiting for an imageHeader. (" + attempts + " attempts remaining)");
                        }

                        if (panel.getDocument().imageHeader != null || panel.isNavigable()) {
                            break;
                        }

                        try {
                            this.wait(200L);
                        } catch (InterruptedException e) {
                        }

                        --attempts;
                    }
                }

                // A navigable panel is checked first, so it wins even when the loop broke with
                // attempts left. Otherwise, an image header found in time gives a complete-count
                // event of type 11.
                if (panel.isNavigable()) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
                        jiLogManager.logText(this.logKey, "Page count complete but no open document to update");
                    }
                } else if (attempts > 0) {
                    DocumentEvent2 event = new DocumentEvent2(this, 11, pageCount, -1);
                    this.listener.firePageEvent(event);
                } else {
                    jiLogManager.logText(this.logKey, "*** Timed out waiting for an imageHeader to set page count. ***");
                    DialogUtil.showMessage(MessageResources.getMessage(1795, this.logKey, new Object[]{value}), panel, this.logKey);
                }
            }
        }

        // The listener's stored page count is updated even when inactive or for another URL; the
        // flag marks the final count.
        if ("pageCount".equals(key) || "pageCountComplete".equals(key)) {
            this.listener.updatePageCount(this.url, pageCount, "pageCountComplete".equals(key));
        }

        // Wakes getCustomHeaders, which may be waiting on this monitor.
        this.notifyAll();
    }

    /**
     * All three flags are reset on each call. Null part headers fall back to those stored earlier
     * by setHeaders. Encodings are matched by lowercase substring: "v1enc, gzip" sets encrypted,
     * gzipped and encryptedFirst, while "gzip, v1enc" leaves encryptedFirst false.
     */
    public DocumentSource openCacheEntry(String entryName, HeaderSet partHeaders) throws Exception {
        this.gzipped = false;
        this.encryptedFirst = false;
        this.encrypted = false;
        if (partHeaders == null) {
            partHeaders = this.headers;
        }

        String encoding = partHeaders.getHeader("Content-Transfer-Encoding");
        if (!AppUtil.isEmpty(encoding)) {
            if (encoding.toLowerCase().indexOf("gzip") > -1) {
                if (jiLogManager.isTraceNet()) {
                    jiLogManager.logText(entryName, "> Net(" + this.requestNumber + "): Data is gzipped");
                }

                this.gzipped = true;
            }

            if (encoding.toLowerCase().indexOf("v1enc") > -1) {
                this.encrypted = true;
                if (jiLogManager.isTraceNet()) {
                    jiLogManager.logText(entryName, "> Net(" + this.requestNumber + "): Data is encrypted");
                }

                if (this.gzipped && encoding.toLowerCase().indexOf("v1enc") < encoding.toLowerCase().indexOf("gzip")) {
                    this.encryptedFirst = true;
                }
            }
        }

        this.cacheEntry = null;
        if (!this.encryptedFirst) {
            // The encrypted flag is passed on here. For encrypt-then-gzip data, a raw entry is
            // created without it.
            this.cacheEntry = this.store.createCacheEntry(DataSource.getCacheRoot(), this.encrypted, this.contentLength, AttachmentLoader.getCacheKey(entryName));
        } else {
            this.cacheEntry = this.store.createRawCacheEntry(DataSource.getCacheRoot(), this.contentLength, AttachmentLoader.getCacheKey(entryName));
        }

        return new DocumentSource(this.cacheEntry, true, false, 0, entryName, this.encrypted);
    }

    public DocumentSource getEntryStream() throws Exception {
        // Reopens the entry from the last openCacheEntry call and is null before that call.
        return new DocumentSource(this.cacheEntry, true, false, 0, this.logKey, this.encrypted);
    }

    public OutputStream createChecksumStream(DocumentSource source) {
        // Every byte written goes through CRC32, which finishStream later reads as the checksum.
        return new CheckedOutputStream(new DelegatingOutputStream(source), new CRC32());
    }

    /**
     * Only a CheckedOutputStream is checksummed and closed. The value is read before closing, and
     * any other stream is left untouched.
     */
    public void finishStream(OutputStream stream) {
        if (stream instanceof CheckedOutputStream) {
            CheckedOutputStream checkedStream = (CheckedOutputStream)stream;
            this.checksum = checkedStream.getChecksum().getValue();

            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public long getContentLength() {
        // Stays -1 when no entry exists or the length lookup fails.
        long length = -1L;
        if (this.cacheEntry != null) {
            try {
                length = DocumentSource.getEntryLength(this.cacheEntry, this.logKey);
            } catch (Exception e) {
                jiLogManager.handleException(this.logKey, e);
            }
        }

        return length;
    }

    public boolean isEncryptedFirst() {
        return this.encryptedFirst;
    }

    public boolean isGzipped() {
        return this.gzipped;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    /**
     * Copies length bytes of a part into a new cache entry in chunks of at most 2048 bytes. length
     * must not be negative, since it sizes the buffer when below 2048.
     */
    public void readPart(Part part, long length, InputStream stream) {
        String message = MessageResources.getMessage(1784, this.logKey);
        long totalRead = 0L;
        this.fireFeedback(9, 0, message);
        DocumentSource source = null;

        try {
            source = this.openCacheEntry(this.logKey, part.getHeaders());
        } catch (Exception e) {
            // If the entry cannot be opened, nothing is read and the checksum keeps its previous
            // value.
            jiLogManager.handleException(message, e);
            return;
        }

        OutputStream output = this.createChecksumStream(source);
        long remaining = length;
        byte[] buffer = length < 2048L ? new byte[(int)length] : new byte[2048];
        int chunkSize = buffer.length;

        try {
            do {
                int read;
                // End of stream before length bytes ends the loop, and the partial data is still
                // finished and checksummed below.
                if ((read = stream.read(buffer, 0, chunkSize)) == -1) {
                    break;
                }

                totalRead += (long) read;
                if (this.isRequestCancelled()) {
                    output.close();
                    source.discard();
                    break;
                }

                remaining -= read;
                output.write(buffer, 0, read);
                // For 5000 bytes read in full chunks, progress goes 40, 81, then 100. A zero
                // length reports 100 after a single empty read.
                int percent = length > 0L ? (int)(100L * (length - remaining) / length) : 100;
                this.fireFeedback(4, percent, "");
                // Shrinks the last read so it never takes bytes beyond this part. At 5000 bytes,
                // the third read asks for 904.
                if (remaining < (long)buffer.length) {
                    chunkSize = (int)remaining;
                }

                output.flush();
            } while (remaining != 0L);
        } catch (IOException e) {
            // On failure the entry is discarded, the checksum becomes -1 and progress resets to 0.
            jiLogManager.handleException(message, e);
            try {
                output.close();
                source.discard();
            } catch (IOException ignored) {
            }

            this.checksum = -1L;
            this.fireFeedback(4, 0, "");
            return;
        }

        // Records the CRC32 and closes the entry.
        this.finishStream(output);
        this.fireFeedback(4, 0, "");
    }
}
