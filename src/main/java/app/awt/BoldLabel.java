/*
 * A Label whose font switches to bold once the label is added to a container.
 */
package app.awt;

import java.awt.Font;
import java.awt.Label;

/**
 * A label in bold type.
 */
public class BoldLabel extends Label
{
    public BoldLabel(String text, int alignment)
    {
        super(text, alignment);
    }

    public void addNotify()
    {
        super.addNotify();
        Font f = getFont();
        // getFont can be null when neither the label nor its parents set a font; the plain default
        // then stays.
        if (f != null)
        {
            setFont(f.deriveFont(Font.BOLD));
        }
    }
}
