package valritor.io;

import java.net.URL;
import java.util.Vector;

/**
 * Describes one downloadable archive of the viewer: its id, the jar paths (relative to the code
 * base, or absolute URLs) that hold it, the resource prefixes it provides ("ji/*" covers every
 * resource below ji/) and where its classes come from (mode 0: the jar; 1: the parent class
 * loader is preferred; 2: the parent class loader provides them). The usage flag records the
 * routing JarClassLoader2 decided on (3: parent class loader).
 */
public class JarInfo {
    private String id;
    private Vector paths = new Vector();
    private String[] prefixes;
    private int mode;
    private int usage = 0;

    public JarInfo(String id, String[] paths, String[] prefixes, URL[] urls, int mode) {
        this.id = id;
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                this.paths.addElement(paths[i]);
            }
        }
        this.prefixes = prefixes;
        this.mode = mode;
        addUrls(urls);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return id;
    }

    public String[] getArchivePrefixes() {
        return prefixes;
    }

    /**
     * True when the resource path starts with one of the prefixes; a trailing '*' is a wildcard
     * and a prefix without it also matches the resource itself (for example its .class file).
     */
    public boolean matches(String resource) {
        if (resource == null || prefixes == null) {
            return false;
        }
        if (resource.startsWith("/")) {
            resource = resource.substring(1);
        }
        for (int i = 0; i < prefixes.length; i++) {
            String p = prefixes[i];
            if (p.endsWith("*")) {
                p = p.substring(0, p.length() - 1);
            }
            if (resource.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addUrls(URL[] urls) {
        if (urls == null) {
            return;
        }
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null && !paths.contains(urls[i].toExternalForm())) {
                paths.addElement(urls[i].toExternalForm());
            }
        }
    }

    public synchronized int getPathCount() {
        return paths.size();
    }

    public synchronized String getPath(int index) {
        return (String) paths.elementAt(index);
    }

    public boolean isParentPreferred() {
        return mode == 1;
    }

    public boolean isParentProvided() {
        return mode == 2;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }
}
