package app.graphic;

/**
 * The picture of a custom toolbar button that a page or extension supplies.
 */
public interface GraphicHandle
{
}
