package ji.v1base;

import java.awt.TextArea;

/**
 * Several lines of text input of the viewer's dialogs.
 */
public class TextAreaField extends TextArea
{
    public TextAreaField(String text, int columns, int rows, int scrollbars)
    {
        super(text == null ? "" : text, rows, columns, scrollbars);
    }
}
