/*
 * Converts the five XML special characters to named entities and back; a null input gives null,
 * and unescaping restores any string escaped here.
 */
package app.util;

/**
 * Escapes the characters that have a meaning in XML, and turns the escapes back.
 */
public class XmlEscaper
{
    public static String escapeXml(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // Each character is handled on its own, so an & that already begins an entity is escaped
        // again: "&lt;" becomes "&amp;lt;".
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescapeXml(String s)
    {
        if (s == null)
        {
            return null;
        }
        // &amp; is replaced last, so "&amp;lt;" comes back as "&lt;" and not "<"; other entities,
        // such as numeric ones, are left as they are.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
