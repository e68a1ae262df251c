package ji.v1event;

import java.awt.Component;
import java.awt.event.KeyEvent;

/**
 * A key event that a key hook has already handed on once.
 */
public class TypedKeyEvent extends KeyEvent
{
    public TypedKeyEvent(Component source, int id, long when, int modifiers, int keyCode, char keyChar)
    {
        super(source, id, when, modifiers, keyCode, keyChar);
    }
}
