package ji.v1base;

import java.awt.Button;

/**
 * A button of the viewer's dialogs; the name identifies it in traces.
 */
public class PushButton extends Button
{
    public PushButton(String name, String label)
    {
        super(label);
        setName(name);
    }
}
