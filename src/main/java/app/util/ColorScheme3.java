package app.util;

/**
 * A set of named colours for components (the default one and the configured styles).
 */
public interface ColorScheme3
{
}
