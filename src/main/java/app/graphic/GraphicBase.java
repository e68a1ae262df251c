package app.graphic;

/**
 * A custom toolbar button picture as the document panel lays it out.
 */
public abstract class GraphicBase implements GraphicHandle
{
}
