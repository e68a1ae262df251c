/*
 * A dialog lets the user pick an RGB colour from a generated hue spectrum, a grid of preset
 * swatches ten across and six down, and a brightness slider, then reports the choice as text to a
 * ColorListener. ColorPicker puts a ColorEditorPanel in the centre and a row of two painted
 * ColorButton panels, OK and Cancel, below it. The panel's SwatchMouseHandler shows hovered
 * colours and stores clicked ones in its red, green and blue fields, which the slider then scales.
 * The OK and Cancel clicks, Enter and Escape, a double-click on a colour, the window's close box
 * and accept() all end in commitColor, which calls the listener and disposes the dialog while it
 * is visible. Before that call the accepted flag is set false for OK-type closes and true for
 * cancels, and the listener can read it through isAccepted. In embedded mode the spectrum and
 * slider are left out and the swatches are lightened.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

import ji.applet.support.JsLog;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.Config;
import ji.v1base.BasePanel;
import ji.v1base.ShutdownDialog;
import ji.v1event.ActivationListener;
import valritor.logging.jiLogManager;

/**
 * This is the GUI real-time simple color picker dialog.
 */
public class ColorPicker extends ShutdownDialog
{
    /**
     * Painted panels used as buttons rather than AWT buttons; each gets the same KeyHandler as the
     * dialog, and a click on either closes through commitColor.
     */
    private ColorButton okButton;
    private ColorButton cancelButton;
    /**
     * Holds the colour being edited; set in initialize and set to null by releaseChildren.
     */
    private ColorEditorPanel colorPanel = null;
    /**
     * ColorEditorPanel.dispose also disposes and clears this field, reaching it through the
     * enclosing instance.
     */
    private BasePanel buttonRow = null;
    private ColorListener listener = null;
    /**
     * Starts true; the OK button, Enter and a double-click on a colour set it false, Cancel and
     * Escape set it true, and a window close leaves it as it was.
     */
    private boolean accepted = true;
    /**
     * Text form of the initial colour; initialize parses it back to seed the editor panel, and
     * Cancel or Escape set it to null.
     */
    private String colorString = null;
    /**
     * When true, the close button keeps the current scaled colour and a restricted selection still
     * previews its real colour; when false, a restricted selection formats as an empty string.
     */
    private boolean restricted = false;
    /**
     * Compact layout: no spectrum and no slider, lightened swatches, and the previews placed where
     * the slider would be.
     */
    private boolean embedded = false;
    private String okLabel = null;
    /**
     * The OK label lowercased with its mnemonic stripped; ColorButton compares each clicked
     * button's text against it to tell OK from Cancel.
     */
    private String okKey = null;

    /**
     * Class constructor.
     */
    public ColorPicker(Frame parent,
                       ColorListener listener,
                       String labelKey,
                       Component sourceComponent,
                       ActivationListener visibilityListener,
                       Color value,
                       boolean closeButton,
                       boolean force_refresh,
                       boolean restricted,
                       boolean embedded,
                       String nameKey)
    {
        // The two constructors differ only in the owner type; all building happens in initialize.
        super(nameKey, parent, labelKey, false);
        initialize(listener,
                   labelKey,
                   sourceComponent,
                   visibilityListener,
                   value,
                   closeButton,
                   force_refresh,
                   restricted,
                   embedded,
                   nameKey);
    }

    /**
     * Class constructor.
     */
    public ColorPicker(Dialog parent,
                       ColorListener listener,
                       String labelKey,
                       Component sourceComponent,
                       ActivationListener visibilityListener,
                       Color value,
                       boolean closeButton,
                       boolean force_refresh,
                       boolean restricted,
                       boolean embedded,
                       String nameKey)
    {
        super(nameKey, parent, labelKey, false);
        initialize(listener,
                   labelKey,
                   sourceComponent,
                   visibilityListener,
                   value,
                   closeButton,
                   force_refresh,
                   restricted,
                   embedded,
                   nameKey);
    }

    /**
     * Initialize for the class constructor.
     */
    public void initialize(ColorListener listener,
                           String labelKey,
                           Component sourceComponent,
                           ActivationListener visibilityListener,
                           Color value,
                           boolean close,
                           boolean force_refresh,
                           boolean restricted,
                           boolean embedded,
                           String nameKey)
    {
        // The whole build runs in one try, so an exception at any step silently stops the
        // remaining steps and leaves a partly built dialog.
        try
        {
            this.embedded = embedded;
            this.restricted = restricted;
            // The colour is turned into text here and parsed back when the editor panel is created
            // below.
            if (value != null)
                colorString = AppUtil.formatColorString(value);
            else
                colorString = null;
            buttonRow = new BasePanel(nameKey, new FlowLayout(FlowLayout.RIGHT));
            this.listener = listener;
            // The OK label is looked up first because okKey, which every ColorButton click reads,
            // is derived from it.
            okLabel = MessageResources.getMessage(232, nameKey);
            okKey = AppUtil.stripMnemonic(okLabel.toLowerCase());
            okButton = new ColorButton(nameKey, okLabel);
            // The same key handling goes on the OK button, the dialog and the Cancel button, so
            // Enter and Escape work on whichever of them has focus.
            okButton.addKeyListener(new KeyHandler());
            addKeyListener(new KeyHandler());
            buttonRow.add(okButton);
            cancelButton = new ColorButton(nameKey, MessageResources.getMessage(235, nameKey));
            cancelButton.addKeyListener(new KeyHandler());
            buttonRow.add(cancelButton);
            asContainer().setLayout(new BorderLayout());
            // The force_refresh argument becomes the panel's initial restricted-mode flag, and
            // close decides whether the panel shows its close button.
            asContainer().add("Center", colorPanel = new ColorEditorPanel(nameKey, AppUtil.parseColor(colorString), close, force_refresh));
            asContainer().add("South", buttonRow);
            // center packs again and then places the dialog from getSize, so the fixed size
            // override applies to the placement.
            pack();
            addWindowListener(new WindowCloseHandler());
            center();
            setResizable(false);
            // Runs last so that the override below can hand the scheme's background to the
            // children created above.
            setBackground(Config.getColorScheme(nameKey).getBackground());
        }
        catch (Exception dd) {}
    }

    /**
     * Get the state flag of the dialog.
     *
     * @return   <code>false</code> if the OK button or the Enter key closed the dialog, otherwise <code>true</code>.
     */
    public boolean isAccepted()
    {
        // accepted is set before commitColor calls the listener, so a listener reading this inside
        // onColorChosen sees the final value.
        return accepted;
    }

    /**
     * Dispose of allocated resources.
     */
    public void releaseResources()
    {
        try
        {
            // Hides, releases the children, then disposes the window; releaseChildren catches its
            // own errors and the dispose has its own try, so a failure there does not escape.
            hide();
            releaseChildren();
            try
            {
                super.dispose();
            }
            catch (Exception ee) {}
        }
        catch (Exception dd) {}
    }

    /**
     * Request focus on the OK button.
     */
    public void requestFocus()
    {
        try
        {
            // Focus goes to the OK button rather than the dialog, so key presses land on a
            // component that has a KeyHandler; nothing happens when focus handling is disabled.
            if (Config.isFocusEnabled())
                Config.requestFocusOn((Component)okButton);
        }
        catch (Exception dd) {}
    }

    /**
     * Dispose of allocated resources.
     */
    public void releaseChildren()
    {
        try
        {
            // Each child is released in its own try so one failure does not stop the others, and
            // each reference is set to null so a second call skips it.
            if (okButton != null)
            {
                okButton.dispose();
                okButton = null;
            }
        }
        catch (Exception dd) {}
        try
        {
            if (cancelButton != null)
            {
                cancelButton.dispose();
                cancelButton = null;
            }
        }
        catch (Exception dd) {}
        try
        {
            if (colorPanel != null)
            {
                // The panel's dispose runs before buttonRow is cleared here, so the panel can
                // still dispose the button row.
                colorPanel.dispose();
                colorPanel = null;
            }
            buttonRow = null;
        }
        catch (Exception dd) {}
    }

    /**
     * Center the dialog on the screen.
     */
    private void center()
    {
        try
        {
            pack();
            Dimension d = getSize();
            // Centres on the screen from the current size: on a 1920 by 1080 screen a 325 by 250
            // dialog goes to x 960 - 162 = 798 and y 540 - 125 = 415.
            setBounds((Toolkit.getDefaultToolkit().getScreenSize().width / 2) - (d.width / 2),
                         (Toolkit.getDefaultToolkit().getScreenSize().height / 2) - (d.height / 2),
                         d.width,
                         d.height);
        }
        catch (Exception dd) {}
    }

    /**
     * Get the size.
     */
    public Dimension getSize()
    {
        // When isFixedSize holds, 325 by 250 is returned whether or not the picker is embedded;
        // otherwise the superclass size is used.
        if (isFixedSize())
        {
            if (embedded)
                return new Dimension(325, 250);
            else
                return new Dimension(325, 250);
        }
        else
            return super.getSize();
    }

    /**
     * Display the dialog.
     */
    public void show()
    {
        try
        {
            // The theme is applied before showing so the first paint uses it, and focus is
            // requested after showing because a hidden window cannot take focus.
            Config.applyTheme(this, dialogName);
            super.show();
            if (Config.isFocusEnabled())
                Config.requestFocusOn((Component)okButton);
        }
        catch (Exception dd) {}
    }

    /**
     * Accept the displayed dialog.
     */
    public void accept()
    {
        // Sets the same false value that the OK button leaves, then reports and closes as
        // commitColor does.
        accepted = false;
        commitColor();
    }

    /**
     * Report the color to the listener and close the dialog.
     */
    private void commitColor()
    {
        // The request is logged even when the dialog is already hidden.
        JsLog.log(dialogName, "Requesting close of color");
        // Only a visible dialog reports and closes; once disposed it is no longer visible, so a
        // second close request does nothing.
        if (isVisible())
        {
            try
            {
                // Cancel and Escape also come here, so the listener hears of every close and reads
                // isAccepted to tell them apart; without a listener the dialog just closes.
                if (listener != null)
                {
                    try
                    {
                        // If the verify call throws, onColorChosen is skipped but the dialog still
                        // closes, because the dispose sits in a separate try.
                        DialogUtil.verify(colorPanel.markClicked());
                        // The value is the panel's formatted text, such as "200, 100, 0", or an
                        // empty string for a restricted selection in an unrestricted picker.
                        listener.onColorChosen(this, colorPanel.formatValue());
                    }
                    catch (Exception ee) {}
                }
                try
                {
                    // This is the window's inherited dispose, not releaseResources, so the
                    // children are not released here.
                    dispose();
                }
                catch (Exception ee) {}
            }
            catch (Exception dd) {}
        }
    }

    /**
     * Revise the background color.
     */
    public void setBackground(Color value)
    {
        try
        {
            // A null colour is ignored. The null checks allow a call before initialize creates the
            // children or after releaseChildren clears them.
            if (value != null)
            {
                super.setBackground(value);
                if (buttonRow != null)
                    buttonRow.setBackground(value);
                if (okButton != null)
                    okButton.setBackground(value);
                if (cancelButton != null)
                    cancelButton.setBackground(value);
                if (colorPanel != null)
                    colorPanel.setBackground(value);
                repaint();
            }
        }
        catch (Exception dd) {}
    }

    /**
     * Get the dialog type name.
     * @return    the type name.
     */
    public String getTypeName()
    {
        return "Color";
    }

    /**
     * This class displays and handles clicks for a color picker button.
     */
    class ColorButton extends BasePanel
    {
        String text = null;
        /**
         * Fixed 80 by 25; getSize, getMinimumSize and getPreferredSize all return this object, so
         * the FlowLayout row gives both buttons this size whatever their text.
         */
        Dimension size = new Dimension(80, 25);
        ButtonClickListener clickHandler = new ButtonClickListener();
        /**
         * Background before the press darkening, put back on release.
         */
        Color savedColor = null;

        /**
         * Create an instance of this class.
         *
         */
        public ColorButton(String nameKey, String text)
        {
            super(nameKey);
            this.text = text;
            setLayout(new FlowLayout());
            setBorderThickness(2);
            addMouseListener(clickHandler);
            setSize(size);
            setInsets(new Insets(0, 0, 0, 0));
        }

        /**
         * Paint over the superclass.
         */
        public void paint(Graphics g)
        {
            try
            {
                // The text is drawn after the superclass paint so it lies on top of the background
                // and border.
                super.paint(g);
                drawText(g);
            }
            catch (Exception dd)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE))
                    dd.printStackTrace();
            }
        }

        /**
         * Paint over the superclass.
         */
        public void paintContents(Graphics g)
        {
            try
            {
                // The same text overlay for the superclass's paintContents path.
                super.paintContents(g);
                drawText(g);
            }
            catch (Exception dd)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE))
                    dd.printStackTrace();
            }
        }

        /**
         * Paint the text.
         */
        public void drawText(Graphics g)
        {
            try
            {
                char[] chars = text.toCharArray();
                // Horizontal centring uses the fixed width, not the live bounds: text 30 pixels
                // wide starts at (80 - 30) / 2 = 25.
                int x = g.getFontMetrics().charsWidth(chars, 0, chars.length);
                int y = g.getFontMetrics().getHeight();
                // The baseline is the font height moved down by a fifth or up by a tenth: a height
                // of 15 gives 18 or 14.
                if (AppUtil.isJvmCheckEnabled())
                    y += y / 5;
                else
                    y -= y / 10;
                g.setColor(Config.getColorScheme(nameKey).getForeground());
                g.drawString(text, (size.width - x) / 2, y);
            }
            catch (Exception dd)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE))
                    dd.printStackTrace();
            }
        }

        /**
         * Get the size.
         */
        public Dimension getSize()
        {
            return size;
        }

        /**
         * Get the size.
         */
        public Dimension getMinimumSize()
        {
            return getSize();
        }

        /**
         * Get the size.
         */
        public Dimension getPreferredSize()
        {
            return getSize();
        }

        /**
         * Dispose of allocated resources.
         */
        public void dispose()
        {
            try
            {
                // Only the click listener is removed; the panel itself is not disposed here.
                removeMouseListener(clickHandler);
            }
            catch (Exception dd) {}
        }

        /**
         * Handle the mouse press.
         */
        private final void markClicked()
        {
            try
            {
                // Each call saves the current background, so the colour saved is whatever the
                // button shows at that moment.
                savedColor = getBackground();
                setBackground(savedColor.darker());
                repaint();
            }
            catch (Exception dd) {}
        }

        /**
         * Restore the default background color.
         */
        private final void restoreBackground()
        {
            try
            {
                // Without an earlier press nothing is saved and only a repaint happens.
                if (savedColor != null)
                    setBackground(savedColor);
                repaint();
            }
            catch (Exception dd) {}
        }

        /**
         * This is the listener for the ok and cancel button clicks.
         */
        class ButtonClickListener extends MouseAdapter
        {
            /**
             * Handle the mouse press.
             */
            public void mousePressed(MouseEvent e)
            {
                markClicked();
            }

            /**
             * Handle the mouse click.
             */
            public void mouseClicked(MouseEvent e)
            {
                // AWT delivers press, release, then click, so the press darkening is undone on
                // release and the click darkens the button again while the dialog closes.
                markClicked();
                // A button counts as OK when its stripped, lowercased text contains okKey; any
                // other button acts as Cancel, which also sets colorString to null.
                if (AppUtil.stripMnemonic(text).toLowerCase().indexOf(okKey) >= 0)
                {
                    accepted = false;
                }
                else
                {
                    accepted = true;
                    colorString = null;
                }
                commitColor();
            }

            /**
             * Handle the mouse release.
             */
            public void mouseReleased(MouseEvent e)
            {
                restoreBackground();
            }
        }
    }

    /**
     * This class displays a button marked with a cross.
     */
    class CloseButton extends BasePanel
    {
        /**
         * Create an instance of this class.
         *
         */
        public CloseButton(String nameKey)
        {
            super(nameKey);
        }

        /**
         * Paint over the superclass.
         */
        public void paint(Graphics g)
        {
            try
            {
                super.paint(g);
                drawCross(g);
            }
            catch (Exception dd)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE))
                    dd.printStackTrace();
            }
        }

        /**
         * Paint over the superclass.
         */
        public void paintContents(Graphics g)
        {
            try
            {
                super.paintContents(g);
                drawCross(g);
            }
            catch (Exception dd)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE))
                    dd.printStackTrace();
            }
        }

        /**
         * Draw the cross.
         */
        public void drawCross(Graphics g)
        {
            try
            {
                // Two diagonals inset by 5 pixels: on a 20 by 20 button they run from (5,5) to
                // (15,15) and from (15,5) to (5,15).
                Dimension d = getSize();
                g.setColor(Config.getColorScheme(nameKey).getCrossColor());
                int padding = 5;
                g.drawLine(padding, padding, d.width - padding, d.height - padding);
                g.drawLine(d.width - padding, padding, padding, d.height - padding);
            }
            catch (Exception dd) {}
        }
    }

    /**
     * Class for handling the closing of the window.
     */
    class WindowCloseHandler extends WindowAdapter
    {
        /**
         * Handle the close event.
         */
        public void windowClosing(WindowEvent event)
        {
            try
            {
                // Closing from the title bar leaves accepted as it was, so the listener sees true
                // unless an OK action set it false earlier.
                commitColor();
            }
            catch (Exception dd) {}
        }
    }

    /**
     * Class for handling key presses on the dialog and its buttons.
     */
    class KeyHandler extends KeyAdapter
    {
        /**
         * Handle the key press.
         */
        public void keyPressed(KeyEvent event)
        {
            try
            {
                // Escape closes the dialog as cancelled, Enter closes it as OK, and other keys
                // are ignored. This handler is on the dialog and on both buttons.
                if (event.getKeyCode() == KeyEvent.VK_ENTER)
                    accepted = false;
                else if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    accepted = true;
                    colorString = null;
                }
                else
                    return;
                commitColor();
            }
            catch (Exception dd) {}
        }
    }

    /**
     * This class displays the color panel.
     */
    class ColorEditorPanel extends BasePanel
    {
        Label[] labels = null;
        Dimension preferredSize;
        Label valueLabel = new Label();
        Label rgbLabel = new Label();
        SpectrumPanel spectrum = null;
        SwatchMouseHandler swatchMouseHandler = new SwatchMouseHandler();
        /**
         * columns times six gives 60 swatches, laid out ten per row in six rows.
         */
        int columns = 10;
        /**
         * Width of the spectrum on the left; 0 when embedded, which moves the swatch grid to x =
         * 2.
         */
        int spectrumWidth = 120;
        BasePanel[] swatches = new BasePanel[columns * 6];
        CloseButton closeButton = null;
        BasePanel colorPreview = null;
        ChannelSlider slider;
        SliderListener sliderListener = new SliderListener();
        boolean withClose = false;
        boolean restrictedMode = false;
        BasePanel valuePreview = null;
        /**
         * sliderValue 50 against sliderMax 50 is the neutral point: a stored channel above zero
         * comes out unchanged.
         */
        int sliderValue = 50;
        int sliderMax = 50;
        /**
         * The base colour last picked, kept unscaled; the compute methods apply the slider each
         * time they are called.
         */
        int red = 0, green = 0, blue = 0;

        /**
         * Get the restricted mode flag.
         */
        public boolean markClicked()
        {
            // Returns the restricted flag, which commitColor hands to DialogUtil.verify before
            // notifying the listener.
            return restrictedMode;
        }

        /**
         * Revise the background color.
         */
        public void setBackground(Color value)
        {
            // A non-null colour goes to the labels, spectrum, slider and close button; the
            // swatches and the two previews keep their own colours.
            try
            {
                if (value != null)
                {
                    super.setBackground(value);
                    if (valueLabel != null)
                        valueLabel.setBackground(value);
                    if (rgbLabel != null)
                        rgbLabel.setBackground(value);
                    if (spectrum != null)
                        spectrum.setBackground(value);
                    if (slider != null)
                        slider.setBackground(value);
                    if (closeButton != null)
                        closeButton.setBackground(value);
                    repaint();
                }
            }
            catch (Exception dd) {}
            try
            {
                super.setBackground(value);
                for (int i = 0; i < labels.length; i ++)
                {
                    if (labels[i] != null)
                    {
                        labels[i].setBackground(value);
                        labels[i].repaint();
                    }
                }
                repaint();
            }
            catch (Exception dd) {}
        }

        /**
         * Compute the red color.
         */
        private final int computeRed()
        {
            // A channel above zero is scaled by sliderValue / sliderMax: red 200 at slider 25
            // gives 200 * 25 / 50 = 100, and at 100 gives 400, clamped to 255. A zero channel
            // rises with the slider above 50 instead: 255 * (75 - 50) / 50 = 127 at 75, and 0 at
            // or below 50.
            if (red > 0)
                return Math.min(Math.max((red * sliderValue / sliderMax), 0), 255);
            else
                return Math.min(Math.max((255 * (sliderValue - 50) / sliderMax), 0), 255);
        }

        /**
         * Compute the green color.
         */
        private final int computeGreen()
        {
            // Same rule as computeRed, applied to green.
            if (green > 0)
                return Math.min(Math.max((green * sliderValue / sliderMax), 0), 255);
            else
                return Math.min(Math.max((255 * (sliderValue - 50) / sliderMax), 0), 255);
        }

        /**
         * Compute the blue color.
         */
        private final int computeBlue()
        {
            // Same rule as computeRed, applied to blue.
            if (blue > 0)
                return Math.min(Math.max((blue * sliderValue / sliderMax), 0), 255);
            else
                return Math.min(Math.max((255 * (sliderValue - 50) / sliderMax), 0), 255);
        }

        /**
         * Format the value for processing.
         */
        public final String formatValue()
        {
            // A restricted selection formats as an empty string unless the picker itself is
            // restricted; otherwise the three scaled channels are joined, e.g. red 200, green 100,
            // blue 0 at slider 25 gives "100, 50, 0".
            if (restrictedMode && ColorPicker.this.restricted == false)
                return "";
            else
                return "" + computeRed() + ", " + computeGreen() + ", " + computeBlue();
        }

        /**
         * Revise the RGB value for the color.
         */
        public void updateFromRgb(int cr, int cg, int cb, boolean restrictedMode)
        {
            // Stores the base colour and the mode, then shows the slider-scaled colour in
            // colorPreview and its numbers in valueLabel.
            try
            {
                red = cr;
                green = cg;
                blue = cb;
                this.restrictedMode = restrictedMode;
                if (valueLabel != null)
                {
                    // In restricted mode the label shows a message instead of numbers, and the
                    // preview shows the colour only when the picker is restricted; otherwise the
                    // theme is reapplied to it.
                    if (restrictedMode)
                    {
                        valueLabel.setText("  (" + MessageResources.getMessage(491, nameKey) + ")");
                        if (ColorPicker.this.restricted)
                            colorPreview.setBackground(new Color(computeRed(), computeGreen(), computeBlue()));
                        else
                            Config.applyTheme(colorPreview, nameKey);
                    }
                    else
                    {
                        valueLabel.setText("  (" + computeRed() + ", " + computeGreen() + ", " + computeBlue() + ")");
                        colorPreview.setBackground(new Color(computeRed(), computeGreen(), computeBlue()));
                    }
                    colorPreview.repaint();
                }
                // Moves the slider knob to sliderValue, which clicks on a colour reset to
                // sliderMax, so a new pick also puts the knob back at 50.
                slider.setValue(sliderValue);
            }
            catch (Exception dd) {}
        }

        /**
         * Revise the value for the preview.
         */
        public void refreshPreview()
        {
            // Reapplies the theme to the hover preview; mouseExited calls this when the pointer
            // leaves a colour source.
            try
            {
                Config.applyTheme(valuePreview, nameKey);
                valuePreview.repaint();
            }
            catch (Exception dd) {}
        }

        /**
         * Revise the value for the preview.
         */
        public void updateDisplay(int r, int g, int b, boolean restrictedMode)
        {
            // Shows a hovered colour in valuePreview and rgbLabel without touching red, green,
            // blue, sliderValue or the mode, so hovering never changes the formatted result.
            try
            {
                if (rgbLabel != null)
                {
                    if (restrictedMode)
                    {
                        rgbLabel.setText("(" + MessageResources.getMessage(491, nameKey) + ")");
                        if (ColorPicker.this.restricted)
                            valuePreview.setBackground(new Color(r, g, b));
                        else
                            Config.applyTheme(valuePreview, nameKey);
                    }
                    else
                    {
                        rgbLabel.setText("(" + r + ", " + g + ", " + b + ")");
                        valuePreview.setBackground(new Color(r, g, b));
                    }
                    valuePreview.repaint();
                }
            }
            catch (Exception dd) {}
        }

        /**
         * Create an instance of this class.
         */
        public ColorEditorPanel(String nameKey, Color value, boolean closeOption, boolean restrictedMode)
        {
            super(nameKey);
            try
            {
                slider = new ChannelSlider(0, 1, nameKey);
                withClose = closeOption;
                this.restrictedMode = restrictedMode;
                valuePreview = new BasePanel(nameKey);
                colorPreview = new BasePanel(nameKey);
                closeButton = new CloseButton(nameKey);
                spectrum = new SpectrumPanel(nameKey);
                // Embedded mode drops the spectrum's width and attaches no spectrum or slider
                // listeners, so only the swatches and the close button react to the mouse.
                if (ColorPicker.this.embedded)
                    spectrumWidth = 0;
                else
                {
                    spectrum.addMouseListener(swatchMouseHandler);
                    spectrum.addMouseMotionListener(swatchMouseHandler);
                    slider.addAdjustmentListener(sliderListener);
                }
                valueLabel.setAlignment(Label.LEFT);
                rgbLabel.setAlignment(Label.LEFT);
                Config.applyTheme(valueLabel, nameKey);
                Config.applyTheme(rgbLabel, nameKey);
                spectrum.setBorderThickness(0);
                valuePreview.setBorderThickness(2);
                refreshPreview();
                colorPreview.setBorderThickness(2);
                closeButton.setBorderThickness(2);
                setBorderThickness(0);
                // Null layout: every child is placed by setBounds below, on a 22-pixel grid of
                // 20-pixel cells.
                setLayout(null);
                int posx = 0, posy = 0, col = 0, rows = 0;
                int swatchRows = swatches.length / columns;
                int ctr = 1;
                int limit = 255;
                int dark = 0;
                int r2near = 0;
                // templates keeps the starting row of colours; a non-zero entry marks a colour
                // that is darkened row by row, and every entry here is non-zero because of its
                // alpha byte.
                int[] templates = new int[columns];
                int[] swatchColors = new int[templates.length];
                swatchColors[0] = 0xFFFFFFFF;    // white
                swatchColors[1] = 0xFFC0C0C0;    // light gray
                swatchColors[2] = 0xFF676767;    // dark gray
                swatchColors[3] = 0xFFFF0000;    // red
                swatchColors[4] = 0xFFFF9900;    // orange
                swatchColors[5] = 0xFFFFFF00;    // yellow
                swatchColors[6] = 0xFF00FF00;    // green
                swatchColors[7] = 0xFF00FFFF;    // cyan
                swatchColors[8] = 0xFF0000FF;    // blue
                swatchColors[9] = 0xFFFF00FF;    // magenta
                for (int i = 0; i < templates.length; i ++)
                    templates[i] = swatchColors[i];
                int ofs = 0;
                int row = 0;
                // Builds 60 swatches left to right, ten per row; ofs picks the colour column and
                // col the screen column, and both wrap at columns.
                for (int i = 0; i < swatches.length; i ++)
                {
                    swatches[i] = new BasePanel(nameKey);
                    swatches[i].addMouseListener(swatchMouseHandler);
                    swatches[i].addMouseMotionListener(swatchMouseHandler);
                    swatches[i].setBorderThickness(2);
                    // Swatch x is offset past the spectrum plus 2: with spectrumWidth 120 the
                    // first column sits at 122 and the next at 144.
                    swatches[i].setBounds(posx + spectrumWidth + 2, posy, 20, 20);
                    // Embedded swatches are lightened versions of the same colours.
                    if (ColorPicker.this.embedded)
                        swatches[i].setBackground(AppUtil.lightenColor(new Color(swatchColors[ofs])));
                    else
                        swatches[i].setBackground(new Color(swatchColors[ofs]));
                    add(swatches[i]);
                    col ++;
                    ofs ++;
                    // After each full row the palette is darkened for the next one.
                    if (ofs >= columns)
                    {
                        ctr ++;
                        ofs = 0;
                        // darken every swatch color for the next row
                        for (int i2 = 0; i2 < swatchColors.length; i2 ++)
                        {
                            if (templates[i2] != 0)
                            {
                                // Each non-zero channel drops by 21 and stops at 0, while a zero
                                // channel stays zero: orange 255,153,0 becomes 234,132,0, and by
                                // the sixth row 150,48,0.
                                r2near = (swatchColors[i2] >> 16) & 0xFF;
                                dark = (swatchColors[i2] >> 8) & 0xFF;
                                limit = swatchColors[i2] & 0xFF;
                                if (r2near != 0) r2near -= 21;
                                if (dark != 0) dark -= 21;
                                if (limit != 0) limit -= 21;
                                swatchColors[i2] = 0xFF000000 | (Math.max(r2near, 0) << 16) | (Math.max(dark, 0) << 8) | Math.max(limit, 0);
                            }
                        }
                    }
                    // col wraps at the same point as ofs and counts finished rows, so rows is 6
                    // after the loop.
                    if (col >= columns)
                    {
                        posx = 0;
                        posy += 22;
                        col = 0;
                        rows ++;
                    }
                    else
                        posx += 22;
                }
                // One more row for the slider line below the swatches, making rows 7; rows * 22 =
                // 154 is then the y of the preview line.
                rows ++;
                slider.setValues(sliderValue, 1, 0, 100);
                // The spectrum fills the left column down to the bottom of the slider line: 120 by
                // 152 when not embedded.
                spectrum.setBounds(0, 0, spectrumWidth, rows * 22 - 2);
                valuePreview.setBounds(0, rows * 22, spectrumWidth, 20);
                rgbLabel.setBounds(0, rows * 22 + 22, spectrumWidth, 20);
                int customWidth = 0;
                if (withClose)
                    customWidth = 22;
                // With a close button 22 pixels are taken from colWidth and from the left of the
                // slider line: colWidth becomes 88 instead of 110, and the slider runs from x 144
                // with width 196 instead of x 122 with width 218.
                int colWidth = 110 - customWidth;
                // valueLabel fills the preview line to the right of colorPreview: x 232 and width
                // 108 without a close button, x 210 and width 130 with one.
                valueLabel.setBounds(spectrumWidth + colWidth + 2, rows * 22, columns * 22 - colWidth - 2, 20);
                slider.setBounds(spectrumWidth + 2 + customWidth, rows * 22 - 22, columns * 22 - 2 - customWidth, 20);
                if (withClose)
                {
                    // The close button takes the left cell of the slider line and shares the
                    // swatch mouse handler, which recognises it by type.
                    closeButton.setBounds(spectrumWidth + 2, rows * 22 - 22, 20, 20);
                    closeButton.addMouseListener(swatchMouseHandler);
                    closeButton.addMouseMotionListener(swatchMouseHandler);
                }
                colorPreview.setBounds(spectrumWidth + 2, rows * 22, colWidth, 20);
                // colorPreview starts with the passed colour; updateFromRgb below then applies the
                // mode and slider scaling.
                colorPreview.setBackground(value);
                colorPreview.repaint();
                if (ColorPicker.this.embedded == false)
                    add(spectrum);
                // When embedded, the slider's rectangle is split in half for the two previews, the
                // labels go on the line below, and the slider itself is never added.
                if (ColorPicker.this.embedded)
                {
                    Rectangle area = slider.getBounds();
                    valuePreview.setBounds(area.x, area.y, area.width / 2, area.height);
                    colorPreview.setBounds(area.x + (area.width / 2), area.y, area.width / 2, area.height);
                    valueLabel.setLocation(area.x + (area.width / 2), valueLabel.getLocation().y);
                    rgbLabel.setBounds(area.x, valueLabel.getLocation().y, area.width / 2, 20);
                }
                add(valuePreview);
                add(valueLabel);
                add(rgbLabel);
                if (withClose)
                    add(closeButton);
                if (ColorPicker.this.embedded == false)
                    add(slider);
                add(colorPreview);
                // Seeds the stored colour and the previews from the initial value in the requested
                // mode.
                updateFromRgb(value.getRed(), 
                              value.getGreen(), 
                              value.getBlue(), 
                              restrictedMode);
                // The size covers the spectrum, the swatch grid, the slider line and two label
                // lines: 340 by 198 normally, 220 by 176 embedded.
                preferredSize = new Dimension(spectrumWidth + (columns * 22), rows * 22 + 22 + 22);
                if (ColorPicker.this.embedded)
                    preferredSize.height -= 22;
            }
            catch (Exception dd) {}
        }

        /**
         * Get the preferred size.
         */
        public Dimension getSize()
        {
            // Returns the size fixed in the constructor, not the live bounds.
            return preferredSize;
        }

        /**
         * Get the insets.
         */
        public Insets getInsets()
        {
            // A 5-pixel margin on every side.
            return new Insets(5, 5, 5, 5);
        }

        /**
         * This listener implementation class handles events from the brightness slider.
         */
        class SliderListener implements AdjustmentListener
        {
            /**
             * Handle the adjustment action.
             * 
             * @param event   the adjustment event
             */
            public final void adjustmentValueChanged(AdjustmentEvent event)
            {
                onSliderChanged(event.getValue());
            }
        }

        /**
         * Handle change in position of the slider.
         */
        private final void onSliderChanged(int sliderValue)
        {
            // The slider's own value is read rather than the event argument; the stored base
            // colour is then redrawn at the new brightness with red, green and blue unchanged.
            this.sliderValue = slider.getValue();
            updateFromRgb(red, green, blue, restrictedMode);
        }

        /**
         * Release allocated resources.
         */
        public final void dispose()
        {
            try
            {
                // Previews, spectrum and close button are disposed and cleared first; buttonRow
                // here is the enclosing dialog's field, so the dialog's button row is disposed
                // too.
                if (valuePreview != null)
                {
                    valuePreview.dispose();
                    valuePreview = null;
                }
                if (colorPreview != null)
                {
                    colorPreview.dispose();
                    colorPreview = null;
                }
                if (buttonRow != null)
                {
                    buttonRow.dispose();
                    buttonRow = null;
                }
                if (spectrum != null)
                {
                    spectrum.dispose();
                    spectrum = null;
                }
                if (closeButton != null)
                {
                    remove(closeButton);
                    closeButton.removeMouseListener(swatchMouseHandler);
                    closeButton.removeMouseMotionListener(swatchMouseHandler);
                    closeButton.dispose();
                    closeButton = null;
                }
            }
            catch (Exception dd) {}
            try
            {
                if (valuePreview != null)
                {
                    remove(spectrum);
                    spectrum.dispose();
                    valuePreview = null;
                }
            }
            catch (Exception dd) {}
            try
            {
                if (spectrum != null)
                {
                    remove(spectrum);
                    spectrum.removeMouseListener(swatchMouseHandler);
                    spectrum.removeMouseMotionListener(swatchMouseHandler);
                    spectrum.dispose();
                    spectrum = null;
                }
            }
            catch (Exception dd) {}
            try
            {
                // The slider is unhooked from its listener before disposal, so no further
                // adjustment events reach onSliderChanged.
                if (slider != null)
                {
                    remove(slider);
                    slider.removeAdjustmentListener(sliderListener);
                    slider.dispose();
                    slider = null;
                }
            }
            catch (Exception dd) {}
            try
            {
                // Each swatch is removed, unhooked and disposed, then the array is dropped, so a
                // later call finds null and skips this block.
                if (swatches != null)
                {
                    for (int i = 0; i < swatches.length; i ++)
                    {
                        remove(swatches[i]);
                        swatches[i].removeMouseListener(swatchMouseHandler);
                        swatches[i].removeMouseMotionListener(swatchMouseHandler);
                        swatches[i].dispose();
                        swatches[i] = null;
                    }
                }
                swatches = null;
            }
            catch (Exception dd) {}
            try
            {
                AppUtil.setParentObject(this, nameKey);
            }
            catch (Exception dd) {}
        }

        /**
         * This class handles events from mouse actions in the color editing dialog.
         */
        class SwatchMouseHandler extends MouseAdapter implements MouseMotionListener
        {
            /**
             * Handle an event.
             */
            public void mouseEntered(MouseEvent event)
            {
                // Entering a colour previews it as a hover would.
                mouseMoved(event);
            }

            /**
             * Handle an event.
             */
            public void mouseClicked(MouseEvent event)
            {
                // The close button, the spectrum and any other component, the swatches, are told
                // apart by type; CloseButton and SpectrumPanel are tested first because both are
                // also Components.
                if (event.getSource() instanceof CloseButton)
                {
                    Color value = null;
                    // A restricted picker keeps the current scaled colour; otherwise the colour
                    // comes from the spectrum at the event point.
                    if (ColorPicker.this.restricted)
                        value = new Color(computeRed(), computeGreen(), computeBlue());
                    else
                        value = spectrum.colorAt(event.getPoint());
                    // Every pick resets brightness to neutral so the colour is stored as picked;
                    // restricted mode is switched on for the close button and off for the others.
                    sliderValue = sliderMax;
                    updateDisplay(value.getRed(), value.getGreen(), value.getBlue(), true);
                    updateFromRgb(value.getRed(), value.getGreen(), value.getBlue(), true);
                }
                else if (event.getSource() instanceof SpectrumPanel)
                {
                    Color value = spectrum.colorAt(event.getPoint());
                    sliderValue = sliderMax;
                    updateDisplay(value.getRed(), value.getGreen(), value.getBlue(), false);
                    updateFromRgb(value.getRed(), value.getGreen(), value.getBlue(), false);
                }
                else if (event.getSource() instanceof Component)
                {
                    // A swatch's colour is its background.
                    Color value = ((Component)event.getSource()).getBackground();
                    sliderValue = sliderMax;
                    updateDisplay(value.getRed(), value.getGreen(), value.getBlue(), false);
                    updateFromRgb(value.getRed(), value.getGreen(), value.getBlue(), false);
                }
                // A double-click picks the colour and then closes as OK.
                if (event.getClickCount() > 1)
                {
                    accepted = false;
                    commitColor();
                }
            }

            /**
             * Handle an event.
             */
            public void mouseReleased(MouseEvent event)
            {
                // Release undoes the press borders: 0 again for the spectrum, 2 for the rest.
                if (event.getSource() instanceof BasePanel)
                {
                    if (event.getSource().equals(spectrum))
                        ((BasePanel)event.getSource()).setBorderThickness(0);
                    else
                        ((BasePanel)event.getSource()).setBorderThickness(2);
                }
                // Release stores the colour as a click does, but without the hover update or the
                // double-click close.
                if (event.getSource() instanceof CloseButton)
                {
                    sliderValue = sliderMax;
                    if (ColorPicker.this.restricted)
                    {
                        Color value = new Color(computeRed(), computeGreen(), computeBlue());
                        updateFromRgb(value.getRed(), value.getGreen(), value.getBlue(), true);
                    }
                    else
                    {
                        Color value = spectrum.colorAt(event.getPoint());
                        updateFromRgb(value.getRed(), value.getGreen(), value.getBlue(), true);
                    }
                }
                else if (event.getSource() instanceof SpectrumPanel)
                {
                    sliderValue = sliderMax;
                    Color value = spectrum.colorAt(event.getPoint());
                    updateFromRgb(value.getRed(), value.getGreen(), value.getBlue(), false);
                }
                else if (event.getSource() instanceof Component)
                {
                    sliderValue = sliderMax;
                    Color value = ((Component)event.getSource()).getBackground();
                    updateFromRgb(value.getRed(), value.getGreen(), value.getBlue(), false);
                }
            }

            /**
             * Handle an event.
             */
            public void mouseExited(MouseEvent event)
            {
                refreshPreview();
            }

            /**
             * Handle an event.
             */
            public void mousePressed(MouseEvent event)
            {
                // A press shows a pressed border, 6 on the spectrum and 1 elsewhere, and previews
                // the colour.
                if (event.getSource() instanceof BasePanel)
                {
                    if (event.getSource().equals(spectrum))
                        ((BasePanel)event.getSource()).setBorderThickness(6);
                    else
                        ((BasePanel)event.getSource()).setBorderThickness(1);
                }
                mouseMoved(event);
            }

            /**
             * Handle an event.
             */
            public void mouseDragged(MouseEvent event)
            {
                mouseMoved(event);
            }

            /**
             * Handle an event.
             */
            public void mouseMoved(MouseEvent event)
            {
                // Hovering only updates the hover preview; over the close button it reads the
                // spectrum at the pointer and shows the restricted text.
                if (event.getSource() instanceof CloseButton)
                {
                    Color value = spectrum.colorAt(event.getPoint());
                    updateDisplay(value.getRed(), value.getGreen(), value.getBlue(), true);
                }
                else if (event.getSource() instanceof SpectrumPanel)
                {
                    Color value = spectrum.colorAt(event.getPoint());
                    updateDisplay(value.getRed(), value.getGreen(), value.getBlue(), false);
                }
                else if (event.getSource() instanceof Component)
                {
                    Color value = ((Component)event.getSource()).getBackground();
                    updateDisplay(value.getRed(), value.getGreen(), value.getBlue(), false);
                }
            }
        }

        /**
         * This class displays a palette of colors.
         */
        class SpectrumPanel extends BasePanel
        {
            /**
             * pixels, width and height keep the last rendered image so colorAt can read colours
             * without a Graphics.
             */
            int[] pixels = null;
            Image cache = null;
            int width = 0, height = 0;

            /**
             * Create an instance of this class.
             */
            public SpectrumPanel(String nameKey)
            {
                super(nameKey);
            }

            /**
             * Dispose of allocated resources.
             */
            public final void dispose()
            {
                try
                {
                    // Clearing cache makes the next paint rebuild the image at the current size.
                    pixels = null;
                    cache = null;
                }
                catch (Exception dd) {}
            }

            /**
             * Paint over the parent.
             */
            public void paint(Graphics g)
            {
                try
                {
                    super.paint(g);
                    renderSpectrum(g);
                }
                catch (Exception dd)
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE))
                        dd.printStackTrace();
                }
            }

            /**
             * Paint over the parent.
             */
            public void paintContents(Graphics g)
            {
                try
                {
                    super.paintContents(g);
                    renderSpectrum(g);
                }
                catch (Exception dd)
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE))
                        dd.printStackTrace();
                }
            }

            /**
             * Get the color for a position.
             *
             * @param p   the position.
             * @return    the color.
             */
            public final Color colorAt(Point p)
            {
                try
                {
                    getSize();
                    int x = p.x - 2;
                    // The 2-pixel offset matches the drawing offset: p = (12, 5) with width 116
                    // reads index 3 * 116 + 10 = 358.
                    int pos = ((p.y - 2) * width) + x;
                    return new Color(pixels[pos]);
                }
                catch (Exception dd) {}
                // Black is returned when there are no pixels yet (before the first paint or after
                // dispose) or the index is outside the buffer.
                return new Color(0, 0, 0);
            }

            /**
             * Render the spectrum.
             */
            private void renderSpectrum(Graphics g)
            {
                try
                {
                    // The image is built once, from the size at the first paint, and then reused.
                    // A later resize does not rebuild it unless dispose has cleared cache.
                    // pixels, width and height are kept for colorAt.
                    if (cache == null)
                    {
                        Dimension d = getSize();
                        // Two pixels come off each side for the border, so a 120 by 152 panel
                        // gives a 116 by 148 image.
                        d.width -= 4;
                        d.height -= 4;
                        pixels = new int[d.width * d.height];
                        // Six hue blocks across and two bands down: 116 / 6 = 19 pixels per block
                        // and 148 / 2 = 74 rows per band; the 2 columns left after six blocks keep
                        // the last block's colours.
                        int block_width = d.width / 6;
                        int block_height = d.height / 2;
                        int step = 255 / block_height;
                        for (int y = 0; y < d.height; y ++)
                        {
                            int posx = 0;
                            int component = 0;
                            // In the top band limit grows from 0 at the first row to 255 at row
                            // 74, fading from black to full colour; further down it is clamped at
                            // 255.
                            int lower = 255 * y / block_height;
                            int dark;
                            // dark is 0 in the top band and rises through the bottom band, lifting
                            // the weaker channels toward white; at the last row, 147, it is 255 *
                            // 73 / 74 = 251.
                            if (y <= block_height)
                                dark = 0;
                            else
                                dark = 255 * (y - block_height) / block_height;
                            // Each row starts at red, and channel values carry over from one pixel
                            // to the next.
                            int red = 255, green = dark, blue = dark;
                            int limit = Math.max(Math.min(lower, 255), 0);
                            for (int x = 0; x < d.width; x ++)
                            {
                                int ramp;
                                if (y <= block_height)
                                {
                                    ramp = limit * posx / block_width;
                                    // With full limit the blocks run red to yellow, yellow to
                                    // green, green to cyan, cyan to blue, blue to magenta and
                                    // magenta back to red, one channel ramping per block.
                                    switch (component)
                                    {
                                        case 0:  green = dark + ramp; break;
                                        case 1:  red = dark + limit - ramp; break;
                                        case 2:  blue = dark + ramp; break;
                                        case 3:  green = dark + limit - ramp; break;
                                        case 4:  red = dark + ramp; break;
                                        case 5:  blue = dark + limit - ramp; break;
                                        default: break;
                                    }
                                }
                                else
                                {
                                    // In the bottom band the ramps run between dark and 255,
                                    // drawing the same hue sequence with the weaker channels
                                    // raised to dark.
                                    ramp = (255 - dark) * posx / block_width;
                                    switch (component)
                                    {
                                        case 0:  green = dark + ramp; break;
                                        case 1:  red = 255 - ramp; break;
                                        case 2:  blue = dark + ramp; break;
                                        case 3:  green = 255 - ramp; break;
                                        case 4:  red = dark + ramp; break;
                                        case 5:  blue = 255 - ramp; break;
                                        default: break;
                                    }
                                }
                                // Clamping to limit darkens the top band: at row 37 limit is 127,
                                // so the first pixel, red 255, is drawn as 127.
                                red = Math.max(Math.min(red, limit), 0);
                                green = Math.max(Math.min(green, limit), 0);
                                blue = Math.max(Math.min(blue, limit), 0);
                                int pos = (y * d.width) + x;
                                // Opaque pixels in the layout of ColorModel.getRGBdefault, which
                                // the image source below uses.
                                pixels[pos] = 0xFF000000 |
                                              (red << 16) |
                                              (green << 8) |
                                              blue;
                                posx ++;
                                // Every block_width pixels the next channel starts ramping.
                                if (posx >= block_width)
                                {
                                    component ++;
                                    posx = 0;
                                }
                            }
                        }
                        width = d.width;
                        height = d.height;
                        // The pixel array becomes an image once; later paints only draw the cached
                        // image at (2, 2), inside the border.
                        MemoryImageSource source = new MemoryImageSource(d.width, d.height, ColorModel.getRGBdefault(), pixels, 0, d.width);
                        cache = Toolkit.getDefaultToolkit().createImage(source);
                    }
                    g.drawImage(cache, 2, 2, null);
                }
                catch (Exception dd) {}
            }
        }
    }
}
