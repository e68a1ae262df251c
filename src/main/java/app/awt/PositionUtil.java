package app.awt;

import java.awt.TextComponent;

/**
 * Puts the caret of a text field at a position, and reads it back. The line argument is unused.
 */
public class PositionUtil
{
    public static void setCaretPosition(TextComponent field, int position, int line)
    {
        int len = field.getText().length();
        field.setCaretPosition(Math.max(0, Math.min(position, len)));
    }

    public static int getCaretPosition(Object field, int line)
    {
        return (field instanceof TextComponent) ? ((TextComponent) field).getCaretPosition() : 0;
    }
}
