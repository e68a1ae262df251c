package app.graphic;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A window that shows a text while the viewer goes on working; it closes when the user closes it.
 */
public class GraphicView extends Dialog
{
    public GraphicView(Frame owner, String title, String text)
    {
        super(owner, title == null ? "" : title, false);
        TextArea area = new TextArea(text == null ? "" : text, 10, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
        area.setEditable(false);
        add(area, BorderLayout.CENTER);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                dispose();
            }
        });
        pack();
    }
}
