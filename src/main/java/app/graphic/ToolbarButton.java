package app.graphic;

import java.awt.Canvas;

/**
 * The button of a toolbar item on a toolbar.
 */
public class ToolbarButton extends Canvas
{
}
