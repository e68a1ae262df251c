package app.util;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * An output stream that hands what is written straight on while passThrough is set; a subclass
 * that clears it transforms the bytes instead.
 */
public class PassThroughOutputStream extends FilterOutputStream
{
    protected boolean passThrough = true;

    public PassThroughOutputStream(OutputStream out)
    {
        super(out);
    }
}
