package valritor.zip;

import java.io.IOException;

/**
 * Random access to the bytes of an archive, on disk or in memory.
 */
public interface RandomAccessSource {
    public int read() throws IOException;

    public int read(byte[] buf) throws IOException;

    public int read(byte[] buf, int off, int len) throws IOException;

    public void seek(long pos) throws IOException;

    public long getFilePointer() throws IOException;

    public long length() throws IOException;

    public void write(byte[] b) throws IOException;

    public void write(byte[] b, int off, int len) throws IOException;

    public void close() throws IOException;

    public boolean isMemoryBacked();
}
