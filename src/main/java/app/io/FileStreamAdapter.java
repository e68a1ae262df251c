/*
 * Adapts a DocumentSource to the InputStream API by passing each read, skip and close straight to
 * the source, which keeps the read position itself. Any failure is logged under the source's name
 * and then surfaces as an IOException. mark records the source's current position and reset seeks
 * back to it. releaseSource closes and drops the source, after which getSource returns null.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

import valritor.logging.jiLogManager;

/************************************************************************
 * InputStream view over a DocumentSource
 *******************************************************************/
public class FileStreamAdapter extends InputStream {

    // data storage
    DocumentSource  source = null;    
    /**
     * Set by mark; reset seeks to this offset.
     */
    long  markPosition = 0;
    
    /*-----------------------------------------------------------------
     * Constructor
     *-----------------------------------------------------------------*/
	public FileStreamAdapter(DocumentSource src) {
         source = src;
    }

    /**
     * Always throws after logging: an IOException passes through unchanged, and anything else is
     * wrapped in a new IOException built from its toString.
     */
    private void logAndRethrow(Throwable t) throws IOException {            
        jiLogManager.handleException(source.getName(), t);
        
        if (t instanceof IOException)
            throw (IOException) t;
        else 
            throw new IOException(t.toString());
    }
    
    public final int available() throws IOException {
        try {
            // Remaining bytes are the source's length minus its position; for example, length 100
            // at position 40 gives 60.
            return (int) (source.getLength() - source.getPosition());
        } catch (Exception e) {
            logAndRethrow(e);
            // logAndRethrow always throws, so this return exists only because every path must
            // yield a value.
            return 0;
        }
    }

    public final int read() throws IOException {
        try {
            return source.read();
        } catch (Exception e) {
            logAndRethrow(e);
            return -1;
        }
    }

    public final int read(byte[] buffer) throws IOException {
        try {
            return source.read(buffer);
        } catch (Exception e) {
            logAndRethrow(e);
            return 0;
        }
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            return source.read(buffer, offset, length);
        } catch (Exception e) {
            logAndRethrow(e);
            return 0;
        }
    }

    public final long skip(long skipLength) throws IOException {
        try {
            long  startPosition = source.getPosition();
            // Seeks relative to the current position and reports the requested count as the number
            // skipped.
            source.seek(startPosition + skipLength);
            return skipLength;
        } catch (Exception e) {
            logAndRethrow(e);
            return 0;
        }
    }
    
    public final boolean markSupported () {
        return true;
    }
    
    public final void mark(int readlimit) {
        try {
            markPosition = source.getPosition();
        } catch (Exception e) {
            // mark cannot throw, so a failure to read the position is only logged and the previous
            // mark is kept.
            jiLogManager.handleException(source.getName(), e);
        }
    }
    
    public final void reset() throws IOException {
        try {
            // Buffering is off only for this seek; finally turns it back on whether or not the
            // seek failed.
            source.setBuffered(false);
            source.seek(markPosition);
        } catch (Exception e) {
            logAndRethrow(e);
        }
        finally {
            source.setBuffered(true);
        }
    }
    
    public final void close() throws IOException {
        try {
            source.close();
        } catch (Exception e) {
            logAndRethrow(e);
        }
    } 
    
    public final void releaseSource() {
        try {
            // Close errors are ignored here; if close throws, the source field stays set.
            source.close();
            source = null;
        } catch (Exception exc){}
    }
    
    public DocumentSource getSource() {
        return source;
    }
}
