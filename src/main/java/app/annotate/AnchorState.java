package app.annotate;

import java.util.StringTokenizer;
import java.util.Vector;

import app.document.DocumentPanel;
import app.net.AttachmentLoader;
import ji.v1event.ActivationListener;

/**
 * The security handler of a document's annotations: the security levels an annotation may be
 * given, read from the document's security info (a comma separated list).
 */
public class AnchorState {
    private final String documentKey;
    private String[] levels = null;

    public AnchorState(String documentKey) {
        this.documentKey = documentKey;
    }

    public boolean isLoaded() {
        return levels != null;
    }

    public boolean load(DocumentPanel panel, ActivationListener listener, AttachmentLoader loader, String encoding) {
        Object info = panel.getSecurityInfo();
        if (info == null) {
            return false;
        }
        Vector v = new Vector();
        for (StringTokenizer st = new StringTokenizer(info.toString(), ","); st.hasMoreTokens();) {
            String level = st.nextToken().trim();
            if (level.length() > 0) {
                v.addElement(level);
            }
        }
        levels = new String[v.size()];
        v.copyInto(levels);
        return true;
    }

    /** The levels offered, in the order given. */
    public String[] getLevels() {
        return levels;
    }

    public void dispose() {
        levels = null;
    }
}
