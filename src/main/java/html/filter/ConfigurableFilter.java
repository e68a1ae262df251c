package html.filter;

import java.util.Hashtable;

import app.util.DocumentSettings;

/** Filters with their own settings (resolution, fonts) that the document information reports. */
public interface ConfigurableFilter {

    boolean isOptionEnabled();

    boolean isConfigured();

    void setAnnotationsUpdated(boolean updated);

    DocumentSettings getSettings();

    /** Reports a font that was replaced: requested name, replacement, reason, level. */
    void configureDecoder(String name, String replacementName, String reason, int level) throws Exception;

    /** Reports a font that was found. */
    void setDecoderProperty(String name, String fileName);

    /** Fonts substituted while rendering, requested name to replacement. */
    Hashtable getTextProperties();

    /** Fonts requested while rendering. */
    Hashtable getImageProperties();

    /** Font substitutions by family. */
    Hashtable getFormProperties();

    /** The same as getTextProperties. */
    default Hashtable getPrimaryTable() { return getTextProperties(); }
}
