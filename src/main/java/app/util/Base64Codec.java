package app.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base 64 encoding and decoding of MIME parts, annotation data and XML node text.
 */
public class Base64Codec
{
    /**
     * Encodes the bytes to base 64 text with no line breaks.
     */
    public static String encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes len bytes of base 64 text from offset; line breaks and other characters outside the
     * alphabet are skipped. The flags are unused.
     */
    public static byte[] decode(byte[] data, int offset, int len, int flags)
    {
        byte[] part = new byte[len];
        System.arraycopy(data, offset, part, 0, len);
        return Base64.getMimeDecoder().decode(part);
    }

    /**
     * Returns a stream that decodes the base 64 text written to it and writes the bytes to out;
     * markup written to it goes to out unchanged.
     */
    public static ChunkedOutputStream newStream(OutputStream out, int flags)
    {
        return new DecodingStream(out);
    }

    static class DecodingStream extends PassThroughOutputStream
    {
        private final int[] quad = new int[4];
        private int count = 0;
        private boolean ended = false;

        DecodingStream(OutputStream out)
        {
            super(out);
            passThrough = false;
        }

        /** Bytes of a group begun before the markup are written before it. */
        public void setMarkup(boolean markup) throws IOException
        {
            if (markup)
            {
                flushQuad();
                ended = false;
            }
            super.setMarkup(markup);
        }

        public void write(int b) throws IOException
        {
            if (passThrough)
            {
                out.write(b);
                return;
            }
            int v = value(b & 0xff);
            if (ended || v < 0)
            {
                if ((b & 0xff) == '=')
                {
                    flushQuad();
                    ended = true;
                }
                return;
            }
            quad[count++] = v;
            if (count == 4)
            {
                flushQuad();
            }
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            for (int i = 0; i < len; i++)
            {
                write(b[off + i]);
            }
        }

        private void flushQuad() throws IOException
        {
            if (count >= 2)
            {
                out.write((quad[0] << 2) | (quad[1] >> 4));
            }
            if (count >= 3)
            {
                out.write(((quad[1] & 0xf) << 4) | (quad[2] >> 2));
            }
            if (count == 4)
            {
                out.write(((quad[2] & 0x3) << 6) | quad[3]);
            }
            count = 0;
        }

        public void close() throws IOException
        {
            flushQuad();
            super.close();
        }

        private static int value(int c)
        {
            if (c >= 'A' && c <= 'Z') return c - 'A';
            if (c >= 'a' && c <= 'z') return c - 'a' + 26;
            if (c >= '0' && c <= '9') return c - '0' + 52;
            if (c == '+') return 62;
            if (c == '/') return 63;
            return -1;
        }
    }
}
