/*
 * Lets the user pick a font family from the installed fonts and a size in a modal dialog; the
 * starting values come from listSpec, else from font, else size 12. OK replaces spec with a new
 * FontSpec built from the chosen family and size, keeping the earlier style and smoothing. Callers
 * read isConfirmed and getFontSpec after the dialog closes. view, scale and debug are not used,
 * and key becomes the title.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import app.image.ImageView2;
import ji.font.FontSpec;

/**
 * The modal dialog that chooses the font of a text annotation: a family from the installed
 * fonts and a size. The chosen font comes from the list; its source is the one it came in with.
 */
public class FontDialog extends Dialog implements ActionListener
{
    private final Choice families = new Choice();
    private final TextField size = new TextField(4);
    private final String fontSource;
    private FontSpec spec;
    private boolean confirmed = false;

    public FontDialog(Frame owner, String key, Font font, FontSpec listSpec, Rectangle bounds,
                      ImageView2 view, String fontSource, double scale, boolean debug)
    {
        super(owner, key == null ? "" : key, true);
        this.fontSource = fontSource;
        // listSpec is preferred over font; when both are null, spec stays null until OK.
        this.spec = (listSpec != null) ? listSpec.copy() : (font != null ? new FontSpec(font, false) : null);
        String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int i = 0; i < names.length; i++)
        {
            families.add(names[i]);
        }
        if (spec != null)
        {
            families.select(spec.family);
            size.setText(Integer.toString(spec.size));
        }
        else
        {
            size.setText("12");
        }
        Panel p = new Panel(new FlowLayout());
        p.add(families);
        p.add(new Label("Size"));
        p.add(size);
        add(p, BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout());
        Button ok = new Button("OK");
        // Only OK gets the "ok" command; Cancel's command defaults to its label, so it only
        // disposes the dialog.
        ok.setActionCommand("ok");
        ok.addActionListener(this);
        Button cancel = new Button("Cancel");
        cancel.addActionListener(this);
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                dispose();
            }
        });
        pack();
        // bounds sets only the position; the size comes from pack.
        if (bounds != null)
        {
            setLocation(bounds.x, bounds.y);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        if ("ok".equals(e.getActionCommand()))
        {
            // Text that is not a whole number, such as "12pt", leaves the size at 12.
            int points = 12;
            try
            {
                points = Integer.parseInt(size.getText().trim());
            }
            catch (NumberFormatException ex)
            {
            }
            // With no starting spec, the style is plain and smoothing is off.
            spec = new FontSpec(families.getSelectedItem(), spec == null ? Font.PLAIN : spec.style, points,
                spec != null && spec.smooth);
            // Cancel and the close box leave confirmed false and spec at its starting value.
            confirmed = true;
        }
        dispose();
    }

    public FontSpec getFontSpec() { return spec; }
    public boolean isConfirmed() { return confirmed; }
    public String getFontSource() { return fontSource; }
    public boolean isFromList() { return true; }
    public int getChoiceIndex() { return families.getSelectedIndex(); }
    public boolean isKeepSource() { return false; }
}
