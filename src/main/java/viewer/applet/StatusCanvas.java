/*
 * Draws status text and an optional multi-line secondary message, with a button that is drawn only
 * while the secondary message is shown; releasing the mouse inside that button exits the JVM. The
 * reported size comes from the width and height fields rather than from the layout, and nothing is
 * drawn while height is 0, its starting value. paint works out the button rectangle and drawButton
 * draws it, storing the pressed state and colour so the mouse listener can redraw it pressed or
 * released.
 */
package viewer.applet;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

/**
Canvas that shows status text and, with secondary text, a button that exits the program.
It reports its own size and can only have text inside it.
*/
public class StatusCanvas extends Canvas
{
	/**
	 * Returned by getSize. setWidth and setHeight change these values but neither resize nor
	 * repaint the component.
	 */
	int			width		= 330;
	int			height		= 0;
	int			progress	= 0;
	String		text		= null;
	String		secondaryText= null;
	/**
	 * Stays null until paint has drawn a secondary message, so clicks before that do nothing.
	 */
	Rectangle	buttonBounds= null;
	String		label		= null;
	boolean		pressed		= false;
	Color		backColor	= null;

	public StatusCanvas (String buttonLabel)
	{
		label = buttonLabel;
		setSize (width, height);
		addMouseListener (new ButtonMouseListener());
	}

	/**
	 * Overrides the AWT size with the fields, so all of the layout arithmetic in paint uses them.
	 */
	public Dimension getSize()
	{
		return new Dimension (width, height);
	}
	
	public void setWidth (int newWidth)
	{
		width = newWidth;
	}
	
	public void setHeight (int newHeight)
	{
		height = newHeight;
	}

	/**
	@param		text	Text to display on canvas
	@param		repaint	Whether the canvas should actually be updated
	*/
	public final void setText (String text, boolean repaint)
	{
		this.text = text;
		if (repaint)
			repaintNow();
	}

	//-----------------------------------------------------------------------------------------

	/**
	Sets a secondary piece of text for the canvas to display. Lines are separated by \n.
	@param		text		Text string
	@param		if_repaint	Really draw it?
	*/
	public final void setSecondaryText (String text, boolean if_repaint)
	{
		secondaryText = text;

		if (secondaryText != null)
			if (secondaryText.toLowerCase().indexOf ("null") >= 0)
			{
				// paint() discards such text
			}

		if (if_repaint)
			repaintNow();
	}

	//-----------------------------------------------------------------------------------------

	private final void repaintNow()
	{
		Graphics g = null;
		try
		{
			// Draws directly instead of queuing a repaint. If no graphics object is available, the
			// resulting exception is swallowed.
			g = getGraphics();
			paint (g);
			Toolkit.getDefaultToolkit().sync();
		}
		catch (Exception ex){}	// no graphics obj
		finally
		{
			if (g != null)
				g.dispose();
		}
	}
	
	//-----------------------------------------------------------------------------------------

	public void paint (Graphics g)
	{
		if (text != null || secondaryText != null)
		{
			// A placeholder, so that stringWidth has a string to measure when only secondary text
			// is set.
			if (secondaryText != null && text == null)
				text = "X";

			int			fontHeight	= g.getFontMetrics().getHeight();
			int			textWidth	= g.getFontMetrics().stringWidth (text);
	
			Dimension	sz			= getSize();

			// Text containing "null" in any letter case is discarded; the same rule is applied to
			// secondaryText below.
			if (text != null)
				if (text.toLowerCase().indexOf ("null") >= 0)
					text = null;

			try
			{
				// Uses the height field; sz.height comes from the same field through getSize.
				if (height > 0)
				{
					int height  =  sz.height-1;
					// Example: with a width of 330 and a font height of 15, barWidth = min(100,
					// 318) = 100, barXPos = 115, barYPos = height - 25 and barHeight2 = 19.
					int barWidth	= Math.min (100, sz.width - 12);
					int barXPos		= (sz.width-barWidth)/2;
					int barYPos		= sz.height-fontHeight-10;
					int barHeight2	= fontHeight+4;
	
					//- Clear the canvas and draw its frame
					g.setColor (Color.white);
					g.fillRect (0, 0, sz.width, barYPos-4);
					g.setColor (getBackground());
					g.fillRect (0, barYPos-4+1, sz.width, sz.height-barYPos-3);
					g.setColor (Color.black);
					g.drawLine (0, 	barYPos-4, sz.width-1, barYPos-4);
					g.drawRect (0, 0, sz.width-1, sz.height-1);
	
					if (secondaryText != null)
						if (secondaryText.toLowerCase().indexOf ("null") >= 0)
							secondaryText = null;
	
					if (secondaryText != null)
					{
						//- Get tokens count
						StringTokenizer st = new StringTokenizer (secondaryText, "\n");
						int lineCount = st.countTokens();
	
						int lineHeight = g.getFontMetrics().getHeight();
						// Example: height 200, two lines and a line height of 15 give (200-30)/2 -
						// 15/2 - 15 = 85 - 7 - 15 = 63, so the first line is drawn at y 78. Text
						// made only of newlines yields zero tokens, and the resulting division
						// error is caught below.
						int startY = (this.height-lineCount*lineHeight)/2 - lineHeight/lineCount- fontHeight;
						int lineY  = startY;
						String token = null;
						for (int loop = 0; loop < lineCount; loop++)
						{
							token = st.nextToken();
							lineY += fontHeight;
							g.drawString (token, (sz.width-g.getFontMetrics().stringWidth (token))/2, lineY);
						}
	
						//- Show a button that allows the viewer to quit (set a mark on the canvas for it)
						buttonBounds = new Rectangle (barXPos, barYPos, barWidth, barHeight2);
						if (backColor == null)
							backColor = getBackground();
						drawButton (g, backColor, pressed);
					}
				}

			}
			catch (Exception e){}
		}
	}
	
	private final void drawButton (Graphics g, Color backColor, boolean pressed)
	{
		try
		{
			// Stored so the next paint redraws the button in the same pressed state and colour.
			this.pressed	 = pressed;
			this.backColor = backColor;

			int fontHeight = g.getFontMetrics().getHeight();
			int x		   = buttonBounds.x;
			int y		   = buttonBounds.y;
			int width	   = buttonBounds.width;
			int height	   = buttonBounds.height;
			
			g.setColor (backColor);
			g.fillRect (x+1, y+1, width-1, height-1);
			// Pressed swaps the light and dark edges so the button looks sunken, and the label
			// shifts one pixel right and down.
			if (pressed)
				g.setColor (backColor.darker().darker());
			else
				g.setColor (backColor.brighter());
			g.drawLine (x, y, x+width, y);
			g.drawLine (x, y, x, y+height);
			if (pressed)
				g.setColor (backColor.brighter());
			else
				g.setColor (backColor.darker().darker());
			g.drawLine (x+width, y+1, x+width, y+height);
			g.drawLine (x+1, y+height, x+width, y+height);
			g.setColor (Color.black);
			int labelWidth = g.getFontMetrics().stringWidth (label);
			if (pressed)
			{
				x++;
				y++;
			}
			
			g.drawString (label, x + (width-labelWidth)/2, y + fontHeight-fontHeight/8);
		}
		catch (Exception ex){}	// no graphics obj
	}
	
	class ButtonMouseListener extends MouseAdapter
	{
		public void mouseReleased (MouseEvent evt)
		{
			// Every release redraws the button as released; the JVM exits only if the release
			// point lies inside the button.
			Graphics g = getGraphics();
			drawButton (g, backColor, false);
			if (g != null)
				g.dispose();
			Toolkit.getDefaultToolkit().sync();
			Point p = evt.getPoint();
			if (buttonBounds != null && buttonBounds.inside (p.x, p.y))
				System.exit (0);
		}

		public void mousePressed (MouseEvent evt)
		{
			Point p = evt.getPoint();
			if (buttonBounds != null && buttonBounds.inside (p.x, p.y))
			{
				Graphics g = getGraphics();
				drawButton (g, backColor, true);
				if (g != null)
					g.dispose();
				Toolkit.getDefaultToolkit().sync();
			}
		}
	}

	//-----------------------------------------------------------------------------------------
}
