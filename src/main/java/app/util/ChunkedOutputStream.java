package app.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that tells the markup its writer adds around the content from the content
 * itself: subclasses that transform the content (decoders, escapers) hand markup on unchanged.
 * This plain form hands both on.
 */
public class ChunkedOutputStream extends FilterOutputStream
{
    public ChunkedOutputStream(OutputStream out)
    {
        super(out);
    }

    /** What is written from now on is markup (true) or content (false). */
    public void setMarkup(boolean markup) throws IOException
    {
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }
}
