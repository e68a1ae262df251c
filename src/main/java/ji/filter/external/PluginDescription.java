/*
 * load reads every plugins.properties resource the class loader finds and makes one description
 * for each key that ends in ".decoderClass". Each description keeps the Properties of its file and
 * looks up its settings by name prefix when asked, trimmed of spaces. The decoder filter is made
 * lazily once a panel has been set, and dispose releases it.
 */
package ji.filter.external;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import app.decode.ImageDecoder;
import app.document.DocumentPanel;
import app.util.AppUtil;
import html.filter.ImageConverter;

import valritor.logging.jiLogManager;

/**
 * An external plug-in described in a plugins.properties file of this package on the class path;
 * each library may bring its own. Each plug-in has the keys "name.decoderClass" (the Decoder the
 * filter loads by name), "name.types" (file extensions and MIME types it reads, comma
 * separated), and optionally "name.options" (handed to the decoder), "name.resolution",
 * "name.enabled", "name.libraries", "name.libraryVersion" and "name.libraryDir".
 */
public class PluginDescription implements ExternalPlugin {

    static final String RESOURCE = "ji/filter/external/plugins.properties";

    private String name;
    private Properties settings;
    private String key;
    private int resolution;
    private DocumentPanel panel;
    private ImageConverter filter;

    PluginDescription(String name, Properties settings, String key) {
        this.name = name;
        this.settings = settings;
        this.key = key;
        // A missing or non-numeric resolution setting gives 96.
        resolution = toInt(get("resolution"), 96);
    }

    /** The plug-ins described on the class path, for the viewer instance of the key. */
    static Vector load(String key) {
        Vector plugins = new Vector();
        try {
            // getResources returns every copy of the resource on the class path, so several
            // libraries can each describe their own plug-ins.
            Enumeration files = PluginDescription.class.getClassLoader().getResources(RESOURCE);
            while (files.hasMoreElements()) {
                Properties settings = new Properties();
                InputStream in = ((URL) files.nextElement()).openStream();
                try {
                    settings.load(in);
                } finally {
                    in.close();
                }
                Enumeration names = settings.propertyNames();
                while (names.hasMoreElements()) {
                    String property = (String) names.nextElement();
                    // The plug-in name is the part before the last dot, so "tiff.decoderClass"
                    // gives "tiff" and "a.b.decoderClass" gives "a.b".
                    if (property.endsWith(".decoderClass")) {
                        plugins.addElement(new PluginDescription(property.substring(0, property.lastIndexOf('.')), settings, key));
                    }
                }
            }
        } catch (Exception ex) {
            // A failure such as an unreadable file is logged, and the plug-ins found up to that
            // point are still returned.
            jiLogManager.handleException(key, ex);
        }
        return plugins;
    }

    private String get(String setting) {
        String value = settings.getProperty(name + "." + setting);
        // A missing setting stays null, and values are trimmed so " 90 " still parses.
        return value == null ? null : value.trim();
    }

    private static int toInt(String value, int fallback) {
        try {
            // Integer.parseInt throws on null as well as on bad text, so a missing value also gets
            // the fallback.
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return fallback;
        }
    }

    /** The panel whose document the plug-in reads; embedded pictures are decoded for it. */
    void setPanel(DocumentPanel panel) {
        this.panel = panel;
    }

    public String getName() {
        return name;
    }

    public String[] getLibraryNames() {
        String libraries = get("libraries");
        if (libraries == null || libraries.length() == 0) {
            return null;
        }
        // Commas and spaces both separate names, so "a.dll, b.dll" gives two names.
        StringTokenizer st = new StringTokenizer(libraries, ", ");
        String[] names = new String[st.countTokens()];
        for (int i = 0; i < names.length; i++) {
            names[i] = st.nextToken();
        }
        return names;
    }

    public int getLibraryVersion() {
        return toInt(get("libraryVersion"), 0);
    }

    public String getLibraryDir() {
        return get("libraryDir");
    }

    public String getDecoderClass() {
        return get("decoderClass");
    }

    public boolean isSupportedType(String type) {
        String types = get("types");
        if (types == null || type == null) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(types, ", ");
        while (st.hasMoreTokens()) {
            // Case is ignored, so "TIF" matches a types list holding "tif"; a null type or a
            // missing list is never supported.
            if (st.nextToken().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled() {
        // Only the value "false", in any case, disables a plug-in; a missing or other value leaves
        // it enabled.
        return !"false".equalsIgnoreCase(get("enabled"));
    }

    public String getDecoderOptions() {
        return get("options");
    }

    /** True when the decoder class can be loaded. */
    public boolean isAvailable() {
        try {
            return AppUtil.loadClassIn(getDecoderClass(), key) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public ImageConverter getFilter() {
        // Without a panel no filter is made and null is returned; once made, the same filter is
        // returned until dispose.
        if (filter == null && panel != null) {
            filter = new ImageDecoder(key, panel, jiLogManager.isTrace(jiLogManager.TRACE_FILTER), name);
        }
        return filter;
    }

    public void dispose() {
        if (filter != null) {
            filter.release();
            // Clearing the field lets a later getFilter build a new filter.
            filter = null;
        }
    }
}
