package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import app.util.AppUtil;
import app.util.Config;

/**
 * Measures and draws one of eight border styles (0-7) around an AWT component. The measuring and
 * painting methods catch their own exceptions. A null component or failing graphics therefore
 * gives a fallback rectangle or no drawing, never an error.
 */
public class Border {
	/** The border style */
	private int style = 3;
	/**
	 * getInsets returns this object itself, so changes made by the caller alter the border.
	 * updateInsets overwrites it on every style or thickness change.
	 */
	private Insets insets = new Insets(0, 0, 0, 0);
	/** The border upper top left sides color; if null then default color is used  */
	private Color lightColor = null;
	/** The border lower bottom right sides color; if null then default color is used */
	private Color darkColor = null;
	/** Drawing variants for the rounded 3D style (style 3) */
	private boolean sharpTop = false;
	private boolean sharpBottom = false;
	private boolean shortLeft = false;
	private boolean shortTop = false;
	/** Set the thickness (in pixels) of the border (applies to styles 4 and 5 only). Defaults to 3. */
	private int thickness = 3;
	/** Specify an x offset to apply to the border (default of zero) */
	private int offsetX = 0;
	/** Specify an y offset to apply to the border (default of zero) */
	private int offsetY = 0;
	/** Previous style since last paint (used to indicate some redraw is required in special circumstances), a value of -1 indicates this is the first time a paint call has been made */
	private int lastStyle = -1;
	/** The color to use for drawing the focus styles */
	private Color focusColor = null;



	/**
	* Constructor
	*/
	public Border() {
		// Applies the default style 3, so insets start at 2 on every side rather than 0.
		updateInsets();
	}


	/**
	* Define the color used by the focus styles (6 and 7); if null the light color is used
	*/
	public final void setFocusColor(Color c) {
		focusColor = c;
	}


	/**
	* Specify the border outer left, top, bottom, and right insets.
	* @param inTop Thickness of top inset (outer area) in the border area
	* @param inLeft Thickness of left inset (outer area) in the border area
	* @param inBottom Thickness of bottom inset (outer area) in the border area
	* @param inRight Thickness of right inset (outer area) in the border area
	*/
	public final void setInsets(int inTop, int inLeft, int inBottom, int inRight) {
		// Values set here last only until the next setStyle or setThickness, which recompute the
		// insets.
		insets.top = inTop;
		insets.left = inLeft;
		insets.bottom = inBottom;
		insets.right = inRight;
	}


	/**
	* Return the border insets.
	*/
	public final Insets getInsets() {
		return insets;
	}


	/**
	* Specify the border style. Possible border styles:
	* <ul>
	* <li>0 = none</li>
	* <li>1 = ridge, differently shaded lines on all sides</li>
	* <li>2 = groove, differently shaded lines on all sides</li>
	* <li>3 = rounded 3D outset aka raised</li>
	* <li>4 = beveled (inset) 3D, with fixed thickness</li>
	* <li>5 = beveled (outset) 3D, with fixed thickness</li>
	* <li>6 = focus border, thin solid same shade</li>
	* <li>7 = focus border, thick solid same shade</li>
	* </ul>
	* @param inType new border style
	*/
	public final void setStyle(int inType) {
		// Styles outside 0-7 are ignored silently, and style and insets stay unchanged.
		if (inType >= 0 && inType <= 7) {
			style = inType;

			// Update the insets based on the styles thus chosen
			updateInsets();
		}
	}


	/**
	* Return the border style.
	*/
	public final int getStyle() {
		return style;
	}


	/**
	* Specify an x and y offset applied when painting and computing the inner rectangle
	* @param inX A positive or negative integer
	* @param inY A positive or negative integer
	*/
	public final void setOffset(int inX, int inY) {
		offsetX = inX;
		offsetY = inY;
	}


	/**
	* This utility routine returns a rectangle that represents the area within the border, based on the component size
	* and border type. It will not throw an exception if there are errors, but instead
	* it returns a default 10x10 rectangle and quietly handles the error.
	*/
	public final Rectangle getInnerRect(Component c) {
		// Returned as a 10x10 rectangle at the origin when sizing fails, for example when c is
		// null.
		Rectangle rt = new Rectangle(10, 10);

		// Get the component's current dimensions
		try {

			Dimension s = c.getSize();

			// Example on a 100x50 component with thickness 3: style 3 gives (2,2,96,46), style 4
			// gives (1,1,95,45), and style 5 gives (2,2,95,45) because 3/2 is 1. Components
			// smaller than the border give negative widths.
			if (this.style == 3) {
				rt = new Rectangle(offsetX+2, offsetY+2, s.width-4, s.height-4);
			} else if (this.style == 4) { // INSET
				rt = new Rectangle(offsetX+1, offsetY+1, s.width -2 - thickness, s.height -2 - thickness);
			} else if (this.style == 5) { // OUTSET
				rt = new Rectangle(offsetX+1 + (thickness/2), offsetY+1 + (thickness/2), s.width -2 - thickness, s.height -2 - thickness);
			} else if (this.style == 0) { // NONE
				rt = new Rectangle(offsetX, offsetY, s.width, s.height);
			} else {
				rt = new Rectangle(offsetX+1, offsetY+1, s.width-2, s.height-2);
			}

		} catch (Exception e) {
		}

		return rt;
	}


	/**
	* This utility routine returns a rectangle that represents the area within the border, based on the component size
	* and border type. If there are errors, a zero-size rectangle will be returned.
	*/
	public final Rectangle getInnerRectOrEmpty(Component c) {
		Rectangle rt = null;

		try {
			// Get the component's current dimensions
			Dimension s = c.getSize();

			if (this.style == 3) {
				// The per-style geometry matches getInnerRect and fillBackground. The three must
				// change together.
				rt = new Rectangle(offsetX+2, offsetY+2, s.width-4, s.height-4);
			} else if (this.style == 4) { // INSET
				rt = new Rectangle(offsetX+1, offsetY+1, s.width -2 - thickness, s.height -2 - thickness);
			} else if (this.style == 5) { // OUTSET
				rt = new Rectangle(offsetX+1 + (thickness/2), offsetY+1 + (thickness/2), s.width -2 - thickness, s.height -2 - thickness);
			} else if (this.style == 0) { // NONE
				rt = new Rectangle(offsetX, offsetY, s.width, s.height);
			} else {
				rt = new Rectangle(offsetX+1, offsetY+1, s.width-2, s.height-2);
			}

		} catch (Exception e) {
			// The only difference from getInnerRect is this zero-size fallback.
			rt = new Rectangle(0, 0, 0, 0);
		}

		return rt;
	}


	/**
	* This utility routine fills the background area within the border, based on the component size
	* and border type.
	* <br/>Note that the Graphics object passed in is allowed to be null, in which case no paint functions are executed.
	*/
	public final void fillBackground(Component c, Graphics g) {

		// Check for null graphics
		if (g == null) {
			return;
		}

		// Save the current graphics color, and get the background color
		try {
			// The saved color is restored only if nothing throws before the end of the block.
			Color keep = g.getColor();
			g.setColor(c.getBackground());

			// Get the component's current dimensions
			Dimension s = c.getSize();

			// Fills exactly the getInnerRect area, so the border lines themselves are not covered.
			if (this.style == 3) {
				g.fillRect(offsetX+2, offsetY+2, s.width-4, s.height-4);
			} else if (this.style == 4) { // INSET
				g.fillRect(offsetX+1, offsetY+1, s.width -2 - thickness, s.height -2 - thickness);
			} else if (this.style == 5) { // OUTSET
				g.fillRect(offsetX+1 + (thickness/2), offsetY+1 + (thickness/2), s.width -2 - thickness, s.height -2 - thickness);
			} else if (this.style == 0) { // NONE
				g.fillRect(offsetX, offsetY, s.width, s.height);
			} else {
				g.fillRect(offsetX+1, offsetY+1, s.width-2, s.height-2);
			}

			// Return the stored color to the graphics context
			g.setColor(keep);

		} catch (Exception e) {
		}

	}


	/**
	* This utility routine fills the whole component area with the component background color.
	* It should only be called with a legitimate Graphics context (does not check for null Graphics)
	*/
	public final void fillPlainBackground(Component c, Graphics g) {
		// Save the current graphics color, and get the background color
		try {
			// A null g throws here and the exception is caught, so nothing is drawn.
			Color keep = g.getColor();
			g.setColor(c.getBackground());

			// Get the component's current dimensions
			Dimension s = c.getSize();

			// Covers the whole component, border area included, shifted by the offset.
			g.fillRect(offsetX, offsetY, s.width, s.height);

			// Return the stored color to the graphics context
			g.setColor(keep);

		} catch (Exception e) {
		}

	}


	/**
	* Paints the frame area of the border in the component's background color.
	*/
	public final void paintBorder(Component c, Graphics g) {
		try {
			// Get the component's current dimensions
			Dimension s = c.getSize();
			// Painting the frame in the background color erases any border drawn earlier.
			paintFrame(s, c.getBackground(), g);
		} catch (Exception e) { }
	}


	/**
	* Fills the frame area of the border with the given color. Nothing is painted if the graphics object is null.
	*/
	public final void paintFrame(Dimension s, Color color, Graphics g) {
		try {
			// Width and height become last-pixel coordinates (size - 1).
			int width = s.width - 1;
			int height = s.height - 1;
			// Band thickness is 2 except for styles 4 and 5, which use the thickness setting.
			int delta = 2;

			if (this.style == 4 || this.style == 5) { // INSET or OUTSET
				delta = thickness;
			}

			// IF the graphics context is available
			if (g != null) {
				g.setColor(color);

				// The four bands are top, left, right and bottom. Example for 100x50 with delta 2:
				// (0,0,99,2), (0,0,3,49), (97,0,3,50), (0,47,99,3).
				g.fillRect(offsetX, offsetY, width, delta);
				g.fillRect(offsetX, offsetY, delta+1, height);
				g.fillRect(offsetX+width-delta, offsetY,   delta+1, height+1);
				g.fillRect(offsetX, offsetY+height-delta, width, delta+1);
			}
		} catch (Exception e) { }

	}


	/**
	* Query the light color of the border
	*/
	public final Color getLightColor() {
		return lightColor;
	}


	/**
	* Set the light color of a 3D rounded border
	*/
	public final void setLightColor(Color in) {
		lightColor = in;
	}


	/**
	* Query the dark color of the border
	*/
	public final Color getDarkColor() {
		return darkColor;
	}


	/**
	* Set the dark color of a 3D rounded border
	*/
	public final void setDarkColor(Color in) {
		darkColor = in;
	}


	/**
	* This utility routine paints a border line.
	*/
	public final void paint(Component c, Graphics graph) {
		try {
			// The parent id selects which Config settings supply the default colors.
			paintStyled( AppUtil.getParentId(c), c.getSize(), c.getBackground(), graph );

		} catch (Exception e) {
		}
	}


	/**
	* This utility routine paints a border line. It will not throw an exception if there are errors in the graphics context, instead
	* it quietly handles the error.
	*/
	public final void paintStyled(String clsId, Dimension s, Color bgColor, Graphics g) {

		try {

			// Right and bottom lines are drawn at size - 1, the last visible pixel.
			int width = s.width -1;
			int height = s.height -1;

			// If the color of the border is not known, then use the configured colors.
			Color light = lightColor;
			Color top = focusColor;
			Color dark = darkColor;
			Color bottom = null;
			// The bevel fill used by styles 4 and 5 follows the light color. It is the configured
			// bevel when light is unset, otherwise a bevel derived from the custom light.
			if (light == null) {
				light = Config.getSettings( clsId ).getHighlightColor();
				bottom = Config.getSettings( clsId ).getBevelColor();
			} else {
				bottom = Config.getSettings( clsId ).getBevelColorFor(light);
			}

			// Handle the top color
			if (top == null) {
				// The focus styles 6 and 7 fall back to the light color.
				top = light;
			}

			// Handle the dark color
			if (dark == null) {
				dark = Config.getSettings( clsId ).getShadowColor();
			}

			// Switch behavior based on the style
			switch (style) {
			// Style 0 draws no lines. It erases the frame once, on the first paint (lastStyle
			// starts at -1) or after a switch from another style, so an old border disappears
			// without being cleared on every repaint.
			case 0: // Handle default
				if (lastStyle != style) {
					paintFrame(s, bgColor, g);
				}
				break;

			case 1: // HighLight top & left, shadow right & bottom
				g.setColor(light);
				// Top and left lines stop one pixel short so that the right and bottom lines own
				// those corners. Style 2 mirrors this with the colors swapped.
				g.drawLine(offsetX, offsetY, offsetX+width-1, offsetY);
				g.drawLine(offsetX, offsetY, offsetX, offsetY+height-1);
				g.setColor(dark);
				g.drawLine(offsetX + width, offsetY, offsetX + width, offsetY+height);
				g.drawLine(offsetX, offsetY + height, offsetX + width, offsetY + height);
				break;

			case 2: // Shadow top & left, light right & bottom
				g.setColor(dark);
				g.drawLine(offsetX, offsetY, offsetX + width - 1, offsetY);
				g.drawLine(offsetX, offsetY, offsetX, offsetY  + height - 1);
				g.setColor(light);
				g.drawLine(offsetX + width, offsetY, offsetX + width, offsetY + height);
				g.drawLine(offsetX, offsetY + height, offsetX + width, offsetY + height);
				break;

			// Rounded, rounded 3D outset
			case 3:
				// Style 3 draws two-pixel edges. Top and left are outer light and inner dark;
				// right and bottom are inner light and outer dark. This matches insets of 2.
				g.setColor(light);
				g.drawLine(offsetX, offsetY, offsetX + width -1, offsetY);
				g.setColor(dark);
				if (shortLeft) {
					g.drawLine(offsetX-1, offsetY+1, offsetX-1 + width, offsetY+1);
				} else {
					g.drawLine(offsetX, offsetY+1, offsetX + width -1, offsetY+1);
				}
				if (sharpTop) {
					g.drawLine(offsetX + width, offsetY, offsetX + width, offsetY);
				}

				// Top
				if (shortTop) {
					g.setColor(light);
					g.drawLine(offsetX, offsetY, offsetX + width, offsetY);
				}

				// Left
				g.setColor(light);
				if (shortLeft) {
					g.drawLine(offsetX, offsetY + 2, offsetX, offsetY + height -1);
				} else {
					g.drawLine(offsetX, offsetY + 1, offsetX, offsetY + height -1);
				}

				// Inner left line
				g.setColor(dark);
				if (sharpBottom) {
					g.drawLine(offsetX + 1, offsetY + 1, offsetX + 1, offsetY + height);
				}

				if (sharpTop) {
					g.drawLine(offsetX + 1, offsetY, offsetX+1, offsetY + height - 1);
				} else {
					g.drawLine(offsetX + 1, offsetY + 1, offsetX + 1, offsetY + height - 1);
				}

				g.setColor(light);
				if (shortTop) {
					g.drawLine(offsetX + width -1, offsetY + 2, offsetX + width -1, offsetY + height - 1);
				} else {
					g.drawLine(offsetX + width -1, offsetY + 1, offsetX + width -1, offsetY + height - 1);
				}
				g.setColor(dark);
				g.drawLine(offsetX + width, offsetY + 1, offsetX + width, offsetY + height - 1);

				g.setColor(dark);
				if (shortLeft) {
					g.drawLine(offsetX, offsetY + height, offsetX + width, offsetY + height);
				} else {
					g.drawLine(offsetX + 1, offsetY + height, offsetX + width, offsetY + height);
				}

				// Bottom
				if (sharpBottom) {
					g.setColor(light);
					g.drawLine(offsetX + width -1, offsetY + height, offsetX + width -1, offsetY + height);
				}

				g.setColor(light);
				if (shortTop) {
					g.drawLine(offsetX + 1, offsetY + height -1, offsetX + width, offsetY + height-1);
				} else {
					if (sharpBottom) {
						g.drawLine(offsetX + 2, offsetY + height -1, offsetX + width -1, offsetY + height-1);
					} else {
						g.drawLine(offsetX + 1, offsetY + height -1, offsetX + width -1, offsetY + height-1);
					}
				}

				if (sharpBottom) {
					g.drawLine(offsetX, offsetY + height, offsetX, offsetY + height);
				}
				break;

			case 4: // Inset
				g.setColor(light);
				// Example with thickness 3 on 100x50: a light outline (0,0,96,46), a right bevel
				// band (97,3,3,47), and a bottom bevel band (3,47,96,3).
				g.drawRect(offsetX, offsetY, width - thickness, height - thickness);
				g.setColor(bottom);
				g.fillRect(offsetX + width -thickness +1, offsetY + thickness, thickness, height+1-thickness);
				g.fillRect(offsetX + thickness, offsetY + height -thickness +1, width - thickness, thickness);
				break;

			case 5: // Outset
				g.setColor(light);
				// Shifted by thickness/2 using integer division, so thickness 3 shifts by 1.
				g.drawRect(offsetX + (thickness/2), offsetY + (thickness/2), width - thickness, height - thickness);
				g.setColor(bottom);
				g.fillRect(offsetX + width -thickness +1 + (thickness/2), offsetY + thickness, thickness, height+1-(thickness/2));
				g.fillRect(offsetX + thickness, offsetY + height -thickness +1 + (thickness/2), width - thickness, thickness);
				break;

			case 6: // Focus ring
				g.setColor(top);
				// One-pixel ring, matching insets of 1. Style 7 adds a second ring inside,
				// matching insets of 2.
				g.drawRect(offsetX, offsetY, width, height);
				break;

			case 7: // Focus ring, thick
				g.setColor(top);
				g.drawRect(offsetX, offsetY, width, height);
				g.drawRect(offsetX + 1, offsetY + 1, width-2, height-2);
				break;

			default:
				break;

			}

		} catch (Throwable t) {
		}

		// Update the last style
		lastStyle = style;
	}


	/**
	* Set the thickness of the line (for styles 4 and 5)
	*/
	public final void setThickness(int in) {
		// No range check is made. updateInsets then changes the insets only for styles 4 and 5,
		// the styles that depend on thickness.
		thickness = in;

		// Update the insets based on the styles thus chosen
		updateInsets();
	}


	/**
	* Query the thickness of the border line
	*/
	public final int getThickness() {
		return thickness;
	}


	/**
	* Update the insets routine is called every time the style or thickness changes.
	* It computes the proper insets based on the selected border style.
	*/
	private void updateInsets() {
		int t = 0;

		switch (style) {
		case 0: // Default border
			setInsets(0, 0, 0, 0);
			break;

		case 1: // Differently-Shaded Top/Left,
			setInsets(1, 1, 1, 1);
			break;

		case 2: // Differently-Shaded Top/Left,
			setInsets(1, 1, 1, 1);
			break;

		case 3: // Rounded 3D outset aka Raised border
			setInsets(2, 2, 2, 2);
			break;

		case 4: // Fixed thickness beveled 3D line
			t = getThickness();
			// Example with thickness 3: top 1, left 1, bottom 4, right 4.
			setInsets(1, 1, 1+t, 1+t);
			break;

		case 5: // Fixed thickness beveled 3D line
			t = getThickness();
			// Example with thickness 3: top 2, left 2, bottom 3, right 3. With thickness 4: top 3,
			// left 3, bottom 4, right 4.
			setInsets(1 + (t/2), 1 + (t/2), 2 + (t/2), 2 + (t/2));
			break;

		case 6: // Focus border
			setInsets(1, 1, 1, 1);
			break;

		case 7: // Focus border
			setInsets(2, 2, 2, 2);
			break;

		default:
			break;
		}
	}


}
