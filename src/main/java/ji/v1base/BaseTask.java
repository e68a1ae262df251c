package ji.v1base;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.event.KeyListener;

import app.util.Config;

/**
 * A component of the viewer that is not a panel (such as the annotation toolbar). When a shared
 * key handler takes over, cancel removes the key listeners of the component itself.
 */
public class BaseTask extends Canvas
{
    public BaseTask(String name)
    {
        setName(name);
    }

    public void cancel()
    {
        KeyListener[] listeners = getKeyListeners();
        for (int i = 0; i < listeners.length; i++)
        {
            removeKeyListener(listeners[i]);
        }
    }

    public Color getHighlightColor()
    {
        return Config.getSettings(getName()).getHighlightColor();
    }

    public Color getShadowColor()
    {
        return Config.getSettings(getName()).getShadowColor();
    }
}
