/*
 * Paints the inside of a shape outline on a Graphics2D from a ShapeFill's settings, which are
 * copied into fields once when the painter is built. fill reads the outline's bounds into shapeX,
 * shapeY, shapeWidth and shapeHeight, then the numeric fillType picks the paint: a solid colour, a
 * pattern or tiled texture, an image clipped to the outline, a two-colour linear gradient, or
 * triangle gradients drawn directly. Those bounds fields are shared state, so the gradient,
 * triangle and image helpers only see correct values when reached through fill. loadImage turns
 * the image source into a BufferedImage for the texture and clipped-image paths.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.ImageSource;
import com.renririx.ooxml.dmlrenderer.EmfImageRenderer;
import com.renririx.ooxml.vml.ShapeFill;
import com.renririx.util.api.MultiFormatImageDecoderFailedException;
import com.renririx.wmf.WmfImage;
import com.renririx.wmf.WmfReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShapeFillPainter {

	/**
	 * Image opacity as a percentage, taken from the image's source index; -1 means the image is
	 * drawn without changing the composite.
	 */
	private int opacity = -1;
	private boolean visible = true;
	/**
	 * Read by fill to choose the paint; setImageSource can switch it to 3.
	 */
	private int fillType = 0;
	private Color fillColor = Color.WHITE;
	/**
	 * Gradient focus; setGradientPaint acts only on 1, 0, -0.5 and 0.5, the triangle fills only on
	 * 0 and 1.
	 */
	private float gradientType = 0f;
	private double originX = 0;
	private double originY = 0;
	private double extentX = 0;
	private double extentY = 0;
	/**
	 * Reported by isImageReady; set by setImageSource and cleared after the triangle fills draw.
	 */
	private boolean imageReady;
	private String fillMode = "sigma";
	/**
	 * Gradient angle in degrees; setGradientPaint acts only on 0, -90, -135 and -45.
	 */
	private float gradientAngle = 0f;
	private String imageId = null;
	private double marginLeft = 1;
	private double marginTop = 1;
	private double marginRight = 1;
	private double marginBottom = 1;
	private float insetX = 0f;
	private float insetY = 0f;
	private String imageName = null;
	private int sizeMode = 0;
	private ImageSource imageSource = null;
	private String label = null;
	private ArrayList items = null;

	private float fillOpacity = 1.0f;
	private Paint cachedPaint = null;

	private boolean preserveAspect = false;
	private boolean transparentBackground = false;

	private float strokeOpacity = 1.0f;
	private Color strokeColor = null;

	/**
	 * Bounds of the outline being filled, refreshed at the start of every fill call.
	 */
	private float shapeX = 0;
	private float shapeY = 0;
	private float shapeWidth = 0;
	private float shapeHeight = 0;

	private ConversionContext renderOptions = null;
	private Rectangle2D.Float imageBounds  = null;


	public ShapeFillPainter(ShapeFill fill) {
		applyShape(fill);
	}

	/**
	 * Copies the ShapeFill's settings; the fill and second colours take their opacities cast to
	 * int as alpha, which Color requires to lie from 0 to 255 or it throws
	 * IllegalArgumentException.
	 */
	private void applyShape(ShapeFill fill) {
		this.fillOpacity = fill.getOpacity();
		Color c = fill.getColor();
		this.fillColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) this.fillOpacity);
		this.strokeOpacity = fill.getOpacity2();
		// a fill without a second colour uses its own colour there
		Color c2 = fill.getColor2() != null ? fill.getColor2() : c;
		this.strokeColor = new Color(c2.getRed(), c2.getGreen(), c2.getBlue(), (int) this.strokeOpacity);
		this.fillMode = fill.getMethod();
		this.fillType = fill.getType();
		this.gradientType = fill.getFocus();
		this.originY = fill.getFocusPositionX();
		this.originX = fill.getFocusPositionY();
		this.extentY = fill.getFocusSizeX();
		this.extentX = fill.getFocusSizeY();
		this.imageReady = fill.isOn();
		this.gradientAngle = fill.getAngle();
		this.imageSource = fill.getImage();
		this.imageId = fill.getAltRef();
		this.sizeMode = parseWrapMode(fill.getAspect());
		this.marginLeft = fill.getOriginY();
		this.marginTop = fill.getOriginX();
		this.marginRight = fill.getPositionY();
		this.marginBottom = fill.getPositionX();
		this.insetX = fill.getSizeWidth();
		this.insetY = fill.getSizeHeight();
		this.imageName = fill.getSrc();
		this.items = fill.getColors();
		this.transparentBackground = fill.isRotate();
		this.visible = fill.isAlignShape();
		this.preserveAspect = fill.isRecolor();
		this.renderOptions = fill.getLayout();
		this.imageBounds = fill.getBounds();
		// opacity stays -1 when the fill has no image.
		if(fill.getImage() != null) {
			this.opacity = fill.getImage().getSourceIndex() ;
		}
	}

	// maps the aspect attribute to its numeric mode, -1 when unknown
	private int parseWrapMode(String mode) {

        // mode must not be null, since equals is called on it; the match is case-sensitive, so
        // "AtLeast" gives -1.
        if (mode.equals("atleast")) {
            return 1;
        } else if (mode.equals("atmost")) {
            return 2;
        } else if (mode.equals("ignore")) {
            return 0;
        }
        return -1;
    }

	public void fill(Graphics2D g, GeneralPath shape) {

		// getBounds returns whole-number bounds enclosing the outline, e.g. a path from x 0.5 to
		// 10.2 gives shapeX 0 and shapeWidth 11.
		Rectangle2D bounds = shape.getBounds();
	    shapeHeight = (float) bounds.getHeight();
	    shapeWidth  = (float) bounds.getWidth();
	    shapeX = (float) bounds.getMinX();
	    shapeY = (float) bounds.getMinY();

		// 0 solid color, 1/2 texture, 3 clipped image, 4 gradient, 5/6 triangle gradients
		if(fillType == 0) {
			g.setColor(fillColor);
		}else if(fillType == 1 || fillType == 2) {
			// If no image loads, setTexturePaint leaves the paint unchanged and the outline below
			// is filled with whatever paint was already set.
			setTexturePaint(g);
		} else if(fillType == 3 ){
			// The image is drawn inside the outline instead of filling it, so nothing at all is
			// painted when no image loads.
			drawImageClipped(g, shape);
		}else if(fillType == 4) {
			setGradientPaint(g);
		}else if(fillType == 5) {
			// Triangle fills draw their own polygons, so returning here skips the outline fill; a
			// focus they don't handle draws nothing at all.
			fillTriangles(g);
			return;
		}else if(fillType == 6) {
			fillHalfTriangles(g);
			return;
		}
		// Type 7 paints nothing, and any code not listed above fills the outline with the current
		// paint unchanged.
		if(fillType != 7 && fillType != 3) {
			g.fill(shape);
		}
		return;
	}

	/**
	 * Matches exact focus and angle pairs: angle 0 sweeps top to bottom, -90 left to right, -135
	 * and -45 corner to corner; focus 1 and 0 are one sweep with opposite colour order, while -0.5
	 * and 0.5 build a cyclic paint over half the span, so the colours mirror around the middle,
	 * e.g. focus -0.5 at angle 0 on a 50-high shape goes from the second colour at the top to the
	 * fill colour 25 down and back at the bottom. Any other pair leaves the paint untouched.
	 */
	private void setGradientPaint(Graphics2D g) {

	    // For bounds at 10,20 sized 100 by 50 this runs from (60,20) in the fill colour to (60,70)
	    // in the second colour.
	    if (gradientType == 1.0f && gradientAngle == 0.0f ) {

	       /* default gradient with gradientType = 1 and gradientAngle = 0 */

		    g.setPaint(new GradientPaint(shapeX+(shapeWidth/2), shapeY, fillColor,
		        		 shapeX+(shapeWidth/2), shapeY+shapeHeight, strokeColor, false));



	    }else if (gradientType == 0.0f && gradientAngle == 0.0f ) {

	        /* the default gradient with the color positions reversed */

	    	g.setPaint(new GradientPaint(shapeX+(shapeWidth/2), shapeY+shapeHeight, fillColor,
	        		 shapeX+(shapeWidth/2), shapeY, strokeColor, false));



	    } else if (gradientType == -0.5 && gradientAngle == 0.0f ) {

	        /* GradientPaint is used to repeat the gradient along the axis */

	    	g.setPaint(new GradientPaint(shapeX+(shapeWidth/2), shapeY, strokeColor,
	        		 shapeX+(shapeWidth/2), shapeY+(shapeHeight/2), fillColor, true));

	    } else if (gradientType == 0.5 && gradientAngle == 0.0f ) {

	        /* GradientPaint is used to repeat the reversed gradient along the axis */

	    	g.setPaint(new GradientPaint(shapeX+(shapeWidth), shapeY, fillColor,
	        		 shapeX+(shapeWidth), shapeY+(shapeHeight/2), strokeColor, true));


	    } else if (gradientType == 1.0f && gradientAngle == -90.0f ) {

	        /* horizontal gradient for gradientAngle = -90 */

	    	g.setPaint(new GradientPaint(shapeX, shapeY+(shapeHeight/2), fillColor,
	        		 shapeX+shapeWidth, shapeY+(shapeHeight/2), strokeColor, false));



	    } else if (gradientType == 0.0f && gradientAngle == -90.0f ) {

	        /* the horizontal gradient with the color positions reversed */

	    	g.setPaint(new GradientPaint(shapeX+shapeWidth, shapeY+(shapeHeight/2), fillColor,
	        		 shapeX, shapeY+(shapeHeight/2), strokeColor, false));

	    } else if (gradientType == -0.5 && gradientAngle == -90.0f ) {

	        /* GradientPaint is used to repeat the gradient along the axis */

	    	g.setPaint(new GradientPaint(shapeX, shapeY+(shapeHeight/2), fillColor,
	        		 shapeX+(shapeWidth/2), shapeY+(shapeHeight/2), strokeColor, true));

	    } else if (  gradientAngle == -90.0f && gradientType == 0.5 ) {

	        /* GradientPaint is used to repeat the reversed gradient along the axis */

	    	g.setPaint(new GradientPaint(shapeX, shapeY+(shapeHeight/2), strokeColor,
	        		 shapeX+(shapeWidth/2), shapeY+(shapeHeight/2), fillColor, true));

	    } else {

	      /* diagonal gradients for gradientAngle = -135 and -45 */

	       if (gradientType == 1.0f && gradientAngle == -135.0f ) {

		        // With focus 1 at -135 the fill colour sits at the top-left corner and the second
		        // colour at the bottom-right.
		        g.setPaint(new GradientPaint(shapeX, shapeY, fillColor,
		        		 shapeX+shapeWidth, shapeY+shapeHeight, strokeColor, false));

	        } else if (gradientType == 0.0f && gradientAngle == -135.0f ) {

	            /* color positions reversed */

	        	g.setPaint(new GradientPaint(shapeX+shapeWidth, shapeY+shapeHeight, fillColor,
		           		 shapeX, shapeY, strokeColor, false));

	        } else if (gradientType == -0.5 && gradientAngle == -135.0f ) {

	            /* GradientPaint is used to repeat the gradient along the axis */

	        	g.setPaint(new GradientPaint(shapeX, shapeY, fillColor,
		           		 shapeX+(shapeWidth/2), shapeY+(shapeHeight/2), strokeColor, true));

	        } else if (gradientType == 0.5 && gradientAngle == -135.0f ) {

	            /* GradientPaint is used to repeat the reversed gradient along the axis */

	        	g.setPaint(new GradientPaint(shapeX, shapeY, strokeColor,
		           		 shapeX+(shapeWidth/2), shapeY+(shapeHeight/2), fillColor, true));


	        } else if (gradientType == 0.0f && gradientAngle == -45.0f ) {

	            /* color positions reversed */

	        	g.setPaint(new GradientPaint(shapeX+shapeWidth, shapeY, fillColor,
	           		 shapeX, shapeY+shapeHeight, strokeColor, false));

	        } else if (gradientType == 1.0f && gradientAngle == -45.0f ) {

	            /* gradient for gradientAngle = -45 */

	        	g.setPaint(new GradientPaint(shapeX, shapeY+shapeHeight, fillColor,
		           		 shapeX+shapeWidth, shapeY, strokeColor, false));

	        } else if (gradientType == -0.5 && gradientAngle == -45.0f ) {

	            /* GradientPaint is used to repeat the gradient along the axis */

	            g.setPaint(new GradientPaint(shapeX, shapeY+shapeHeight, fillColor,
		           		 shapeX+(shapeWidth/2), shapeY+(shapeHeight/2), strokeColor, true));

	        } else if (   gradientAngle == -45.0f && gradientType == 0.5  ) {

	            /* GradientPaint is used to repeat the reversed gradient along the axis */

	            g.setPaint(new GradientPaint(shapeX, shapeY+shapeHeight, strokeColor,
		           		 shapeX+(shapeWidth/2), shapeY+(shapeHeight/2), fillColor, true));


	        }

	    }
	}

	/**
	 * Splits the bounds into four triangles meeting at the centre, top, bottom, left and right,
	 * each filled with its own gradient running from its outer edge toward the centre; focus 0
	 * puts the fill colour at the edges, focus 1 the second colour, and any other focus draws
	 * nothing.
	 */
	private void fillTriangles(Graphics2D g) {

		if (gradientType == 0.0) {

 		   // The top gradient ends at height/2.3, short of the apex at height/2, and then repeats,
 		   // e.g. on a 46-high shape it ends 20 down while the triangle reaches 23.
 		   g.setPaint(new GradientPaint(shapeX+(shapeWidth/2), shapeY,
 			  		fillColor,
 			  		shapeX+(shapeWidth/2), shapeY+(shapeHeight/2.3f),
 			  		strokeColor, true));

		   // Corners are truncated to int, so for an odd width such as 11 the apex x of shapeX+5.5
		   // becomes shapeX+5.
		   g.fillPolygon(new int[]{(int)shapeX, (int)(shapeX+shapeWidth), (int)(shapeX+shapeWidth/2.0f)},
		       new int[]{(int)shapeY, (int)shapeY, (int)(shapeY+shapeHeight/2.0f)}, 3);

		   // The bottom gradient starts at height/1.8, e.g. 25 below the top of a 45-high shape,
		   // and repeats to the bottom edge.
		   g.setPaint(new GradientPaint((shapeX+shapeWidth/2), shapeY+(shapeHeight/1.8f),
				   	  strokeColor,
				   	  shapeX+(shapeWidth/2), (shapeY+shapeHeight),
				   	  fillColor, true));

		   g.fillPolygon(new int[]{(int)shapeX, (int)(shapeX+shapeWidth), (int)(shapeX+shapeWidth/2.0f)},
		       new int[]{(int)(shapeY+shapeHeight), (int)(shapeY+shapeHeight), (int)(shapeY+shapeHeight/2.0f)}, 3);

	       // The left and right gradients are not cyclic, so past their end point the colour stays
	       // flat up to the apex.
	       g.setPaint(new GradientPaint(shapeX, (shapeY+shapeHeight/2), fillColor,
		      shapeX+(shapeWidth/2.3f), shapeY+shapeHeight/2, strokeColor,false));

		   g.fillPolygon(new int[]{(int)shapeX, (int)shapeX, (int)(shapeX+shapeWidth/2.0f)},
		        new int[]{(int)(shapeY), (int)(shapeY+shapeHeight), (int)(shapeY+shapeHeight/2.0f)}, 3);

		   g.setPaint(new GradientPaint((shapeX+shapeWidth), (shapeY+shapeHeight/2),
				   fillColor,
						   (shapeX+shapeWidth/1.8f), shapeY+shapeHeight/2,
						   strokeColor, false));

	       g.fillPolygon(new int[]{(int)(shapeX+shapeWidth), (int)(shapeX+shapeWidth), (int)(shapeX+shapeWidth/2.0f)},
	           new int[]{(int)(shapeY), (int)(shapeY+shapeHeight), (int)(shapeY+shapeHeight/2.0f)}, 3);
		   // Cleared after drawing, so isImageReady reports false from here on.
		   imageReady = false;

		}else if (gradientType == 1.0) {

		 	   // The same four triangles with the two colours swapped.
		 	   g.setPaint(new GradientPaint(shapeX+(shapeWidth/2), shapeY,
		 			  	  strokeColor,
		 			   	  shapeX+(shapeWidth/2), (shapeY+(shapeHeight/2.3f)),
		 			  	  fillColor, true));

			   g.fillPolygon(new int[]{(int)(shapeX), (int)(shapeX+shapeWidth), (int)(shapeX+shapeWidth/2.0f)},
			       new int[]{(int)shapeY, (int)shapeY, (int)(shapeY+shapeHeight/2.0f)}, 3);

			   g.setPaint(new GradientPaint((shapeX+shapeWidth/2), (shapeY+shapeHeight/1.8f),
					   	  fillColor,
					   	  (shapeX+shapeWidth/2), shapeY+shapeHeight,
					   	  strokeColor, true));

			   g.fillPolygon(new int[]{(int)(shapeX), (int)(shapeX+shapeWidth), (int)(shapeX+shapeWidth/2.0f)},
			       new int[]{(int)(shapeY+shapeHeight), (int)(shapeY+shapeHeight), (int)(shapeY+shapeHeight/2.0f)}, 3);

		       g.setPaint(new GradientPaint(shapeX, shapeY+shapeHeight/2,
		       strokeColor,
		       (shapeX+shapeWidth/2.3f), shapeY+shapeHeight/2, fillColor, false));

			   g.fillPolygon(new int[]{(int)shapeX, (int)shapeX, (int)(shapeX+shapeWidth/2.0f)},
			        new int[]{(int)shapeY, (int)(shapeY+shapeHeight), (int)(shapeY+shapeHeight/2.0f)}, 3);

			   g.setPaint(new GradientPaint((shapeX+shapeWidth), shapeY+shapeHeight/2,
			   strokeColor,
			   (shapeX+shapeWidth/1.8f), shapeY+shapeHeight/2, fillColor, false));

		       g.fillPolygon(new int[]{(int)(shapeX+shapeWidth), (int)(shapeX+shapeWidth), (int)(shapeX+shapeWidth/2.0f)},
		           new int[]{(int)shapeY, (int)(shapeY+shapeHeight), (int)(shapeY+shapeHeight/2.0f)}, 3);

			   imageReady = false;
		}

	}

	/**
	 * Draws only the top and bottom triangles of the four-triangle layout, and only for focus 1,
	 * so the left and right quarters of the bounds stay unpainted; other focus values draw
	 * nothing.
	 */
	private void fillHalfTriangles(Graphics2D g) {

		if (gradientType == 1.0) {

	 		   g.setPaint(new GradientPaint((shapeX+(shapeWidth/2)), shapeY, strokeColor,
	 			   (shapeX+(shapeWidth/2)), (shapeY+(shapeHeight/2.3f)), fillColor, true));

		       g.fillPolygon(new int[]{(int)(shapeX), (int)(shapeX+shapeWidth), (int)(shapeX+shapeWidth/2.0f)},
		           new int[]{(int)shapeY, (int)shapeY, (int)(shapeY+shapeHeight/2.0f)}, 3);

		       g.setPaint(new GradientPaint((shapeX+shapeWidth/2), (shapeY+shapeHeight/1.8f), fillColor,
		       (shapeX+shapeWidth/2), shapeY+shapeHeight, strokeColor, true));


		       g.fillPolygon(new int[]{(int)(shapeX), (int)(shapeX+shapeWidth), (int)(shapeX+shapeWidth/2.0f)},
		           new int[]{(int)(shapeY+shapeHeight), (int)(shapeY+shapeHeight), (int)(shapeY+shapeHeight/2.0f)}, 3);

			   imageReady = false;
			}

	}

	/**
	 * Builds a TexturePaint from the loaded image and sets it; any exception is caught and printed
	 * only in debug mode, leaving the paint as it was.
	 */
	private  void setTexturePaint(Graphics2D g) {

		try{	     

			Rectangle2D.Double  rect = null;   	     
			BufferedImage img = loadImage();


			if(img == null)
				return;

			BufferedImage	b	= null;
			TexturePaint fill_texture = null;

			// Type 2 recolours a pattern tile, anchored at 0,0 of user space rather than at the
			// shape.
			if(fillType == 2){

				// black pixels take the second color, white pixels the fill color
				int width = img.getWidth();
				int height = img.getHeight();
				// TYPE_INT_RGB has no alpha, so recoloured pixels come out opaque whatever opacity
				// the colours carry; pixels neither pure black nor pure white keep the new image's
				// initial black.
				b = new BufferedImage(width, height,
						BufferedImage.TYPE_INT_RGB);

				// With forceRGB true the grabbed pixels are default-model ARGB ints, so only fully
				// opaque black and white match the comparisons below.
				PixelGrabber pg = new PixelGrabber(img, 0, 0,
						img.getWidth(), img.getHeight(), true);
				pg.grabPixels();
				int[] pixel = (int[]) pg.getPixels();
				int k = 0;
				for (int i = 0; i < height; i++) {

					for (int j = 0; j < width; j++) {

						if (pixel[k] == Color.BLACK.getRGB()) {
							b.setRGB(j, i, strokeColor.getRGB());

						} else if (pixel[k] == Color.WHITE.getRGB()) {
							b.setRGB(j, i, fillColor.getRGB());
						}
						k++;
					}
				}


				rect = new Rectangle2D.Double(0,
						0,b.getWidth(), b.getHeight());

				fill_texture =   new TexturePaint(b, rect);

			}else if(fillType == 1){

				// Type 1 tiles the image at its own pixel size, starting from the shape's rounded
				// top-left corner so the tiles line up with the shape.
				rect = new Rectangle2D.Double(Math.round(shapeX),Math.round(shapeY),img.getWidth(), img.getHeight());
				fill_texture =   new TexturePaint(img, rect);

			}else if(this.fillType == 3) {					

				rect = new Rectangle2D.Double(Math.round(shapeX),Math.round(shapeY),shapeWidth, shapeHeight);
				fill_texture =   new TexturePaint(img, rect);

			}
			g.setPaint(fill_texture);
		}catch(Exception ex){
			if(renderOptions.isDebugMode())
				ex.printStackTrace();
		}

	}

	/**
	 * Draws the image stretched to the bounds inside a clip set to the outline; failures print
	 * their stack trace whatever the debug setting.
	 */
	private void drawImageClipped(Graphics2D g, GeneralPath shape) {

		try{

			BufferedImage img = loadImage();

			if(img == null)
				return;

				g.setClip(shape);

				if(-1 != opacity){				
					// opacity is a percentage, e.g. 40 gives an alpha of 0.4; AlphaComposite
					// rejects values outside 0 to 1.
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)opacity / 100));	
				}
								
				g.drawImage(img, (int)shapeX, (int)shapeY,(int)shapeWidth, (int)shapeHeight, null);

				if(-1 != opacity){								
					// Puts back plain source-over only when the composite was changed above.
					g.setComposite(AlphaComposite.SrcOver);
				}
				
				// The clip is cleared rather than put back, so any clip the caller had set is gone
				// after this call.
				g.setClip(null);

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Decodes the image source by the code its getLength returns: 1 renders an EMF at its own size
	 * onto white, 2 renders a WMF at the shape's size, 3 to 9 go to the context's image decoder by
	 * mime type, and any other code gives null. It also returns null when there is no source, the
	 * picture is empty or fails to render, or decoding fails.
	 */
	private BufferedImage loadImage() {

		BufferedImage img = null;
		Rectangle2D.Double rect = null;

		if(this.imageSource == null) {
			return null;
		}
		// Opened before the type is known; the normal return paths close the source again.
		InputStream in = this.imageSource.openStream();

		int type = 0;
		if(this.imageSource!=null) {
			type = this.imageSource.getLength();
		}

		// 1 EMF, 2 WMF, otherwise a raster image decoded by mime type
		if(type == 1) {

			//open the image and get the dimensions
			EmfImageRenderer img1 = new EmfImageRenderer(in,renderOptions.getImageDecoder(),renderOptions.getCache());
			double  bw = img1.getSize().getWidth( );
			double  bh = img1.getSize().getHeight( );

			// A picture under one unit wide or high gives null, since a BufferedImage cannot have
			// a zero size.
			if(bh<1||bw<1){
				this.imageSource.close();
				return null;
			}

			img = new BufferedImage( (int)bw, (int)bh, BufferedImage.TYPE_INT_RGB );
			Graphics2D image_g = img.createGraphics( );
			image_g.setPaint(java.awt.Color.WHITE);
			image_g.fillRect(0, 0, img.getWidth(), img.getHeight());

			// the picture fills the image, which is then drawn at the shape's size
			int r = img1.paint( image_g,(float)bh,(float)bw );

			// A nonzero result from paint is treated as failure and gives null.
			if(r!=0) {
				this.imageSource.close();
				return null;
			}

		} else if(type == 2){

			int n=0;

			try {

				// Needs shapeWidth and shapeHeight of at least 1, set by fill; a zero size throws
				// here and the catch below returns null.
				img = new BufferedImage((int)shapeWidth, (int)shapeHeight, BufferedImage.TYPE_INT_RGB  );
				Graphics2D image_g = img.createGraphics();
				image_g.fillRect(0, 0, (int)shapeWidth, (int)shapeHeight );
				// The translate and flip put y 0 at the bottom edge, so y grows upward in the
				// metafile drawing.
				image_g.translate( 0,(int)shapeHeight );
				image_g.scale( 1, -1 );

				byte[] buff = new byte[2048];
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// The whole stream is read into memory because WmfReader.parse takes a byte array.
				while( (n = in.read(buff)) != -1){
					bout.write(buff, 0,n);
				}
				bout.close();
				WmfImage wmfImage = WmfReader.parse(bout.toByteArray());

				// Scales the metafile's own size to the shape, e.g. a 400 by 400 picture in a 200
				// by 100 shape scales by 0.5 and 0.25.
				image_g.scale( (shapeWidth/wmfImage.getWidth()), (shapeHeight/wmfImage.getHeight()) );

				wmfImage.render(image_g, new Rectangle2D.Float(0,0,shapeWidth,shapeHeight),renderOptions.getImageDecoder());

			} catch (Exception e1) {

				this.imageSource.close();
				return null;
			}

		}else{

			String mimeType = null;

			// Codes 3 and 4 both give TIFF and 7 and 8 both JPEG.
			if(type == 9){
				mimeType = "image/gif";
			}

			if(type == 7){
				mimeType = "image/jpeg";
			}

			 if(type == 8){
					mimeType = "image/jpeg";
			 }
			 
			if(type == 3){
				mimeType = "image/tiff";
			}

			 if(type == 4){
					mimeType = "image/tiff";
			 }
			 
			if(type == 5){
				mimeType = "image/bmp";
			}
			
			if(type == 6){
				mimeType = "image/png";
			}
			
			if(mimeType != null){

				try {
					// Decoder failures are swallowed, leaving img null.
					img = renderOptions.getImageDecoder().getBufferedImage(in,imageSource.assignId(ConversionContext.getInstanceCount()),mimeType,this.imageBounds);
				} catch (MultiFormatImageDecoderFailedException e) {
				} catch (IOException e) {
				}			
			}
		}
		
		// Closed before returning, so each call reopens the source.
		this.imageSource.close();
		return img;
	}

	public boolean isImageReady(){
		return imageReady;
	}

	/**
	 * Any fill type except tiled texture (1) becomes clipped image (3), e.g. a gradient fill given
	 * an image is then drawn as the image inside the outline.
	 */
	public void setImageSource(ImageSource imageSource) {
		this.imageReady = true;
		if(this.fillType != 1)
			this.fillType = 3;
		this.imageSource = imageSource;
	}
}
