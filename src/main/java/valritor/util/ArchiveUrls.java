/*
 * Builds the URL list an applet's jars load from: the archive list (or the default archive when
 * StartupUtil.isEmpty reports it empty), split on commas and semicolons, then the extra names,
 * each resolved against the code base in that order.
 */
package valritor.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Turns an applet's archive list ("a.jar, b.jar") into URLs on its code base.
 */
public class ArchiveUrls {
    /** The archive the viewer's classes come in when no list is given. */
    public static final String DEFAULT = "ji.jar";

    public static final URL[] toUrls(URL codeBase, String archive, String defaultArchive, String[] extra) {
        if (StartupUtil.isEmpty(archive)) {
            archive = defaultArchive;
        }
        Vector urls = new Vector();
        if (archive != null) {
            StringTokenizer st = new StringTokenizer(archive, ",;");
            while (st.hasMoreTokens()) {
                add(urls, codeBase, st.nextToken().trim());
            }
        }
        if (extra != null) {
            for (int i = 0; i < extra.length; i++) {
                add(urls, codeBase, extra[i]);
            }
        }
        URL[] result = new URL[urls.size()];
        urls.copyInto(result);
        return result;
    }

    private static void add(Vector urls, URL codeBase, String name) {
        if (StartupUtil.isEmpty(name)) {
            return;
        }
        try {
            URL url = new URL(codeBase, name);
            // A name that resolves to a URL already listed is kept only once, and a malformed one
            // is skipped.
            if (!urls.contains(url)) {
                urls.addElement(url);
            }
        } catch (MalformedURLException e) {
        }
    }
}
