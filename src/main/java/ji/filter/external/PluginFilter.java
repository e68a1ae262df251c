package ji.filter.external;

import java.util.Vector;

import app.document.DocumentPanel;
import app.io.DocumentSource;
import ji.v1event.ActivationListener;

/**
 * The filter the framework asks for the external plug-ins (see PluginDescription): it takes the
 * first enabled plug-in that names the file's type and whose decoder accepts the file.
 */
public class PluginFilter extends ExternalFilter {

    public PluginFilter() {
        super(null);
    }

    public int openDocument(DocumentSource ds, String mimeType, String name, DocumentPanel doc, boolean readOnly,
                            String password, String accessFlag, ActivationListener listener, boolean warn) {
        String ext = name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
        Vector plugins = PluginDescription.load(config);
        for (int i = 0; i < plugins.size(); i++) {
            PluginDescription plugin = (PluginDescription) plugins.elementAt(i);
            if (plugin.isEnabled() && (plugin.isSupportedType(ext) || plugin.isSupportedType(mimeType))) {
                plugin.setPanel(doc);
                setPlugin(plugin);
                int result = super.openDocument(ds, mimeType, name, doc, readOnly, password, accessFlag, listener, warn);
                if (result == ACCEPTED || result == RESTRICTED) {
                    return result;
                }
            }
        }
        setPlugin(null);
        return NOT_ACCEPTED;
    }
}
