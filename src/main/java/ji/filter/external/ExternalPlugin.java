/*
 * Describes an external renderer for ExternalFilter: its name, libraries and install directory,
 * decoder class and options, a readable and writable resolution, an ImageConverter, and dispose,
 * called on release.
 */
package ji.filter.external;

import html.filter.ImageConverter;

public interface ExternalPlugin {
    public String getName();

    public String[] getLibraryNames();

    public int getLibraryVersion();

    public String getLibraryDir();

    public String getDecoderClass();

    public boolean isSupportedType(String type);

    public boolean isEnabled();

    public String getDecoderOptions();

    public boolean isAvailable();

    public int getResolution();

    public void setResolution(int resolution);

    public ImageConverter getFilter();

    public void dispose();
}
