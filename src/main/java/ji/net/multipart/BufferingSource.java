package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.io.ResponseInputStream;
import ji.server.response.ServerResponse;

import valritor.logging.jiLogManager;

/**
 * A buffer factory which either buffers incoming parts in a temporary
 * directory or discards them while the input is passed on to the server
 * response.
 */
public class BufferingSource extends BufferFactory {
    private ServerResponse response;
    private PartBuffer buffer;
    private DataSource source;
    
    public BufferingSource(ServerResponse response, LineListener listener,
            File tmpDir, String name) {
        super(listener, name);
        this.response = response;
        // Without a temp directory, source stays null and every part gets an EmptyBuffer that
        // discards its data.
        if (tmpDir != null) {
            // When buffering, lines reach the original listener through ForwardingListener, which
            // also marks each line as serviced on the response.
            super.listener = new ForwardingListener(listener, this.response,
                    super.name);
            source = new FileBufferFactory(tmpDir,super.listener, name);
        }
    }
    
    /**
     * Create and remember the single buffer we're going to create.
     */
    public PartBuffer createBuffer(Part part) throws IOException {
        PartBuffer newBuffer = null;
        // A null part also falls through to an EmptyBuffer. A raw part cannot be buffered and
        // raises IOException.
        if ((source != null) && (part != null)) {
            if (!part.isRaw()) {
                newBuffer = source.createBuffer(part, null); 
            }
            else {
                throw new IOException("Unexpected input:  " + part);
            }
        }
        else
        {
            // nothing to buffer; use a buffer which ignores the data
            newBuffer = new EmptyBuffer();
        }

        // The response is committed only on the first buffer, and only when buffering. Later calls
        // find buffer already set, even if it is an EmptyBuffer.
        if (buffer == null) {
            if (source != null) {
                response.commit();
            }
        }
        // Only the most recent buffer is remembered.
        buffer = newBuffer;
        return newBuffer;
    }
    
    /**
     * Wrap the input stream; the response is only passed on when we are not
     * buffering.
     */
    public ResponseInputStream wrapStream(InputStream base) {
        // The stream gets the response only when nothing is buffered. When buffering, it gets
        // null.
        if (source == null) {
            return new ResponseInputStream(base, response);
        }
        return new ResponseInputStream(base, null);
    }
    
    /**
     * A line listener for forwarding data between the server response and
     * the original listener.
     */
    private class ForwardingListener implements LineListener {
        private ServerResponse response;
        private LineListener delegate;
        private String logTag;
        
        public ForwardingListener(LineListener delegate,
                ServerResponse response, String logTag) {
            this.delegate = delegate;
            this.response = response;
            this.logTag = logTag;
        }
        
        public void onLine(String line) {
            //Forward to delegate
            try {
                delegate.onLine(line);
                // Lines containing "Completion:OK" go to the delegate but are not marked serviced.
                // If the delegate throws, markServiced is skipped and the error is only logged.
                if (line.indexOf("Completion:OK") == -1) {
                    response.markServiced(line);
                }
            }
            catch (IOException ex) {
                jiLogManager.logTraceStackTrace(logTag, ex);
            }
        }
        
        public void onFinish() {
            delegate.onFinish();
        }
    }
    
    /**
     * A buffer which ignores all data.
     */
    private class EmptyBuffer extends AbstractPartBuffer {
        private EmptyBuffer() { }
        
        public void write(byte[] buf, int offset, int len)
                throws IOException {
        }
        public void flush() {
        }
        public byte[] toBytes() throws IOException {
            return null;
        }
        public void writeTo(OutputStream stream) throws IOException {
        }
        public InputStream openStream() throws IOException { return null; }
        public long size() throws IOException { return 0L; }
        public void dispose() throws IOException { }
    }
}
