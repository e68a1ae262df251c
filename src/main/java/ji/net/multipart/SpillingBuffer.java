package ji.net.multipart;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A buffer which stores its data in memory unless the data ends up
 * too large, at which point it moves the data over to a temporary file.
 */
public class SpillingBuffer extends AbstractPartBuffer {
    private ArrayList chunks;
    private RandomAccessFile tempStream;
    private File directory;
    private long byteCount;
    private File tempFile;
    private boolean closed;
    /**
     * Data stays in memory only while the running total stays under this limit. Example: with
     * 10000 bytes held, a 240-byte write reaches 10240 and moves everything to a temp file.
     */
    private static int memoryLimit = 10240;
    
    public SpillingBuffer(boolean doAutoFlush, File directory) {
        // doAutoFlush is not stored, and flush does nothing.
        this.directory = directory;
        tempFile = null;
        closed = false;
        byteCount = 0L;
    }
    
    public void flush() { }
    
    public void write(byte[] nbytes, int offset, int length)
            throws IOException {
        if ((byteCount + length) < memoryLimit) {
            // Each write copies its bytes into a new chunk, so the caller may reuse its array.
            byte[] instance = new byte[length];
            if (chunks == null) {
                chunks = new ArrayList();
            }
            for (int i = 0; i < length; i++) {
                instance[i] = nbytes[offset++];
            }
            chunks.add(instance);
        }
        else {
            if (tempFile == null) {
                tempFile = File.createTempFile("frm", "dat", directory);
                tempStream = new RandomAccessFile(tempFile, "rw");
                // move whatever is held in memory into the file
                if (chunks != null) {
                    // chunks is still set here, so toBytes returns the data held in memory, not
                    // the file name.
                    tempStream.write(toBytes());
                }
                // Once the data has moved to the file, every later write goes there, however
                // small.
                chunks = null;
            }
            tempStream.write(nbytes, offset, length);
        }
        // byteCount covers both memory and file data, so size() reports the full total.
        byteCount += length;
    }
    
    public void writeTo(OutputStream stream) throws IOException {
        if (tempStream == null) {
            stream.write(toBytes());
        }
        else {
            // The file is read again through a separate stream in limit-sized blocks, so the write
            // position of tempStream is left alone.
            InputStream inStream = openStream();
            try {
                byte[] buffer = new byte[memoryLimit];
                int read = 0;
                int total = 0;
                while ((read = inStream.read(buffer)) != -1) {
                    total += read;
                    stream.write(buffer, 0, read);
                }
            }
            finally {
                if (inStream != null) {
                    inStream.close();
                }
            }
        }
    }
    
    public InputStream openStream() throws IOException {
        return openStream(false);
    }
    
    /**
     * Open the in-memory data or the temp file so that we can read from it.
     * The caller must close the returned stream.
     * 
     * @param autoClose if true, closing the returned stream also disposes
     *   of this buffer.
     */
    public InputStream openStream(boolean autoClose) throws IOException {
        if (autoClose) {
            if (tempStream != null) {
                return new OwnedInputStream(this, new FileInputStream(tempFile));
            }
            else {
                return new OwnedInputStream(this, new ByteArrayInputStream(toBytes()));
            }
        }
        else {
            if (tempStream != null) {
                return new FileInputStream(tempFile);
            }
            else {
                return new ByteArrayInputStream(toBytes());
            }
        }
    }

    public void dispose() throws IOException {
        // Setting closed stops finalize from disposing a second time.
        closed = true;
        chunks = null;
        if (tempStream != null) {
            tempStream.close();
        }
        // Deletion is tried twice. If both attempts fail, tempFile stays set and toString still
        // returns its path.
        if (tempFile != null) {
            if (tempFile.delete()) {
                tempFile = null;
            }
            else {
                // try once more
                if (tempFile.delete()) {
                    tempFile = null;
                }
            }
        }
    }

    /**
     * Only disposes when dispose was never called directly.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        if (!closed) {
            dispose();
        }
    }
    
    public String toString() {
        byte[] nbytes = null;
        if (tempFile != null) {
            return tempFile.getAbsolutePath();
        }
        else {
            try {
                nbytes = toBytes();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            if ((nbytes == null) || (nbytes.length == 0)) {
                return super.toString();
            }
            else {
                // Decodes with the platform default charset.
                return new String(nbytes);
            }
        }
    }
    
    /**
     * Returns the data held in memory as a new byte array; once the data
     * has moved to a temp file, returns the name of that file instead.
     */
    public byte[] toBytes() throws IOException {
        // The size check runs even after spilling, when only the file name is returned, because
        // the array is sized from byteCount first.
        if (byteCount > Integer.MAX_VALUE) {
            throw new IllegalStateException("Buffered data too large to fit into a byte array");
        }
        byte[] output = new byte[(int) byteCount];
        int offset = 0;
        if (chunks != null) {
            byte[] block;
            Iterator it = chunks.iterator();
            while (it.hasNext()) {
                block = (byte[]) it.next();
                for (int i = 0; i < block.length; i++) {
                    output[offset++] = block[i];
                }
            }
        }
        else if (tempStream != null) {
            // Once the data is in the file, this returns only the file name bytes, so use
            // openStream or writeTo to read the data. With no data at all, the result is an empty
            // array.
            output = tempFile.getName().getBytes();
        }
        return output;
    }
    
    public long size() throws IOException {
        return byteCount;
    }


    /**
     * A wrapper stream that, when closed, lets the owning buffer dispose of
     * its data.
     */
    private class OwnedInputStream extends BufferedInputStream {
        private SpillingBuffer owner;
        OwnedInputStream(SpillingBuffer owner, InputStream base) {
            super(base);
            this.owner = owner;
        }
        
        public void close() throws IOException {
            try {
                super.close();
            }
            catch (IOException ex) { ex.printStackTrace(); }
            // The owner is disposed even when closing the base stream fails.
            owner.dispose(); 
        }
    }

}
