package app.util;

import java.io.OutputStream;

/** A transforming stream that writes markup, given while rawMode is set, unchanged. */
public class RawModeOutputStream extends ChunkedOutputStream
{
    protected boolean rawMode = false;

    public RawModeOutputStream(OutputStream out)
    {
        super(out);
    }

    public void setMarkup(boolean markup)
    {
        rawMode = markup;
    }
}
