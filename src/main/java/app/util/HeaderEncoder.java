/*
 * Works on the UTF-8 bytes, so one non-ASCII character becomes several escapes.
 */
package app.util;

/**
 * Makes a text safe for an HTTP header: characters outside printable ASCII are percent-encoded
 * as UTF-8.
 */
public class HeaderEncoder
{
    public static String encode(String s)
    {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch (java.io.UnsupportedEncodingException ex)
        {
            // Java requires every runtime to support UTF-8, so this branch is not expected to run.
            return s;
        }
        for (int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i] & 0xff;
            // '%' is escaped too, so each "%" in the output starts an escape, for example "é"
            // becomes "%C3%A9".
            if (b < 0x20 || b > 0x7e || b == '%')
            {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                  .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
            else
            {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }
}
