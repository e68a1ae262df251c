/*
 * Adds helpers that turn file URLs into path strings and take folder, stem and file-name parts of
 * a path. normalizeUrl decodes percent escapes and drive bars and lets java.net.URL separate host
 * from path; toFilePath can then drop the extension.
 */
package app.util;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import valritor.util.StartupUtil;

public final class UrlPathUtils extends app.util.PathUtils {

    /** The separator of the folders of a path on this machine. */
    /** The folder part of a path, up to and with its last separator. */
    public static final String dirPrefix(String path, String key) {
        // The last forward or back slash ends the folder part; a path with neither gives "".
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return (slash < 0) ? "" : path.substring(0, slash + 1);
    }

    /** The file name of a path without its extension. */
    public static final String pathStem(String path, String key) {
        // Takes the text after the folder part and before its last dot: "a/b.tar.gz" gives
        // "b.tar".
        String name = path.substring(dirPrefix(path, key).length());
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? name : name.substring(0, dot);
    }

    public static final String getSeparator() {
        return java.io.File.separator;
    }

    public static final String toFilePath(String url, boolean keepExtension) {
        String filePath = normalizeUrl(url);
        if (!keepExtension) filePath = stripExtension(filePath);
        return filePath;
    }

    public static final String normalizeUrl(String url) {
        String filePath = decodePercent(url);
        filePath = StartupUtil.replaceAll(filePath, "|/", ":/");
        filePath = StartupUtil.replaceAll(filePath, "|\\", ":\\");
        if (filePath.toLowerCase(Locale.ENGLISH).startsWith("file:")) {
            try {
                URL fileUrl = new URL(filePath);
                String path = fileUrl.getPath();
                String hostName = fileUrl.getHost();
                if (StartupUtil.isEmpty(hostName)) {
                    filePath = ConfigFlags.isEnabled() ? path.substring(1) : path;
                } else {
                    filePath =  "//" + hostName + path;
                }
            } catch (Exception ex) {
                filePath = filePath.substring(6);
            }
        }
        return filePath;
    }

    /**
     * Scans back to File.separatorChar; only a dot followed by at least one character cuts, so
     * "dir/a." stays whole.
     */
    private static String stripExtension(String filePath) {
        String ext = null;
        String baseName = filePath;
        for (int i = filePath.length() - 1; i >= 0; i--) {
            if (filePath.charAt(i) == File.separatorChar)
                break;
            if (filePath.charAt(i) != '.') {
                ext = ext != null ? Character.valueOf(filePath.charAt(i)) + ext : new Character(filePath.charAt(i)).toString();
            } else {
                if (ext != null) baseName = filePath.substring(0, i);
                break;
            }
        }
        return baseName;
    }

    /**
     * "dir/a%20b.txt" gives "a b.txt"; a '?' also ends the scan.
     */
    public static final String fileNameOf(String url) {
        if (url == null) return null;
        String path = decodePercent(url);
        String name = "";
        String sep = separator();
        for (int i = path.length() - 1; i >= 0; i--) {
            if (path.charAt(i) == '/' ||
                path.charAt(i) == '\\' ||
                path.charAt(i) == '?' ||
                path.charAt(i) == sep.charAt(0))
            break;
            name = path.charAt(i) + name;
        }
        return name;
    }
}
