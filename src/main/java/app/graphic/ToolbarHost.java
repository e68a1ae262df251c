package app.graphic;

/**
 * A menu or bar that holds the items of a toolbar.
 */
public interface ToolbarHost
{
}
