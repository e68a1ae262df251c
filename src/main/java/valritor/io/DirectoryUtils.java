/*
 * Lists and creates directories on the local file system. listFiles returns the names File.list
 * gives for a path, or null when that call throws. createDirectories turns backslashes into
 * forward slashes and replaces doubled slashes. A path with more than two segments is then built
 * one level at a time: each missing level is made with mkdir, and a "/.." segment is folded into
 * its parent. Shorter paths go to a single mkdirs call, and loaderId only tags trace lines.
 */
package valritor.io;

import java.io.File;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

public class DirectoryUtils {

    public static final String[] listFiles(String dirName, String loaderId) {
        String[] files = null;
        try {
            File d = new File(dirName);
            files = d.list();
        } catch (Exception e) {
            return null;
        }
        return files;
    }

    public static final boolean createDirectories(String dirName, String loaderId) {
        // Starts true and turns false once any single mkdir fails, but the loop still goes on to
        // try the deeper levels.
        boolean madeAll = true;
        String dirName1 = StartupUtil.replaceAll(dirName, "\\", "/");
        dirName1 = StartupUtil.replaceAll(dirName1, "//", "/");
        boolean startsWithSlash = false;
        // StringTokenizer drops the leading slash with the empty first segment, so an absolute
        // path is remembered here and the slash is put back before each File is made.
        if (dirName1.startsWith("/")) {
            startsWithSlash = true;
        }
        StringTokenizer st = new StringTokenizer(dirName1, "/");
        // With more than two segments each level is made in turn: "/a/b/c" gives the tokens a, b
        // and c, and the loop checks /a, /a/b and /a/b/c. A shorter path such as "/a/b" goes to
        // mkdirs instead.
        if (st.countTokens() > 2) {
            String baseDirName = null;
            // create each level in turn, collapsing "/.." segments
            while (st.hasMoreTokens()) {
                baseDirName = (baseDirName == null) ? st.nextToken() : baseDirName + "/" + st.nextToken();
                // Folds a parent step into the level before it. In "a/b/..", "/.." is at index 3
                // and the last slash before it is at 1, so the name becomes "a". When ".." follows
                // the first segment there is no earlier slash, so the name is left as it is.
                int parentIndex = baseDirName.indexOf("/..");
                if (parentIndex >= 0) {
                    int lastIndex = baseDirName.substring(0, parentIndex).lastIndexOf("/");
                    if (lastIndex >= 0) {
                        baseDirName = baseDirName.substring(0, lastIndex) + baseDirName.substring(parentIndex + 3);
                    }
                }
                String thedirName=baseDirName;
                if (startsWithSlash) {
                    thedirName="/"+thedirName;
                }
                File new_dir = new File(thedirName);
                if (!new_dir.exists()) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_FILE)) {
                        jiLogManager.logText(loaderId, "Creating new dir: " + thedirName);
                    }
                    boolean madeOne = new_dir.mkdir();
                    madeAll = madeAll && madeOne;
                    new_dir = null;
                }
            }
            return madeAll;
        } else {
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILE)) {
                jiLogManager.logText(loaderId, "Creating new dir structure: " + dirName1);
            }
            File new_dir = new File(dirName1);
            // mkdirs returns false when the directory already exists, so isDirectory lets an
            // existing directory count as success.
            return new_dir.mkdirs() || new_dir.isDirectory();
        }
    }
}
