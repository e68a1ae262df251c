package app.graphic;

/**
 * A panel that paints a themed background; the style chooses how its two colours are blended.
 */
public interface ThemedPanel
{
    int getBackgroundStyle();
}
