/*
 * Serves the PDFLJNIASFileSys callbacks from one DocumentSource stream at a time, built from the
 * requested path and the base path given at construction. PDFLJNIASFileSysOpen must come first: it
 * creates the stream and takes a new id from a counter shared by all instances. Each per-file
 * callback then acts only when its id equals that one, and otherwise returns 0 or -1 or does
 * nothing. Stream failures are rethrown as IOException carrying only the original message.
 */
package garrarel.pdf;

import com.peldevo.dli.PDFLJNIASFileSys;

import java.io.IOException;

import app.io.DocumentSource;
import ji.logging.jiLogger;

/**
 * A file system using app.io.DocumentSource streams for all file operations.
 */
class JiStreamFileSys implements PDFLJNIASFileSys {
    /**
     * The one open stream; null before the first open and after a successful close or dispose.
     */
    private DocumentSource stream;
    private String basePath;
    private jiLogger logger;
    /**
     * Id handed out by the last open; it stays 0 until then, and the counter never issues 0.
     */
    private int fileId;
    /**
     * Shared by every instance, so ids are unique across them: the first open anywhere gets 1, the
     * next gets 2.
     */
    private static int idCounter = 1;
    private final String fileSysName = "jiFileFS";
    /**
     * Stream length captured during close, so it stays readable after the stream is gone; 0 until
     * such a close succeeds.
     */
    private long closedLength      = 0;

    /**
     * Default constructor.
     * @param source the base path used when opening streams
     * @param log the logger for read errors
     */
    public JiStreamFileSys(final String source, 
                            final jiLogger log  ){
        // Nothing is opened here; the stream exists only after PDFLJNIASFileSysOpen.
        basePath = source;
        logger = log;
    }
    
    /**
     * Generates a unique id for each opened file.
     * @return the next id
     */
    private static synchronized int nextId() {
        // Post-increment returns the value before adding one, and synchronized keeps two
        // concurrent opens from receiving the same id.
        return idCounter++;
    }
    
    public int PDFLJNIASFileSysOpen(String filePath, int access) throws IOException {
         try {
            // The access argument is not used; the base path from construction is passed along
            // with filePath.
            stream = new DocumentSource(filePath, false, false, 0, basePath);
        } catch (Exception e) {
            // On failure fileId keeps its previous value and the original cause is dropped, only
            // its message survives.
            throw new IOException(e.getMessage());
        }
        fileId = nextId();
        return fileId;
    }

    /**
     * Unlike close, this needs no id, ignores close errors, leaves closedLength unchanged and also
     * clears the logger.
     */
    public final void dispose() {
        try {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Exception e) {
            //do nothing
        }
        logger = null;
    }
    public final long getClosedLength() {
        return closedLength;
    }

    public void PDFLJNIASFileSysClose(int id) throws IOException {
        if( id == fileId ){
            try {
 
                // The length is taken before closing, since a closed stream can no longer report
                // it; if this throws, the stream stays open and non-null.
                closedLength = stream.getLength();
                stream.close();
                stream = null;
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    public void PDFLJNIASFileSysFlush(int id) throws IOException {
        if( id == fileId ){
            try {
                stream.flush();
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    public void PDFLJNIASFileSysSetPos(int id, long inOffset) throws IOException {
        if( id == fileId ){
            try {
                stream.seek(inOffset);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    public long PDFLJNIASFileSysGetPos(int id) throws IOException {
        if( id == fileId ){
            try {
                return stream.getPosition();
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        } else {
            return 0;
        }
    }

    /**
     * Positions the stream at the length from getLength rather than at inOffset, and truncates
     * nothing.
     */
    public void PDFLJNIASFileSysSetEOF(int id, long inOffset) throws IOException {
        if( id == fileId ){
            try {
                stream.seek( getLength(id));
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
    }
    /**
     * Prefers the cached length when the stream reports itself cached; -1 signals an id that is
     * not the open one.
     */
    private long getLength(int id ) throws IOException {
        if( id == fileId ){
            try {
                if (stream.isCached()) {
                    return stream.getCachedLength();
                } else {
                    return stream.getLength();
                }
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
         } else {
            return -1;
        }
    }

    public long PDFLJNIASFileSysGetEOF(int id) throws IOException {
        if( id == fileId ){
            return getLength(id);
        } else {
            return -1;
        }
    }

    public long PDFLJNIASFileSysRead(int id, byte[] buffer, long count) throws IOException {
        if( id == fileId ){
            long bytesRead;
            try {
                // count is cast to int; the number of bytes actually delivered is returned.
                bytesRead = stream.read( buffer, 0, (int)count);
            } catch (Exception e) {
                // The message is logged before being rethrown, so the failure is recorded even if
                // the caller discards it.
                logger.log("" + e.getMessage());
                throw new IOException(e.getMessage());
            }
            // A negative result from read, such as -1 at end of stream, is reported to the caller
            // as 0 bytes.
            return bytesRead < 0 ? 0 : bytesRead;
        } else {
            return 0;
        }
    }

    public long PDFLJNIASFileSysWrite(int id, byte[] buffer, long count) throws IOException {
        if( id == fileId ){
            try {
                stream.write( buffer, 0, (int)count);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
            // Reports the full requested count, because the stream's write gives back no count of
            // its own.
            return count;
        }
        // Returns 0 for an id that does not match the open stream.
        return 0;
    }

    public void PDFLJNIASFileSysRemove(String filename) throws IOException {
    }

    public void PDFLJNIASFileSysRename(int id, String filename, String newFilename)
        throws IOException {
    }

    public boolean PDFLJNIASFileSysIsSameFile(int id, String path1, String path2)
        throws IOException {
        return false;
    }

    public String PDFLJNIASFileSysGetFileSysName() throws IOException {
        // Always the fixed name jiFileFS, whatever file is open.
        return fileSysName;
    }

    public String PDFLJNIASFileSysGetName(String filePath) throws IOException {
        return "hello";
    }

    public String PDFLJNIASFileSysGetTempPathName(String dirPath) throws IOException {
        return "hello";
    }

    public String PDFLJNIASFileSysDIPath(String filePath, String diParams) throws IOException {
        return "hello";
    }

    public String PDFLJNIASFileSysToDIPath(String filePath, String diParams) throws IOException {
        return "hello";
    }

    public long PDFLJNIASFileSysFreeSpace(String dirPath) throws IOException {
        return 0;
    }

    public void PDFLJNIASFileSysFlushVolume(String dirPath) throws IOException {
    }
    public int PDFLJNIASFileSysGetFlags(int id) throws IOException {
        return 0;
    }

    public int PDFLJNIASFileSysStatus(int id) throws IOException {
        return 0;
    }


    public String PDFLJNIASFileSysCreatePathName(String filename, String parent) throws IOException {
        return "hello";
    }
}
