/*
 * Static helpers that turn file URLs and percent-encoded paths into plain paths and split paths
 * into folder and name parts. stripFileUrl removes the file: scheme, a localhost host and a
 * leading slash, and maps '|' to ':'; cleanPath falls back to the input when stripping did not
 * apply. The split helpers decode percent escapes through decodePercent and then scan back from
 * the end for '/', '\\' or the first character of separator().
 */
package app.util;

import valritor.util.StartupUtil;

public class PathUtils {

    protected PathUtils() { }

    /**
     * Caches the file.separator property once separator() has read it.
     */
    public static String separator = null;

    /**
     * Falls back to "/" when reading the property throws.
     */
    public static final String separator() {
        try {
            if (separator == null) {
                separator = System.getProperty("file.separator");
            }
        } catch (Exception ex) {
            separator = "/";
        }

        return StartupUtil.replaceAll(separator, "\\", "/");
    }

    public static final String stripFileUrl(String path) {

        boolean isFileURL = false;

        int index = path.indexOf("file:");

        String fileSeparator = separator();

        if (index >= 0) {
            try {
                char[] chars = path.toCharArray();

                index += "file:".length();

                // Slashes after the scheme are skipped only while ConfigFlags.isEnabled() returns
                // true; otherwise they stay and at most one is dropped further down.
                for (int i = index; i < chars.length && chars[i] == '/' && ConfigFlags.isEnabled(); i++) {
                    index = index + 1;
                }

                path = path.substring(index, path.length());
                isFileURL = true;
            } catch (Exception ex) {
            }
        }

        index = path.indexOf("localhost/");
        if (index >= 0) {
            try {
                path = path.substring(index + "localhost/".length(), path.length());
                isFileURL = true;
            } catch (Exception ex) {
            }
        }

        // The cut uses the length of "localhost/", which spans the same characters when the
        // separator is one character long.
        index = path.indexOf("localhost" + fileSeparator);
        if (index >= 0) {
            try {
                path = path.substring(index + "localhost/".length(), path.length());
                isFileURL = true;
            } catch (Exception ex) {
            }
        }

        if (isFileURL) {
            if (path.indexOf("|") >= 0) {
                try {
                    char[] chars = path.toCharArray();
                    String newPath = "";

                    for (int i = 0; i < path.length(); i++) {
                        if (chars[i] == '|') {
                            newPath = newPath + ":";
                        } else {
                            newPath = newPath + chars[i];
                        }
                    }

                    path = newPath;
                } catch (Exception ex) {
                }
            }

            // A path starting with two backslashes keeps them; otherwise one leading slash or
            // backslash is dropped.
            if (!path.startsWith("\\\\")) {
                if (path.startsWith("/") || path.startsWith("\\") || (path.startsWith(fileSeparator) && ConfigFlags.isEnabled())) {
                    path = path.substring(1, path.length());
                }
            }
        }

        if (isFileURL) {
            return path; 
        } else {
            return null;
        }
    }

    /**
     * Never returns null for a non-null path: text that is not a file URL comes back unchanged.
     */
    public static final String cleanPath(String path) {
        String newPath = stripFileUrl(path);
        if (newPath == null) {
            return path;
        } else {
            return newPath;
        }
    }

    public static final String parentDir (String path, String fileSeparator) {
        return dirPart(path, true, fileSeparator);
    }

    public static final String fileName (String path, String fileSeparator) {
        return namePart(path, true, fileSeparator);
    }

    /**
     * Returns the prefix up to and including the last separator, or "" when there is none or it
     * sits at index 0; "docs/a%20b.txt" gives "docs/".
     */
    public static final String dirPart (String path, boolean decode, String fileSeparator) {
        if (decode) path = decodePercent(path);
        String dirPart = "";
        int i;

        for (i = path.length() - 1; i >= 0; i--) {
            if (path.charAt(i) == '/' ||
                path.charAt(i) == '\\' ||
                path.charAt(i) == separator().charAt(0))
            break;
        }
        if (i > 0) dirPart = path.substring(0, i + 1);
        return dirPart;
    }

    protected static final String decodePercent(String text) {
        String decoded = "";
	 	try {
            if (text != null) {
                char[] c = text.toCharArray();
                char[] i = text.toUpperCase().toCharArray();
                for (int n = 0; n < c.length; n++) {
                    if (c[n] == '%') {
                        n++;
                        // Digits '0' to '9' give 0 to 9 after subtracting 48; 'A' to 'F' give 17
                        // to 22, then 10 to 15 after subtracting 7. "%20" becomes 2*16+0 = 32, a
                        // space.
                        int h = ((i[n] & 0x000000FF) - 48);

                        n++;
                        int l = ((i[n] & 0x000000FF) - 48);

                        if (h > 9) h = h - 7;
                        if (l > 9) l = l - 7;

                        int d = l + (h * 16);

                        c[n] = (char)d;
                        decoded = decoded + c[n];
                    } else {
                        decoded = decoded + c[n];
                    }
                }
            }
        } catch (Exception ex) {}
        // A '%' too close to the end reads past the array; the exception is caught and the text
        // decoded so far is returned. Null text gives "".
        return decoded;
    }

    /**
     * Collects characters from index length-1-extension.length() back to the nearest separator;
     * with forButLast false the last collected character is dropped. Without an extension the
     * whole decoded path is returned.
     */
    public static final String namePart (String path, boolean forButLast, String fileSeparator) {
        path = decodePercent(path);
        String namePart = path;
        char seperatorChar = separator().charAt(0);
        String extension = MimeUtil.extensionOf(path).toLowerCase();
        if (!StartupUtil.isEmpty(extension)) {
            namePart = "";
            int i = path.length() - 1 - extension.length();
            if (i >= 0) {
                for (int j = i; j >= 0; j--) {
                    if (path.charAt(j) == '/' ||
                        path.charAt(j) == '\\' ||
                        path.charAt(j) == seperatorChar)
                    break;
                    namePart = path.charAt(j) + namePart;
                }
            }
        }

        if (forButLast) return namePart;
        if (!StartupUtil.isEmpty(namePart)) {
            if (!StartupUtil.isEmpty(extension))
                return namePart.substring(0, namePart.length() - 1);
            else
                return namePart;
        }

        return path;
    }
}
