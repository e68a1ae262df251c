package app.graphic;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentListener;

/**
 * A scroll bar or slider of the viewer (orientation as Scrollbar: 0 across, 1 down).
 */
public class ChannelSlider extends Scrollbar
{
    public ChannelSlider(int orientation, int unitIncrement, String key)
    {
        super(orientation);
        setUnitIncrement(unitIncrement);
        setName(key);
    }

    /** Drops the listeners before the slider is thrown away. */
    public void dispose()
    {
        AdjustmentListener[] listeners = getAdjustmentListeners();
        for (int i = 0; i < listeners.length; i++)
        {
            removeAdjustmentListener(listeners[i]);
        }
    }
}
