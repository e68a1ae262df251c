// created for mail.filter.email.eml.MimePart; owner: SERVER
package ji.net.multipart;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import ji.logging.jiLogger;

/**
 * A header read from one (unfolded) header line "Name: value; param=value". Encoded words
 * (=?charset?B|Q?text?=) in the value are decoded.
 */
public class SimpleHeader implements Header {

    private String name;
    private String fullValue;
    private String value;
    private boolean valid;

    /** Parses a header line; isValid tells whether it had a name and a colon. */
    public SimpleHeader(String line, jiLogger log) {
        // A colon at index 0 or no colon at all leaves name, value and fullValue null and valid
        // false; e.g. ": x" is rejected.
        int colon = line == null ? -1 : line.indexOf(':');
        if (colon > 0) {
            name = line.substring(0, colon).trim();
            // A name containing a space or tab is kept but marked invalid; "Content Type: x" still
            // gets its value parsed.
            valid = name.length() > 0 && name.indexOf(' ') < 0 && name.indexOf('\t') < 0;
            setValue(line.substring(colon + 1));
        }
    }

    /**
     * Here validity depends only on the name being non-null; the value is parsed the same way as a
     * read line.
     */
    public SimpleHeader(String name, String value) {
        this.name = name;
        this.valid = name != null;
        setValue(value);
    }

    private void setValue(String v) {
        // Example: " text/plain; charset=utf-8 " gives fullValue "text/plain; charset=utf-8" and
        // value "text/plain".
        fullValue = decodeWords(v == null ? "" : v.trim());
        int semi = fullValue.indexOf(';');
        value = (semi < 0 ? fullValue : fullValue.substring(0, semi)).trim();
    }

    public boolean isValid() {
        return valid;
    }

    /** True for an extension header ("X-..."). */
    public boolean isCustom() {
        // Locale.ENGLISH keeps the lowercasing independent of the default locale.
        return name != null && name.toLowerCase(Locale.ENGLISH).startsWith("x-");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getFullValue() {
        return fullValue;
    }

    public boolean hasFlag(String flag) {
        // Only the part before the first ';' is compared, ignoring case, so parameters never
        // affect the result.
        return value.equalsIgnoreCase(flag);
    }

    public String getParam(String param) {
        int i = fullValue.indexOf(';');
        // Walks the segments that start after each unquoted ';'. For `form-data; name="a;b"; x=1`,
        // the first segment is ` name="a;b"`, so getParam("name") returns a;b. Parameter names
        // match ignoring case.
        while (i >= 0 && i < fullValue.length()) {
            int start = i + 1;
            boolean quoted = false;
            int end = start;
            while (end < fullValue.length()) {
                char c = fullValue.charAt(end);
                if (c == '"') quoted = !quoted;
                else if (c == ';' && !quoted) break;
                end++;
            }
            String p = fullValue.substring(start, end).trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
                String v = p.substring(eq + 1).trim();
                // Surrounding quotes are removed only when both ends are quoted; a bare value is
                // returned as it is.
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
            // end rests on the next unquoted ';' or at the length, which ends the loop.
            i = end;
        }
        return null;
    }

    /**
     * Rebuilds fullValue from value plus each parameter segment. A matching parameter is replaced
     * by param="v", empty segments are dropped, and a missing parameter is appended. Example:
     * `form-data; name="a"` with setParam("filename", "f.txt") becomes `form-data; name="a";
     * filename="f.txt"`.
     */
    public void setParam(String param, String v) {
        StringBuffer out = new StringBuffer(value);
        boolean found = false;
        int i = fullValue.indexOf(';');
        while (i >= 0 && i < fullValue.length()) {
            int end = i + 1;
            boolean quoted = false;
            while (end < fullValue.length() && (fullValue.charAt(end) != ';' || quoted)) {
                if (fullValue.charAt(end) == '"') quoted = !quoted;
                end++;
            }
            String p = fullValue.substring(i + 1, end).trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
                p = param + "=\"" + v + "\"";
                found = true;
            }
            if (p.length() > 0) out.append("; ").append(p);
            i = end;
        }
        if (!found) out.append("; ").append(param).append("=\"").append(v).append('"');
        fullValue = out.toString();
    }

    /** Decodes the RFC 2047 encoded words of a header value; text it cannot decode stays. */
    static String decodeWords(String s) {
        // A value without "=?" is returned unchanged, with no copying.
        int start = s.indexOf("=?");
        if (start < 0) return s;
        StringBuffer out = new StringBuffer();
        int pos = 0;
        int lastEnd = -1;
        while (start >= 0) {
            int q1 = s.indexOf('?', start + 2);
            int q2 = q1 < 0 ? -1 : s.indexOf('?', q1 + 1);
            int end = q2 < 0 ? -1 : s.indexOf("?=", q2 + 1);
            // An incomplete word ends the scan; everything from pos onward is appended as it
            // stands.
            if (end < 0) break;
            String decoded = decodeWord(s.substring(start + 2, q1), s.substring(q1 + 1, q2), s.substring(q2 + 1, end));
            if (decoded == null) {
                // pos is not moved, so an undecodable word stays in the output as literal text,
                // and the search resumes after its "=?".
                start = s.indexOf("=?", start + 2);
                continue;
            }
            String between = s.substring(pos, start);
            // white space between two encoded words is dropped
            if (!(lastEnd == pos && between.trim().length() == 0)) out.append(between);
            out.append(decoded);
            pos = end + 2;
            lastEnd = pos;
            start = s.indexOf("=?", pos);
        }
        out.append(s.substring(pos));
        return out.toString();
    }

    private static String decodeWord(String charset, String encoding, String text) {
        try {
            int star = charset.indexOf('*');
            // Drops a language suffix after '*', e.g. "UTF-8*en" is read as "UTF-8".
            if (star >= 0) charset = charset.substring(0, star);
            byte[] bytes;
            if (encoding.equalsIgnoreCase("B")) {
                bytes = java.util.Base64.getMimeDecoder().decode(text);
            } else if (encoding.equalsIgnoreCase("Q")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '_') {
                        b.write(' ');
                    } else if (c == '=' && i + 2 < text.length()) {
                        b.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        b.write(c);
                    }
                }
                bytes = b.toByteArray();
            } else {
                return null;
            }
            // An unknown charset name throws and also yields null.
            return new String(bytes, charset);
        } catch (Exception e) {
            return null;
        }
    }

    public String toString() {
        return name + ": " + fullValue;
    }
}
