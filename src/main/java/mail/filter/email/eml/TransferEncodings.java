package mail.filter.email.eml;

import java.util.Locale;

/**
 * The content transfer encodings a message body may be written in and the viewer can decode.
 */
class TransferEncodings {

    private static final String[] SUPPORTED = { "7bit", "8bit", "binary", "base64", "quoted-printable" };

    /** True for a known encoding; a part without the header is plain 7bit. */
    static boolean isSupported(String encoding) {
        if (encoding == null || encoding.trim().length() == 0) return true;
        String e = encoding.trim().toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < SUPPORTED.length; i++) {
            if (SUPPORTED[i].equals(e)) return true;
        }
        return false;
    }
}
