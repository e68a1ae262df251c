package ji.v1base;

import java.awt.Button;

/**
 * A button of the save dialog; the name identifies it in traces.
 */
public class MouseController extends Button
{
    public MouseController(String name, String label)
    {
        super(label);
        setName(name);
    }
}
