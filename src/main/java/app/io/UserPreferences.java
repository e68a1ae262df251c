package app.io;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user's preferences for a viewer instance, kept in the user's settings file beside the
 * window bounds (SettingsFile): whether the quick start was chosen.
 */
public class UserPreferences {

    private final String name;

    public UserPreferences(String name) {
        this.name = name == null ? "" : name;
    }

    /** The quick start preference, or dflt when none is stored. */
    public boolean getQuickstartPreference(boolean dflt) {
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(SettingsFile.getFile());
            props.load(in);
        } catch (Exception e) {
            return dflt;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
        String v = props.getProperty(name + ".quickstart");
        return v == null ? dflt : "true".equalsIgnoreCase(v.trim());
    }
}
