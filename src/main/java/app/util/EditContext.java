package app.util;

/**
 * Turns the two hexadecimal digits of a quoted-printable escape ("=4A") into their byte. An
 * escape that is no hexadecimal pair gives null in strict mode and is kept as written otherwise.
 */
public class EditContext
{
    private final boolean strict;
    private String encoding = null;

    public EditContext(boolean strict)
    {
        this.strict = strict;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public byte[] decode(byte[] hex)
    {
        int hi = Character.digit((char) hex[0], 16);
        int lo = Character.digit((char) hex[1], 16);
        if (hi < 0 || lo < 0)
        {
            return strict ? null : new byte[] {(byte) '=', hex[0], hex[1]};
        }
        return new byte[] {(byte) ((hi << 4) | lo)};
    }
}
