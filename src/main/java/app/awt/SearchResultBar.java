/*
 * Draws a number on a canvas and turns each mouse release on it into an action event. The number
 * changes only through setResult, and it is drawn at the next paint.
 */
package app.awt;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import app.document.DocumentPanel;

/**
 * The bar of the search panel that shows the result number of the last search. A click on it
 * tells the listeners.
 */
public class SearchResultBar extends Canvas
{
    private final DocumentPanel document;
    private final String key;
    private int result = 0;
    private ActionListener listeners = null;

    public SearchResultBar(DocumentPanel document, String key)
    {
        this.document = document;
        this.key = key;
        addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                if (listeners != null)
                {
                    // The bar is the event source and "result" is the command, so one listener can
                    // tell this bar's clicks apart.
                    listeners.actionPerformed(new ActionEvent(SearchResultBar.this, ActionEvent.ACTION_PERFORMED, "result"));
                }
            }
        });
    }

    public synchronized void addActionListener(ActionListener l)
    {
        // AWTEventMulticaster chains listeners, starting from null, so each added listener is told
        // in turn.
        listeners = AWTEventMulticaster.add(listeners, l);
    }

    public void setResult(int count)
    {
        this.result = count;
    }

    public void dispose()
    {
        // Drops every listener at once, so later clicks tell nobody.
        listeners = null;
    }

    public void paint(Graphics g)
    {
        g.setColor(getForeground());
        // Draws the number at x 2, on a baseline 4 pixels above the bottom edge.
        g.drawString(Integer.toString(result), 2, getHeight() - 4);
    }
}
