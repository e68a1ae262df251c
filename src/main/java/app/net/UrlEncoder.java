// created for AnnotationEditor callers; owner: SERVER
package app.net;

public class UrlEncoder {
    /** Form encoding of a value in the charset: a space becomes "+". */
    public static String encode(String text, String charset) throws java.io.UnsupportedEncodingException {
        return encode(text, charset, false, true);
    }

    /**
     * Percent-encodes, in the charset, the characters that text may not hold as it stands: for a
     * whole URL (url true) the URL's own delimiters and existing %XX escapes stay; a space becomes
     * "+" when plusForSpace is set, else %20. Added for UrlCodec.createUrl.
     */
    public static String encode(String text, String charset, boolean url, boolean plusForSpace)
        throws java.io.UnsupportedEncodingException {
        String keep = url ? "-_.!~*'()%:/?#[]@$&+,;=" : "-_.!~*'()";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 128 && (Character.isLetterOrDigit(c) || keep.indexOf(c) >= 0)) {
                out.append(c);
            } else if (c == ' ' && plusForSpace) {
                out.append('+');
            } else {
                int n = Character.isHighSurrogate(c) && i + 1 < text.length()
                    && Character.isLowSurrogate(text.charAt(i + 1)) ? 2 : 1;
                byte[] bytes = text.substring(i, i + n).getBytes(charset);
                i += n - 1;
                for (int b = 0; b < bytes.length; b++) {
                    out.append('%').append(Character.toUpperCase(Character.forDigit((bytes[b] >> 4) & 15, 16)))
                       .append(Character.toUpperCase(Character.forDigit(bytes[b] & 15, 16)));
                }
            }
        }
        return out.toString();
    }
}
