package ji.v1base;

import java.awt.TextField;

/**
 * A line of text input of the viewer's dialogs, with a starting text and width in columns.
 */
public class InputField extends TextField
{
    public InputField(String name)
    {
        this(name, "", 0);
    }

    public InputField(String name, String text)
    {
        this(name, text, 0);
    }

    public InputField(String name, int columns)
    {
        this(name, "", columns);
    }

    public InputField(String name, String text, int columns)
    {
        super(text == null ? "" : text, columns);
        setName(name);
    }
}
