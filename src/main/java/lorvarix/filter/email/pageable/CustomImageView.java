/*
 * Renders an HTML image view for paged email output and, when the view is not enabled or has a
 * custom decoder, takes over painting, span and size calculation from ImageView. It reaches
 * ImageView's private fields and methods through reflection handles that the static initializer
 * looks up once. The field stateFlags mirrors ImageView's private state bits: it is re-read after
 * each superclass call that can change them and written back with setStateBits after each local
 * edit. Painting and getPreferredSpan first run applyPendingUpdates so that reload requests are
 * handled before sizes are read. A scale factor, which can only shrink, multiplies the drawn and
 * preferred size.
 */
package lorvarix.filter.email.pageable;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.print.PageFormat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.Segment;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.ImageView;
import javax.swing.text.html.InlineView;

import app.document.DocumentFlags;
import app.util.AppUtil;

import valritor.logging.jiLogManager;

/**
 * Implements ScaleListener so that a smaller page scale can shrink the image and force its parent
 * to lay out again.
 */
public class CustomImageView extends ImageView implements ScaleListener {
	private static int instanceCount = 0;
	
	// bits of ImageView's state field and its default size
	private static final int LOADING = 1;
	private static final int WIDTH = 4;
	private static final int HEIGHT = 8;
	private static final int RELOAD_FULL = 0x10;
	private static final int RELOAD = 0x20;
	private static final int ICON_WIDTH = 38;
	private static final int ICON_HEIGHT = 38;
	
	/**
	 * Key for the DocumentFlags option lookups and the AppUtil parent lookup, and the source tag
	 * on every log line.
	 */
	private String src;
	/**
	 * When true and no custom decoder is set, every overridden method defers to ImageView's own
	 * behaviour.
	 */
	private boolean enabled;
	/**
	 * Alternate text view built by updateAltTextView; reads and writes are guarded by
	 * synchronized(this).
	 */
	private javax.swing.text.View altView;
	/**
	 * Non-null only when the custom decoder option is on and a parent object was found; getImage
	 * then returns decodedImage instead of ImageView's image.
	 */
	private app.filter.email.EmbeddedImageLoader customDecoder;
	/**
	 * Reflection handles into ImageView, set accessible in the static initializer; if a lookup
	 * throws, the handles after it stay null.
	 */
	private  static Field imageField;
	private  static Field widthField;
	private  static Field heightField;
	private  static Field boundsField;
	private  static Field leftInsetField;
	private  static Field topInsetField;
	private  static Field rightInsetField;
	private  static Field bottomInsetField;
	private  static Field imageObserverField;
	private  static Method paintBorderMethod;
	private  static Method loadImageMethod;
	private  static Method updateImageSizeMethod;
	private  static Method safePreferenceChangedMethod;
	private  static Method getPreferredSpanFromAltViewMethod;
	private  static Method imageUpdateMethod;
	private  static Method getAltViewMethod;
	private  static Method getIntAttrMethod;
	private  static Method repaintMethod;
	private  static Method isLinkMethod;
	private  static Method hasPixelsMethod;
	
	/**
	 * Stay -1 until resolveSize reads a positive HTML width or height attribute.
	 */
	private int explicitWidth  = -1;
	private int explicitHeight = -1;
	/**
	 * The cache fields are declared further down without an initializer, so they are still null
	 * here; this line loads the class and fills the cache.
	 */
	private static final Class imageViewClass = CustomImageView.imageViewClassCache == null ? (CustomImageView.imageViewClassCache = classForName( "javax.swing.text.html.ImageView" )) : CustomImageView.imageViewClassCache;
	private static final Class imageHandlerClass = CustomImageView.imageHandlerClassCache == null ? (CustomImageView.imageHandlerClassCache = classForName( "lorvarix.filter.email.pageable.CustomImageView$ImageHandler" )) : CustomImageView.imageHandlerClassCache;
	private static Field stateField;
	/**
	 * Local copy of ImageView's state bits, kept in step with readState and setStateBits.
	 */
	private int stateFlags;
	/**
	 * Counts decoder attempts so that loadImage tries the decoder only once per view.
	 */
	private int loadAttempts;
	private Image decodedImage; 
	/**
	 * Starts at 1 and is only ever lowered by scaleChanged.
	 */
	private double scale = 1; 
	
	static Class imageViewClassCache;
	static Class imageHandlerClassCache;
	static Class graphicsClassCache;
	static Class rectangleClassCache;
	static Class imageClassCache;
	static Class htmlAttributeClassCache;
	
	/**
	 * setEnabled runs before readState so that the first state copy is taken after construction; a
	 * non-null parent is cast to DocumentPanel, so a parent of any other type throws
	 * ClassCastException.
	 */
	public CustomImageView(Element elem, String src) {
		super(elem);
		this.src = src;
		this.setEnabled(DocumentFlags.getBoolOptionValue(src, DocumentFlags.USE_DEFAULT_IMAGE_VIEW));
		stateFlags = readState();
		java.lang.Object parent = AppUtil.getParentObject(src);
		if (DocumentFlags.getBoolOptionValue(src, DocumentFlags.USE_CUSTOM_IMAGE_DECODER) && parent != null) {
			customDecoder = new app.filter.email.EmbeddedImageLoader(src, (app.document.DocumentPanel) parent);
		}
	}
	
	public double getScale() {
		return scale;
	}
	
	/**
	 * Accepts only smaller values: with scale 1, a call with 0.8 stores 0.8 and asks the parent
	 * for layout, and a later 0.9 is ignored; getParent must be non-null when a smaller scale
	 * arrives.
	 */
	public void scaleChanged(double newScale) {
		if (newScale < scale) {
			scale = newScale;
			getParent().preferenceChanged(this, true, true);
		}
	}
	
	public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		// The superclass may reset state bits while handling the change, so the local copy is read
		// again afterwards.
		super.changedUpdate(e, a, f);
		stateFlags = readState(); // allinea variabile locale
	}
	
	/**
	 * When not enabled the view may shrink to nothing on both axes.
	 */
	public float getMinimumSpan(int axis) {
		if (this.isEnabled()) {
			return super.getMinimumSpan(axis);
		}			
		switch(axis) {
			case View.X_AXIS:// width
				return 0;
			default:// height
				return 0;
		}
	}
	
	/**
	 * When not enabled the maximum is the stored width or height, without insets or scale.
	 */
	public float getMaximumSpan(int axis) {
		if (this.isEnabled()) {
			return super.getMaximumSpan(axis);
		}		
		switch(axis) {
			case View.X_AXIS:// width
				return getIntField(widthField);
			case View.Y_AXIS:// height
				return getIntField(heightField);
			default:
				return 0;
		}
	}
	
	/**
	 * When not enabled the view stretches with weight 1 on every axis.
	 */
	public int getResizeWeight(int axis) {
		if (this.isEnabled()) {
			return super.getResizeWeight(axis);
		}
		switch(axis) {
			default:
				return 1;
		}
	}
	
	public void paint(Graphics g, Shape a) {
		// The custom path runs whenever the view is not enabled or decodes its own images;
		// otherwise ImageView paints.
		if (!this.isEnabled() || customDecoder != null) {
			applyPendingUpdates(); 
			Object alloc = a;
			Rectangle inside = null;
			if (alloc instanceof Rectangle) {
				inside = (Rectangle) alloc;
			} else {
				inside = a.getBounds();
			}
			// With a custom decoder this call may trigger the single decode attempt.
			Image img = getImage();
			Rectangle clip = g.getClipBounds();
			if (img == null) {
				javax.swing.Icon icon = getNoImageIcon();
				Dimension d = new Dimension( icon.getIconWidth(), icon.getIconHeight() );
				if (d != null && getAltView() != null) {
					// With no image, the allocation grows by the icon size so that icon and alt
					// text both fit: for an icon 20 wide, an alt view 50 wide and an allocation 30
					// wide, 30 < 70, so the width becomes 50.
					if (inside.width < getAltView().getMaximumSpan(View.X_AXIS) + d.width ) {
						inside.width +=  d.width;
					}
					// Height grows only when the icon is not taller than the alt view itself.
					if ((inside.height < getAltView().getMaximumSpan(View.Y_AXIS) + d.height) &&
							!(d.height > getAltView().getMaximumSpan(View.Y_AXIS)) ) {	
						inside.height +=  d.height;
					}
				}
			}
			
			// Writes ImageView's bounds field so that its own reflective helpers see the current
			// allocation.
			setRectangleField(boundsField, inside);
			// Paint a border around the image if specified
			paintBorder(g, inside);
			// Narrows the clip to the allocation minus the four insets; the original clip is
			// restored after drawing.
			if (clip != null) {
				Rectangle clipRect = inside;
				clipRect = new Rectangle(clipRect.x + getShortField(leftInsetField),
										 clipRect.y + getShortField(topInsetField),
										 clipRect.width - getShortField(leftInsetField) - getShortField(rightInsetField),
										 clipRect.height - getShortField(topInsetField) - getShortField(bottomInsetField));				
				final Rectangle clipBounds = g.getClipBounds();
				int offSetFromRight;
				if (getPageFormat() != null) {
				    offSetFromRight = (int) ((getPageFormat().getWidth() - getPageFormat().getImageableWidth()) / 2);
					clipBounds.width -= offSetFromRight;
				}
				// Replace the superclass clip with intersection of containing view
				// and image content area.
				g.clipRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
			}
			
			if (img != null) {
				// Drawn at the inset origin using the stored size times the scale: a stored width
				// of 200 at scale 0.5 is drawn 100 pixels wide.
				if (hasPixels(img)) {
					g.drawImage(img, inside.x + getShortField(leftInsetField), inside.y + getShortField(topInsetField), 
							(int) (getIntField(widthField) * getScale()), (int) (getIntField(heightField) * getScale()),
							getImageObserverField(imageObserverField));
				}
			} else {
				javax.swing.Icon icon = getNoImageIcon();
				if (icon != null) {
					icon.paintIcon( getContainer(), g, inside.x + getShortField(leftInsetField), inside.y + getShortField(topInsetField) );
				}
				// Paint the alternate representation
				javax.swing.text.View view = getAltView();
				// The alt view sits ICON_WIDTH to the right of the icon and is painted only when
				// no fixed width is set or the fixed width exceeds ICON_WIDTH.
				if (view != null && ((stateFlags & WIDTH) == 0 || getIntField(widthField) > ICON_WIDTH)) {
					view.paint(g, new Rectangle(inside.x + getShortField(leftInsetField) + ICON_WIDTH,
											    inside.y + getShortField(topInsetField),
											    inside.width - getShortField(leftInsetField) - getShortField(rightInsetField) - ICON_WIDTH,
											    inside.height - getShortField(topInsetField) - getShortField(bottomInsetField)));
				}
			}
			
			if (clip != null) {
				// restore the original clip
				g.setClip(clip.x, clip.y, clip.width, clip.height);						
			}
		} else {
			super.paint(g, a);
		}
	}
	
	private void paintBorder(final Graphics g, final Rectangle inside) {
		// The reflective border painter runs only on the default loading path; decoded images get
		// no border.
		if (customDecoder == null) {		
			final Object[] args = { g, inside };
			ReflectionUtil.invokeMethod(this, paintBorderMethod, args);
		}
	}
	
	public float getPreferredSpan(int axis) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) jiLogManager.logText(src, "CustomImageView.getPreferredSpan");
		Image img = null;
		int result = 10;
		float param = (float) result;
		// Enabled views without a decoder use ImageView's span, and any exception from it gives a
		// span of 10.
		if (this.isEnabled() && customDecoder == null) {
			try {		
				return super.getPreferredSpan(axis);
			} catch (Exception e) {
				if (jiLogManager.isTraceException()) {
					jiLogManager.logText(src, e.getMessage());
				}
				return param;
			}
		}
		// Pending reload bits must be handled first, or the stored size read below may be stale.
		applyPendingUpdates();
		switch (axis) {
			case View.X_AXIS:
				if (explicitWidth > 0) {// explicit
					result = explicitWidth + getShortField(leftInsetField) + getShortField(rightInsetField);
				}
				break;
			case View.Y_AXIS:
				if (explicitHeight > 0) {// explicit
					result = explicitHeight + getShortField(topInsetField) + getShortField(bottomInsetField);
				}
				break;
			default:
				;// nop
		}
		// A width fixed by markup returns the stored width plus left and right insets, without
		// applying the scale.
		if ((axis == View.X_AXIS) && ((stateFlags & WIDTH) == WIDTH)) {
			// Width was specified as an absolute value
			float wx = getAltPreferredSpan(axis);
			return getIntField(widthField) + getShortField(leftInsetField) + getShortField(rightInsetField);
		}
		if ((axis == View.Y_AXIS) && ((stateFlags & HEIGHT) == HEIGHT)) {
			// Height was specified as an absolute value
			float hx = getAltPreferredSpan(axis);
			return getIntField(heightField) + getShortField(topInsetField) + getShortField(bottomInsetField);
		}
		
		int rec = 0;
		// With an image, the span is the stored size plus insets; without one, the alt view's span
		// is added as well; both results are scaled at the end.
		if ((img = getImage()) != null) {
			// Image was found
			switch (axis) {
				case View.X_AXIS:
					rec = getIntField(widthField) + getShortField(leftInsetField) +
							  getShortField(rightInsetField);
					break;
				case View.Y_AXIS:
					rec =  getIntField(heightField) + getShortField(topInsetField) +
							   getShortField(bottomInsetField);
					break;
				default:
					throw new IllegalArgumentException("Invalid axis: " + axis);
			}
		} else {
			// image not found - image could not be loaded within a CustomImageView
			float altSpan = 0;
			View altView = getAltView();
			if (altView != null) {
				altSpan = altView.getPreferredSpan(axis);
			}
			switch (axis) {
			case View.X_AXIS:
				rec = (int) (altSpan + (getIntField(widthField) + getShortField(leftInsetField) +
						  getShortField(rightInsetField)));
				break;
			case View.Y_AXIS:
				rec = (int) (altSpan + (getIntField(heightField) + getShortField(topInsetField) +
						   getShortField(bottomInsetField)));
				break;
			default:
				throw new IllegalArgumentException("Invalid axis: " + axis);
			}
		}
		// For example, a stored width of 100 with insets of 2 and 2 at scale 0.5 gives 52.
		return (float) (rec * getScale());
	}
	
	/**
	 * RELOAD reloads the image and size; RELOAD_FULL also re-parses the element's attributes after
	 * clearing the bit.
	 */
	private void applyPendingUpdates() {
		if ((stateFlags & RELOAD) != 0) {
			 // Need to reload the image.
			refreshImage();
		} 
		if ((stateFlags & RELOAD_FULL) != 0) {
			 // Need to reload the image and the size of the image
			synchronized (this) {
				// OR followed by XOR clears the bit whatever its previous value, e.g. 0x30 becomes
				// 0x20; it is written back before setPropertiesFromAttributes re-reads the state.
				stateFlags |= RELOAD_FULL;
				stateFlags ^= RELOAD_FULL;
				setStateBits(stateFlags);
			}
			setPropertiesFromAttributes();
		}			
	}
	
	/**
	 * Resets the image and size under the lock, loads and sizes the image outside it, and clears
	 * LOADING in the finally block even when loading throws.
	 */
	private void refreshImage() {
		synchronized (this) {
			// Sets LOADING and clears RELOAD, WIDTH and HEIGHT: 0x2C becomes 0x2D after the OR and
			// 0x01 after the XOR.
			stateFlags |= LOADING | RELOAD | WIDTH | HEIGHT;
			stateFlags ^= RELOAD | WIDTH | HEIGHT;
			setStateBits(stateFlags);
			setImage(null);
			setHeight(0);
			setWidth(0);					
		}
		// Will reset the image
		try {
			loadImage();
			resolveSize();
		} finally {
			synchronized (this) {
				stateFlags |= LOADING;
				stateFlags ^= LOADING;
				setStateBits(stateFlags);
			}
		}
	}
	
    public void setLoadsSynchronously(boolean newValue) {
    	// The superclass may change the state bits, so the local copy is refreshed.
    	super.setLoadsSynchronously(newValue);
    	stateFlags = readState();
    }

	public void setParent(View parent) {
		// Setting the parent can change the state in the superclass, so the copy is read again.
		super.setParent(parent);
		stateFlags = readState();
	}	    
    
    protected PageFormat getPageFormat() {
    	// Gives a page format only when the view factory provides one; otherwise null.
    	if (getViewFactory() instanceof PageFormatProvider) {
    		return ((PageFormatProvider) getViewFactory()).getPageFormat();
    	}
    	return null;
    }
    public ViewFactory getViewFactory() {
    	return PageBreakUtil.getViewFactoryOf(this);
    }
    /**
     * Re-parsing attributes rewrites ImageView's state, so the local copy is refreshed.
     */
    protected void setPropertiesFromAttributes() {
    	super.setPropertiesFromAttributes();
    	stateFlags = readState();
    }

    /**
     * Does not call the superclass; it only sizes the alt view when there is no image, leaving
     * room for the icon and horizontal insets: a width of 100 with insets 2 and 2 gives the alt
     * view 58, clamped at 0.
     */
    public void setSize(float width, float height) {
		applyPendingUpdates();
		javax.swing.text.View view = null;
		if (getImage() == null) {
			// Determine the size of the alternate representation
			// and reflect that to the layout.
			if ((view = getAltView()) != null) {
				view.setSize(Math.max(0, width - (ICON_WIDTH + getShortField(leftInsetField) + getShortField(rightInsetField))),
						     Math.max(0, height - (getShortField(topInsetField) + getShortField(bottomInsetField))));
			}
		}
    }

	/**
	 * Returns the alt view's span only when no image is loaded, else 0.
	 */
	private float getAltPreferredSpan(int axis) {
		if (getImage() == null) {
			javax.swing.text.View view = getAltView();
			if (view != null) {
				return view.getPreferredSpan(axis);
			}
		}
		return 0;
	}
	
	/**
	 * Calls ImageView's private pixel check; the boxed result is unboxed.
	 */
	private boolean hasPixels(final Image image) {
		final Object[] args = { image };
		return ((Boolean) ReflectionUtil.invokeMethodForResult(this, hasPixelsMethod, args)).booleanValue();
	}
	
	/**
	 * Calls ImageView's private attribute reader, which falls back to the given default when the
	 * attribute is absent.
	 */
	private int getIntAttr(final HTML.Attribute name, final int defaultValue) {
		final Object[] args = { name, new Integer(defaultValue) };
		return ((Integer) ReflectionUtil.invokeMethodForResult(this, getIntAttrMethod, args)).intValue();
	}

	/**
	 * The default path calls ImageView's loader; the decoder path tries at most once, so a failed
	 * decode is logged once and never retried, and a success is kept in decodedImage.
	 */
	private void loadImage() {
        if (customDecoder == null) {
        	ReflectionUtil.invokeMethod(this, loadImageMethod, null);
        } else {
			if (decodedImage == null && loadAttempts < 1) {
				decodedImage = customDecoder.loadImage(this.getImageURL());
				loadAttempts++;
				if (decodedImage == null) {
					jiLogManager.logText(src, "" + loadAttempts + " attempts to load image failed: " + " " + getImageURL());
				}
			}
        }	
    }
    
    /**
     * With a decoder, each call goes through loadImage, which does nothing after the first
     * attempt.
     */
    public Image getImage() {
    	if (customDecoder == null) {
        	return super.getImage();
    	}
    	if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) jiLogManager.logText(src, "Get image using custom image decoder");
       	loadImage();
       	return decodedImage;
    }

	/**
	 * The default path calls ImageView's own size update; otherwise sizes come from HTML
	 * attributes, then the image's own size, then ICON_WIDTH and ICON_HEIGHT.
	 */
	private void resolveSize() {
		if (this.isEnabled() && customDecoder == null) {
			ReflectionUtil.invokeMethod(this, updateImageSizeMethod, null);
		} else {
			int newWidth = 0;
			int newHeight = 0;
			int newState = 0;				
			Image customImage = getImage();
			javax.swing.text.AttributeSet attr = getElement().getAttributes();
			// Get the width/height as specified in the HTML.
			int newWidthValue = getIntAttr(HTML.Attribute.WIDTH, -1);
			if (newWidthValue > 0) {
				explicitWidth = newWidthValue;
				// Width was specifed, don't dynamically resolve it.
				newState |= WIDTH;
			}
			int newHeightValue = getIntAttr(HTML.Attribute.HEIGHT, -1);
			if (newHeightValue > 0) {
				explicitHeight = newHeightValue;
				// Height was specifed, don't dynamically resolve it.
				newState |= HEIGHT;
			}
			// An explicit value, or a stored size of 0, is written at once, so an absent attribute
			// can store -1 until the image branch below replaces it.
			if ((WIDTH & newState) == WIDTH ||
	                                      getIntField(widthField) == 0) {
				setWidth(newWidthValue);
			}
			if ((HEIGHT & newState) == HEIGHT ||
	                                      getIntField(heightField) == 0) {
				setHeight(newHeightValue);
			}
			// Example: width 120 in the markup, no height, image 300 by 200; the width stays 120,
			// the stored height of -1 is replaced by 200, and the image is prepared at 120 by 200.
			if (customImage != null) {
				if (newWidthValue <= 0) {
					newWidthValue = customImage.getWidth(getImageObserverField(imageObserverField));
					if (newWidthValue <= 0) {
						newWidthValue = ICON_WIDTH;
					}
				}
				if (newHeightValue <= 0) {
					newHeightValue = customImage.getHeight(getImageObserverField(imageObserverField));
					if (newHeightValue <= 0) {
						newHeightValue = ICON_HEIGHT;
					}
				}
				// Prepares the image at the resolved size when either dimension is explicit, else
				// at its natural size.
				if ((WIDTH & newState) != 0 ||
						(HEIGHT & newState) != 0) {
					Toolkit.getDefaultToolkit().prepareImage(
							customImage, newWidthValue, newHeightValue,
							getImageObserverField(imageObserverField));
				} else {
					Toolkit.getDefaultToolkit().prepareImage(
							customImage, -1, -1, getImageObserverField(imageObserverField));
				}
				boolean fireChanged = false;
				synchronized (this) {
					// The image is checked again under the lock before the sizes are stored.
					if (getImage() != null) {
						// Set the width/height.
						if ((WIDTH & newState) == WIDTH ||
								getIntField(widthField) <= 0 ) {
							setWidth(newWidthValue);
						}
						if ((HEIGHT & newState) == HEIGHT ||
								getIntField(heightField) <= 0 ) {
							setHeight(newHeightValue);
						}
					} else {
						// No image, use the width/height.
						fireChanged = true;
						if ((WIDTH & newState) == WIDTH) {
							// Resolved from markup, reset size.
							setWidth(newWidthValue);
						}
						if ((HEIGHT & newState) == HEIGHT) {
							setHeight(newHeightValue);
						}
					}
					// Set the state.
					stateFlags |= newState;
					stateFlags |= LOADING;
					stateFlags ^= LOADING;
					setStateBits(stateFlags);
				}
				if (fireChanged) {
					updateAltTextView();
				}
				// The stored size stays unscaled; paint and getPreferredSpan apply the scale.
			} else {
				// Without an image and with neither dimension explicit, the stored size is
				// multiplied by the scale, then raised to the icon size if it is 0 or less.
				if (this.explicitWidth <= 0 && this.explicitHeight <= 0) {
					setWidth( (int) (getIntField(widthField) * getScale()));				
					setHeight( (int) (getIntField(heightField) * getScale()));
				}
				if (getIntField(widthField) <= 0) {
					setWidth(ICON_WIDTH);
				}
				if (getIntField(heightField) <= 0) {
					setHeight(ICON_HEIGHT);
				}
				updateAltTextView();
			}
		}
	}
	/**
	 * getAltText gets the 'alt' attribute as text from the element
	 * associated with the view and if it's found will be used in
	 * the absence of any image. An AltTextView is created 
	 * for display of the Alt text in this case.
	 */
	private void updateAltTextView() {
		// Replaces the alt view only when alt text exists; the new view has no parent until
		// getAltView attaches one.
		String text = getAltText();
		if(text != null) {
			AltTextView v = new AltTextView(getElement(), text);
			synchronized(this) {
				altView = v;
			}
		}      
	}
	
	/**
	 * Inline view over its own copy of the alt text instead of document text, with offsets running
	 * from 0 to the text length.
	 */
	private class AltTextView extends InlineView {
		private Segment s;
		
		AltTextView(Element e, String text) { 
			super(e); 
			setText(text);
		} 
		public void setText(String text) {
			 char chars[] = text.toCharArray();
		 	 s = new Segment(chars, 0, chars.length); 
		}  
		public void paint(Graphics g, Shape a) {
			GlyphView.GlyphPainter painter = getGlyphPainter();
			if (painter != null) { 
			   g.setColor(getForeground()); 
			   painter.paint(this, g, a, getStartOffset(), getEndOffset());
			}
		}   
		/**
		 * Reuses one Segment for every call, so a caller must finish with it before the next call.
		 */
		public Segment getText(int p0, int p1) { 
			if (p0 < 0 || p1 > s.array.length) {
				throw new RuntimeException("ImageLabelView: Stale view");
			}
			s.offset = p0; 
			s.count = p1 - p0; 
			return s; 
		}  
		public int getStartOffset() { 
			return 0; 
		}
		public int getEndOffset() { 
			return s.array.length; 
		}
		/**
		 * Always returns itself, so alt text is never split across lines.
		 */
		public View breakView(int a, int b, float width, float height) { 
			return this; 
		} 
	} // end of class AltTextView definition
	
	/**
	 * Reads the field under the lock, then attaches the parent on first use so that the view can
	 * reach fonts and its container.
	 */
	private View getAltView() {
		View view;
		synchronized(this) {
			view = altView;
		}
		// reflect parent.
		if (view != null && view.getParent() == null) {
			view.setParent(getParent());
		}
		return view;
	}

	/**
	 * Writes the bits straight into ImageView's private state field.
	 */
	private void setStateBits(int newState) {
		setIntField(stateField, newState);
	}
	
	private int readState() {
		return getIntField(stateField);
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Writes ImageView's private image field directly, without any of the superclass's reload
	 * handling.
	 */
	public void setImage(Image imga) {
		ReflectionUtil.setFieldValue(this, imageField, imga);
	}

	/**
	 * The field must hold an int; its boxed value is unboxed here.
	 */
	public int getIntField(Field field) {
		return ((Integer) ReflectionUtil.getFieldValue(this, field)).intValue();
	}

	public void setIntField(Field field, int value) {
		ReflectionUtil.setFieldValue(this, field, new Integer(value));
	}

	private void setWidth(int width) {
		setIntField(widthField, width);
	}

	private void setHeight(int height) {
		setIntField(heightField, height);
	}

	public void setRectangleField(Field field, Rectangle value) {
		ReflectionUtil.setFieldValue(this, field, value);
	}
	/**
	 * ImageView stores insets as shorts, hence the Short cast.
	 */
	public short getShortField(Field field) {
		return ((Short) ReflectionUtil.getFieldValue(this, field)).shortValue();
	}
	
	public ImageObserver getImageObserverField(Field field) {
		return ((ImageObserver) ReflectionUtil.getFieldValue(this, field));
	}
	
    private class ImageHandler implements ImageObserver {
        // delegates to the reflectively looked-up imageUpdate method
        public boolean imageUpdate(Image img, int flags, int x, int y, int width, int height) {
           final Object[] args = { img, new Integer(flags), new Integer(x), new Integer(y), new Integer(width), new Integer(height) };
           return ((Boolean) ReflectionUtil.invokeMethodForResult(this, CustomImageView.getImageUpdateMethod(), args)).booleanValue();
        }
    }
	
	static {
		// Looks up ImageView's private members by name; if any lookup throws, the Throwable is
		// logged and every handle after it stays null.
		try {
			stateField = imageViewClass.getDeclaredField( "state" );
			stateField.setAccessible( true );
			imageField = imageViewClass.getDeclaredField( "image" );
			imageField.setAccessible( true );
			widthField = imageViewClass.getDeclaredField( "width" );
			widthField.setAccessible( true );
			heightField = imageViewClass.getDeclaredField( "height" );
			heightField.setAccessible( true );
			boundsField = imageViewClass.getDeclaredField( "fBounds" );
			boundsField.setAccessible( true );
			leftInsetField = imageViewClass.getDeclaredField( "leftInset" );
			leftInsetField.setAccessible( true );
			topInsetField = imageViewClass.getDeclaredField( "topInset" );
			topInsetField.setAccessible( true );
			rightInsetField = imageViewClass.getDeclaredField( "rightInset" );
			rightInsetField.setAccessible( true );
			bottomInsetField = imageViewClass.getDeclaredField( "bottomInset" );
			bottomInsetField.setAccessible( true );
			imageObserverField = imageViewClass.getDeclaredField( "imageObserver" );
			imageObserverField.setAccessible( true );
			paintBorderMethod = imageViewClass.getDeclaredMethod( "paintBorder", (graphicsClassCache == null ? (graphicsClassCache = classForName( "java.awt.Graphics" )) : graphicsClassCache), (rectangleClassCache == null ? (rectangleClassCache = classForName( "java.awt.Rectangle" )) : rectangleClassCache) );
			paintBorderMethod.setAccessible( true );
			loadImageMethod = imageViewClass.getDeclaredMethod( "loadImage", new Class[] {} );
			loadImageMethod.setAccessible( true );
			updateImageSizeMethod = imageViewClass.getDeclaredMethod( "updateImageSize", new Class[] {} );
			updateImageSizeMethod.setAccessible( true );
			safePreferenceChangedMethod = imageViewClass.getDeclaredMethod( "safePreferenceChanged", new Class[] {} );
			safePreferenceChangedMethod.setAccessible( true );
			isLinkMethod = imageViewClass.getDeclaredMethod("isLink", new Class[] {} );
			isLinkMethod.setAccessible( true );
			getPreferredSpanFromAltViewMethod = imageViewClass.getDeclaredMethod( "getPreferredSpanFromAltView", new Class[] { Integer.TYPE } );
			getPreferredSpanFromAltViewMethod.setAccessible( true );
			hasPixelsMethod = imageViewClass.getDeclaredMethod( "hasPixels", new Class[] { (imageClassCache == null ? (imageClassCache = classForName( "java.awt.Image" )) : imageClassCache) } );
			hasPixelsMethod.setAccessible( true );
			repaintMethod = imageViewClass.getDeclaredMethod( "repaint", new Class[] { Long.TYPE } );
			repaintMethod.setAccessible( true );
			getIntAttrMethod = imageViewClass.getDeclaredMethod( "getIntAttr", new Class[] { (htmlAttributeClassCache == null ? (htmlAttributeClassCache = classForName( "javax.swing.text.html.HTML$Attribute" )) : htmlAttributeClassCache), Integer.TYPE }  );
			getIntAttrMethod.setAccessible( true );
			// This handle is looked up on ImageHandler, not on ImageView.
			imageUpdateMethod = imageHandlerClass.getDeclaredMethod( "imageUpdate", new Class[] { (imageClassCache == null ? (imageClassCache = classForName( "java.awt.Image" )) : imageClassCache), Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE } );
			imageUpdateMethod.setAccessible( true );
			getAltViewMethod = imageViewClass.getDeclaredMethod( "getAltView", new Class[] {} );
			getAltViewMethod.setAccessible( true );
		} catch( Throwable e ) {
			jiLogManager.handleException( "", e );
		}
	}
	
	/**
	 * A ClassNotFoundException is wrapped in NoClassDefFoundError and rethrown unchecked, so
	 * static initialisation fails instead of returning null.
	 */
	static Class classForName(final String name) {
		try {
			try {
				return Class.forName(name);
			} catch( ClassNotFoundException e ) {
				throw new NoClassDefFoundError().initCause( e );
			}
		} catch( Throwable e ) {
			throw rethrowUnchecked( e );
		}
	}
	
	static Method getImageUpdateMethod() {
		return imageUpdateMethod;
	}

	/**
	 * The cast to T is erased, so the original throwable is rethrown without being declared; the
	 * return type lets callers write throw in front of the call.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends java.lang.Throwable> RuntimeException rethrowUnchecked(final java.lang.Throwable ex ) throws T {
		throw (T) ex;
	}
	 
}
