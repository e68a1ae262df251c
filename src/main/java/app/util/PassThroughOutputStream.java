package app.util;

import java.io.OutputStream;

/**
 * An output stream that hands what is written straight on while passThrough is set; a subclass
 * that clears it transforms the bytes instead, and markup sets it again for its length.
 */
public class PassThroughOutputStream extends ChunkedOutputStream
{
    protected boolean passThrough = true;

    public PassThroughOutputStream(OutputStream out)
    {
        super(out);
    }

    public void setMarkup(boolean markup) throws java.io.IOException
    {
        passThrough = markup;
    }
}
