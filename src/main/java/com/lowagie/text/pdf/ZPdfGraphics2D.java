/*
 * Draws Java 2D images, strings and paints into a PDF content stream, extending PdfGraphics2D with
 * image reuse, run-based and right-to-left text, and extra text effects. The parent keeps its
 * state in private fields and methods, so readState and superField copy those fields in by
 * reflection and callSuper invokes the parent's private helpers. Each drawing method calls
 * readState before using font, paint or transform. Images are written once per hash taken from a
 * rendering hint and reused through a reference map obtained from the writer. Attributed strings
 * are split into runs, and each run goes through drawString(String, float, float), which sets up
 * the text matrix, simulated italic and bold, spacing, links and underline.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.ImgRaw;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.rendering.RenderingKeys;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

/**
 * Besides its own fields, the class reads and writes the parent's protected fields
 * currentFillGState, currentStrokeGState, fillGState, strokeGState and underline, so its opacity
 * caches and underline flag are shared with the parent's drawing code.
 */
@SuppressWarnings("deprecation")
public class ZPdfGraphics2D extends PdfGraphics2D {
	/**
	 * Sum of the extra word spacing added by the last word-spaced drawString call; reset to zero
	 * on each drawString and increased by the hint value for each space character.
	 */
	private float spacingAccumulator = 0;

	/**
	 * Taken from the writer in the constructor; maps the hash from the IMAGE_REFERENCE_KEY hint to
	 * the indirect reference of the image already written for it.
	 */
	private HashMap imageReferences = null;

	// PdfGraphics2D keeps its state private. The fixed part is kept again here from the
	// constructor, the part that changes is read back before each use (readState).
	private PdfContentByte cb;
	/**
	 * Page size and JPEG quality as passed to the parent constructor; width and height also size
	 * the raster used for non-standard paints in setPaint.
	 */
	private float width, height, jpegQuality;
	/**
	 * onlyShapes makes drawString draw glyph outlines instead of PDF text; convertImagesToJPEG
	 * makes drawImage re-encode images without transparency as JPEG.
	 */
	private boolean onlyShapes, convertImagesToJPEG;
	/**
	 * Copies of the parent's changing state, valid only right after readState; the parent's
	 * setters do not touch these copies, so they must be read again before each use.
	 */
	private Font font;
	private BaseFont baseFont;
	private float fontSize;
	private java.awt.Paint paint, realPaint;
	private AffineTransform transform;
	private Stroke originalStroke;

	/**
	 * Copies seven private parent fields into the fields above. Without this call a method would
	 * work with values from an earlier call, or with null before the first one.
	 */
	private void readState() {
		font = (Font) superField("font");
		baseFont = (BaseFont) superField("baseFont");
		// Reflection returns the value as a Float object, which is unboxed here.
		fontSize = ((Float) superField("fontSize")).floatValue();
		paint = (java.awt.Paint) superField("paint");
		realPaint = (java.awt.Paint) superField("realPaint");
		transform = (AffineTransform) superField("transform");
		originalStroke = (Stroke) superField("originalStroke");
	}

	/**
	 * Looks the field up on PdfGraphics2D itself, so it finds fields declared there and not
	 * inherited ones, and turns access checks off. Any failure, such as a field name that no
	 * longer exists, is wrapped in ExceptionConverter and rethrown at the first draw that needs
	 * it.
	 */
	private Object superField(String name) {
		try {
			java.lang.reflect.Field field = PdfGraphics2D.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(this);
		} catch (Exception e) {
			throw new com.lowagie.text.ExceptionConverter(e);
		}
	}

	/**
	 * Finds a method declared on PdfGraphics2D by name and exact parameter types and invokes it on
	 * this object; primitive parameters must be named by their TYPE class, as normalizeY does.
	 * Lookup failures and exceptions thrown by the invoked method are both wrapped in
	 * ExceptionConverter.
	 */
	private Object callSuper(String name, Class[] types, Object[] args) {
		try {
			java.lang.reflect.Method method = PdfGraphics2D.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(this, args);
		} catch (Exception e) {
			throw new com.lowagie.text.ExceptionConverter(e);
		}
	}

	/**
	 * Gets the parent's matrix from user space to PDF page space, the base for the image, text and
	 * pattern matrices built here.
	 */
	private AffineTransform normalizeMatrix() {
		return (AffineTransform) callSuper("normalizeMatrix", new Class[0], new Object[0]);
	}

	/**
	 * Converts a Java 2D y value to the parent's PDF y; the argument is boxed for reflection and
	 * the result unboxed.
	 */
	private float normalizeY(float y) {
		return ((Float) callSuper("normalizeY", new Class[] { Float.TYPE }, new Object[] { new Float(y) })).floatValue();
	}

	/**
	 * Applies the current paint for filling through the parent's private helper; drawString calls
	 * it before emitting text.
	 */
	private void setFillPaint() {
		callSuper("setFillPaint", new Class[0], new Object[0]);
	}

	/** Routes the parent's image entry through drawImage below, so each image is written once. */
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// A null mask and background leave only the transform, and the hash hint then decides
		// whether a new image is written.
		return drawImage(img, null, xform, null, obs);
	}

	/**
	 * Keeps the fixed arguments again because the parent stores them privately. The reference map
	 * comes from getCache when the writer is a ZPdfPageStreamer and from getEntries when it is a
	 * ZPdfWriter; if both checks match, getEntries wins because it is assigned last.
	 */
	ZPdfGraphics2D(PdfContentByte cb, float width, float height, FontMapper fontMapper, boolean onlyShapes, boolean convertImagesToJPEG, float quality) {
		super(cb, width, height, fontMapper, onlyShapes, convertImagesToJPEG, quality);
		this.cb = cb;
		this.width = width;
		this.height = height;
		this.onlyShapes = onlyShapes;
		this.convertImagesToJPEG = convertImagesToJPEG;
		this.jpegQuality = quality;

		if (cb.writer instanceof ZPdfPageStreamer) imageReferences = ((ZPdfPageStreamer) cb.writer).getCache();
		if (cb.writer instanceof ZPdfWriter) imageReferences = ((ZPdfWriter) cb.writer).getEntries();
	}
	
	/**
	 * Draws img over its pixel size under xform. If the hash hint is already in imageReferences,
	 * the stored reference is reused; otherwise the image is encoded, written with any mask, and
	 * its reference stored. Fill opacity is forced to full while the image is placed and put back
	 * afterwards.
	 */
	protected boolean drawImage(Image img, Image mask, AffineTransform xform, Color bgcolor, ImageObserver obs) {
		File origIIOCacheDirectory = null;
		boolean iioCacheSwitched = false;
		readState();

		AffineTransform newXform;
		if (xform == null) newXform = new AffineTransform();
		else newXform = new AffineTransform(xform);
		// With the flip below, unit point (u, v) maps to (w·u, h − h·v) before normalizeMatrix;
		// for a 200 by 100 image, PDF's image bottom v = 0 lands at y 100 and its top v = 1 at y
		// 0, so the picture stays upright.
		newXform.translate(0, img.getHeight(obs));
		newXform.scale(img.getWidth(obs), img.getHeight(obs));

		// The parent's matrix goes first so the product takes image space all the way to PDF page
		// space.
		AffineTransform flipper = normalizeMatrix();
		AffineTransform trans = AffineTransform.getScaleInstance(1.0, -1.0);
		flipper.concatenate(newXform);
		flipper.concatenate(trans);

		// getMatrix fills m00, m10, m01, m11, m02, m12, the a, b, c, d, e, f order that addImage
		// and setAction take below.
		double[] matrix = new double[6];
		flipper.getMatrix(matrix);

		// Images are drawn at full opacity whatever the current fill alpha; the state for alpha
		// 255 is built once and shared with setPaint's fill cache.
		if (currentFillGState != 255) {
			PdfGState gs = fillGState[255];
			if (gs == null) {
				gs = new PdfGState();
				gs.setFillOpacity(1.0f);
				fillGState[255] = gs;
			}
			cb.setGState(gs);
		}

		try {
			com.lowagie.text.Image image = null;

			// The hint value is the cache key for this image; with no hint the lookup is skipped
			// and a new image is written each time.
			Integer hash = (Integer) this.getRenderingHint(RenderingKeys.IMAGE_REFERENCE_KEY);

			if (hash != null && imageReferences.containsKey(hash)) {
				PdfIndirectReference ref = (PdfIndirectReference) imageReferences.get(hash);
				// A one-pixel raw placeholder carries the stored reference, so addImage points at
				// the object already in the file instead of embedding the data again.
				image = new ImgRaw(1, 1, 1, 1, null);
				image.setDirectReference(ref);
			} else {
				// Only images without non-opaque pixels are re-encoded, since JPEG keeps no alpha;
				// hasTransparency expects a BufferedImage.
				if (convertImagesToJPEG && !hasTransparency(img)) {
					// Drawing onto an INT_RGB canvas of the same size removes any alpha channel
					// before encoding.
					BufferedImage scaled = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
					Graphics2D graphics = scaled.createGraphics();
					graphics.drawImage(img, 0, 0, img.getWidth(null), img.getHeight(null), null);
					graphics.dispose();

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					ImageWriteParam param = new JPEGImageWriteParam(Locale.getDefault());
					// ImageIO applies setCompressionQuality only in explicit mode, and the quality
					// must lie from 0 to 1.
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					param.setCompressionQuality(jpegQuality);

					// ImageIO's cache directory is global; the old value is saved and the flag is
					// set before trying the change, so the finally block restores it even when
					// setting the new directory fails.
					origIIOCacheDirectory = ImageIO.getCacheDirectory();
					iioCacheSwitched = true;
					try {
						// A failure here only prints a message and encoding continues with the
						// existing cache directory.
						ImageIO.setCacheDirectory(new File(ConversionContext.getTempDirectory()));
					} catch (Exception ex) {
						System.out.println("Could not set the imageio cache to the viewone cache.");
					}
					ImageWriter jpegWriter = ImageIO.getImageWritersByFormatName("jpg").next();
					ImageOutputStream ios = ImageIO.createImageOutputStream(out);
					jpegWriter.setOutput(ios);
					IIOImage iioImage = new IIOImage(scaled, null, null);
					jpegWriter.write(null, iioImage, param);
					jpegWriter.dispose();
					// Closing the stream pushes any buffered bytes into out before its array is
					// read.
					ios.close();
					scaled.flush();
					scaled = null;

					iioImage = null;
					// The JPEG bytes become the image stored in the PDF.
					image = com.lowagie.text.Image.getInstance(out.toByteArray());
				} else {

					// Images with transparency, or any image when JPEG conversion is off, are
					// converted directly with bgcolor passed through.
					image = com.lowagie.text.Image.getInstance(img, bgcolor);
				}
				// An explicit mask becomes an inverted image mask on the image.
				if (mask != null) {
					com.lowagie.text.Image msk = com.lowagie.text.Image.getInstance(mask, null, true);
					msk.makeMask();
					msk.setInverted(true);
					image.setImageMask(msk);
				}
				// A mask must be written first so its reference can be handed to the PdfImage of
				// the image that uses it.
				com.lowagie.text.Image sm = image.getImageMask();
				PdfIndirectReference imgRef = null;
				if (sm != null) {
					PdfImage maskImg = new PdfImage(sm, "", null);
					// A ZPdfPageStreamer writes objects through its own writeObject; other writers
					// add them to the body.
					PdfIndirectObject refi = (cb.writer instanceof ZPdfPageStreamer) ? ((ZPdfPageStreamer) cb.writer).writeObject(maskImg) : cb.writer.addToBody(maskImg);
					imgRef = refi.getIndirectReference();
					sm.setDirectReference(imgRef);
				}
				PdfImage imag = new PdfImage(image, "", imgRef);
				PdfIndirectObject refi = (cb.writer instanceof ZPdfPageStreamer) ? ((ZPdfPageStreamer) cb.writer).writeObject(imag) : cb.writer.addToBody(imag);
				PdfIndirectReference dref = refi.getIndirectReference();

				// The reference goes on the image for addImage and into imageReferences under the
				// hash, so a later call with the same hint reuses it.
				image.setDirectReference(dref);
				imageReferences.put(hash, dref);

			}

			cb.addImage(image, (float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3], (float) matrix[4], (float) matrix[5]);

			// When the HyperLinkKey hint is set and not switched off, a link box runs from (e, f)
			// to (e + a, f + d), which matches the image exactly only when the matrix has no
			// rotation or skew.
			Object url = this.getRenderingHint(HyperLinkKey.KEY_INSTANCE);
			if (url != null && (!url.equals(HyperLinkKey.VALUE_HYPERLINKKEY_OFF))) {
				PdfAction action = new PdfAction(url.toString());
				cb.setAction(action, (float) matrix[4], (float) matrix[5], (float) (matrix[0] + matrix[4]), (float) (matrix[3] + matrix[5]));
			}
		} catch (Exception ex) {
			// Any failure in encoding, reflection or writing is reported as an
			// IllegalArgumentException with no message.
			throw new IllegalArgumentException();
		} finally {
			try {
				// The global cache directory is put back only if this call changed it; errors
				// while restoring are ignored.
				if (iioCacheSwitched) ImageIO.setCacheDirectory(origIIOCacheDirectory);
			} catch (Exception ignore) {
			}
		}
		// Puts back the fill opacity state that was active before the image, undoing the switch to
		// full opacity above.
		if (currentFillGState != 255) {
			PdfGState gs = fillGState[currentFillGState];
			cb.setGState(gs);
		}
		return true;
	}
        
	/**
	 * Draws each run from ZAttributedTextParser with its own font, colour and underline, moving x
	 * right by the run's measured width. For right-to-left text the string is shaped and reversed
	 * and the run list reversed too, so the last logical run is drawn first; run lengths are
	 * counted in that shaped, reversed string.
	 */
	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
            ZAttributedTextParser parser = new ZAttributedTextParser(iterator);
            String text = parser.getText();
            ArrayList<ZTextRunAttributes> runs = parser.getRuns();
            if (parser.isRightToLeft() ) {
                text = reverse(shapeArabic(text));
                ArrayList<ZTextRunAttributes> reversedRuns = new ArrayList<ZTextRunAttributes>();
                for (int i = runs.size()-1; 0 <= i; i-- ) {
                    reversedRuns.add(runs.get(i));
                }
                runs = reversedRuns;
            }
            int index = 0;
            for (int i = 0; i < runs.size(); i++ ) {
                ZTextRunAttributes tra = runs.get(i);
                setFont(tra.font);
                setColor(tra.color);
                // underline is the parent's protected field, read by drawString(String, ...) after
                // the text is drawn.
                underline = tra.underline;
                int end = index + tra.length;
                // If the text is shorter than the run lengths add up to, end is clipped and the
                // loop stops at the first run with nothing left; with 5 characters and runs of 3
                // and 4, the second run draws characters 3 to 5 and a third run stops.
                if (text.length() < end ) {
                    end = text.length();
                }
                if (index == end ) {
                    break;
                }
                String s = text.substring(index, end);
                index = end;
                drawString(s, x, y);
                // The width comes from the metrics of the font just set, so the next run starts
                // where this one ends.
                double width = getFontMetrics().getStringBounds(s, this).getWidth();
                x = (float) (x + width);
            }
        }

	/**
	 * Applies the attributes at the iterator's current position: font, size, colour, family,
	 * posture and weight change the current font or colour, and underline is reset first so an
	 * earlier run's value does not carry over. Attributes are handled in map order, so a FONT seen
	 * after SIZE replaces the size just set.
	 */
	protected void doAttributes(AttributedCharacterIterator iterator) {
		underline = false;

		for (AttributedCharacterIterator.Attribute attribute : iterator.getAttributes().keySet()) {
			// Attributes of other classes than TextAttribute are skipped.
			if (!(attribute instanceof TextAttribute)) continue;
			TextAttribute textAttribute = (TextAttribute) attribute;

			if (textAttribute.equals(TextAttribute.FONT)) {
				setFont((Font) iterator.getAttributes().get(textAttribute));
			} else if (textAttribute.equals(TextAttribute.UNDERLINE)) {
				// Compared by identity; any other UNDERLINE value leaves underline off.
				if (iterator.getAttributes().get(textAttribute) == TextAttribute.UNDERLINE_ON) underline = true;
			} else if (textAttribute.equals(TextAttribute.SIZE)) {
				Object ptSize = iterator.getAttributes().get(textAttribute);
				// SIZE may be an Integer or a Float; other types are ignored, and the current
				// style is kept.
				if (ptSize instanceof Integer) {
					int intP = ((Integer) ptSize).intValue();
					setFont(getFont().deriveFont(getFont().getStyle(), intP));
				} else if (ptSize instanceof Float) {
					float fontFloat = ((Float) ptSize).floatValue();
					setFont(getFont().deriveFont(getFont().getStyle(), fontFloat));
				}
			} else if (textAttribute.equals(TextAttribute.FOREGROUND)) {
				setColor((Color) iterator.getAttributes().get(textAttribute));
			} else if (textAttribute.equals(TextAttribute.FAMILY)) {
				Font tempFont = getFont();
				// The family goes into the current font's attribute map and a new font is derived
				// from it, keeping size and the other attributes.
				Map fontAttributes = tempFont.getAttributes();
				fontAttributes.put(TextAttribute.FAMILY, iterator.getAttributes().get(textAttribute));
				setFont(tempFont.deriveFont(fontAttributes));
			} else if (textAttribute.equals(TextAttribute.POSTURE)) {
				Font tempFont = getFont();
				Map fontAttributes = tempFont.getAttributes();
				fontAttributes.put(TextAttribute.POSTURE, iterator.getAttributes().get(textAttribute));
				setFont(tempFont.deriveFont(fontAttributes));
			} else if (textAttribute.equals(TextAttribute.WEIGHT)) {
				Font tempFont = getFont();
				Map fontAttributes = tempFont.getAttributes();
				fontAttributes.put(TextAttribute.WEIGHT, iterator.getAttributes().get(textAttribute));
				setFont(tempFont.deriveFont(fontAttributes));
			}
		}
	}

    /**
     * Writes s as PDF text at (x, y), or as glyph outlines when onlyShapes is set. The AWT width
     * of s is matched by spreading its difference from the PDF font's width over the character
     * gaps; synthetic italic and bold, width scaling, word spacing, a link box and the underline
     * are added. Text settings are reset before endText and the transform is restored.
     */
    @Override
    public void drawString(String s, float x, float y) {

        // An empty string draws nothing, so no empty text block or link is written.
        if(s.length() == 0)
            return;
        // The fill paint is applied to cb first, then the parent's font, paint and transform are
        // copied in for use below.
        setFillPaint();
        readState();
        if(onlyShapes) {
            // With onlyShapes the text is laid out as glyphs and drawn as shapes, so none of the
            // text settings below apply.
            drawGlyphVector(font.layoutGlyphVector(getFontRenderContext(), s.toCharArray(), 0, s.length(), 0), x, y);
        } else {
            boolean restoreStroke = false;
            // getTransform returns a copy, so orig keeps the current transform while tx is
            // changed.
            AffineTransform orig = getTransform();
            AffineTransform tx = getTransform();
            tx.translate(x, y);
            tx.concatenate(font.getTransform());
            // Setting the translated transform lets normalizeMatrix produce the text matrix for
            // this origin and the font's own transform.
            setTransform(tx);

            AffineTransform at = normalizeMatrix();
            // The extra y flip turns glyphs upright, since the page matrix flips the y axis.
            at.concatenate(AffineTransform.getScaleInstance(1.0, -1.0));
            double matrix[] = new double[6];
            at.getMatrix(matrix);
            cb.beginText();
            cb.setFontAndSize(baseFont, fontSize);
            if(font.isItalic() && font.getFontName().equals(font.getName()))
            {
                //skew the text when the base font has no italic angle of its own
                float fontAngle = baseFont.getFontDescriptor(BaseFont.ITALICANGLE, 1000F);
                float angle = font.getItalicAngle();
                // A font with no italic angle uses 15, otherwise the negated angle; at scaleY 1
                // that sets the skew term c to 15 / 100 = 0.15. It replaces c rather than adding
                // to it.
                float faux = angle != 0.0F ? -angle : 15F;
                if(fontAngle == 0.0F)
                    matrix[2] = ((faux * (float)getTransform().getScaleY()) / 100F);
            }
            cb.setTextMatrix((float)matrix[0], (float)matrix[1], (float)matrix[2], (float)matrix[3], (float)matrix[4], (float)matrix[5]);
            Map fontAttributes = font.getAttributes();
            // A missing WIDTH counts as regular; any other value sets horizontal scaling to 100
            // divided by it, so width 2 gives 50.
            Float widthFloat = (Float)fontAttributes.get(TextAttribute.WIDTH);
            if(widthFloat == null)
                widthFloat = TextAttribute.WIDTH_REGULAR;
            if(!TextAttribute.WIDTH_REGULAR.equals(widthFloat))
                cb.setHorizontalScaling(100F / widthFloat.floatValue());
            //simulate bold by stroking the glyphs when the base font is not a bold one
            if((baseFont.getPostscriptFontName().toLowerCase().indexOf("bold") < 0))
            {
                // Without a WEIGHT attribute the weight follows the font's bold style.
                Float weightFloat = (Float)fontAttributes.get(TextAttribute.WEIGHT);
                if(weightFloat == null)
                    weightFloat = font.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR;
                if((font.isBold() || weightFloat.floatValue() >= TextAttribute.WEIGHT_SEMIBOLD) && font.getFontName().equals(font.getName()))
                {
                    float widthTempFloat = (float)getTransform().getScaleY();
                    // Stroke width grows with size and with weight above regular: a 12 point font
                    // at weight 2.0 and scaleY 1 gives 12 × (2.0 − 1.0) × 1 / 30 = 0.4.
                    float widthMultFloat = font.getSize2D() * (weightFloat.floatValue() - TextAttribute.WEIGHT_REGULAR) * widthTempFloat / 30F;
                    // A width of exactly 1 is skipped and only solid colours are stroked;
                    // rendering mode 2 fills and then strokes the glyphs, thickening them.
                    if(widthMultFloat != 1.0F)
                        if(realPaint instanceof Color)
                        {
                            restoreStroke = true;
                            cb.setTextRenderingMode(2);
                            cb.setLineWidth(widthMultFloat);
                            Color color = (Color)realPaint;
                            int alpha = color.getAlpha();
                            // Stroke opacity follows the colour's alpha, with one cached state per
                            // alpha in the parent's strokeGState, as in setPaint.
                            if(alpha != currentStrokeGState)
                            {
                                currentStrokeGState = alpha;
                                PdfGState gs = strokeGState[alpha];
                                if(gs == null)
                                {
                                    gs = new PdfGState();
                                    gs.setStrokeOpacity((float)alpha / 255F);
                                    strokeGState[alpha] = gs;
                                }
                                cb.setGState(gs);
                            }
                            cb.setColorStroke(color);
                        }
                }
            }
            //calculate width with instance of font at size 1000
            double totalWidthDouble = 0.0D;
            // Measuring at 1000 units keeps the width precise; for a 10 point font the factor is
            // 100 and the measured width is divided by 100 to return to points. A size of zero
            // leaves the width at 0.
            if(font.getSize2D() > 0.0F)
            {
                float factorFloat = 1000F / font.getSize2D();
                Font tempFont = font.deriveFont(AffineTransform.getScaleInstance(factorFloat, factorFloat));
                totalWidthDouble = tempFont.getStringBounds(s, getFontRenderContext()).getWidth();
                if(tempFont.isTransformed())
                    totalWidthDouble /= factorFloat;
            }
            // The link box starts at cb's current text line position and spans the measured width
            // and height.
            Object urlObject = getRenderingHint(HyperLinkKey.KEY_INSTANCE);
            if(urlObject != null && !urlObject.equals(HyperLinkKey.VALUE_HYPERLINKKEY_OFF))
            {
                float factorFloat = 1000F / font.getSize2D();
                Font tempFont = font.deriveFont(AffineTransform.getScaleInstance(factorFloat, factorFloat));
                double heightDouble = tempFont.getStringBounds(s, getFontRenderContext()).getHeight();
                if(tempFont.isTransformed())
                    heightDouble /= factorFloat;
                double xTLM = cb.getXTLM();
                double yTLM = cb.getYTLM();
                PdfAction action = new PdfAction(urlObject.toString());
                cb.setAction(action, (float)xTLM, (float)yTLM, (float)(xTLM + totalWidthDouble),(float)(yTLM + heightDouble));
            }
            // The gap between the AWT width and the PDF font width is shared over s.length() − 1
            // gaps: 5 characters measured at 52 points against 50 give 0.5 per gap. A single
            // character has no gaps and gets none.
            if(s.length() > 1)
            {
                float adjustFloat = ((float)totalWidthDouble - baseFont.getWidthPoint(s, fontSize)) / (float)(s.length() - 1);
                cb.setCharacterSpacing(adjustFloat);
            }
            float wordSpacing = -1F;
            spacingAccumulator = 0F;
          

            // The WORD_SPACING_KEY hint adds space at each space character; no hint, zero or a
            // negative value shows the text as it is.
            Float wsFloat = (Float)getRenderingHint(RenderingKeys.WORD_SPACING_KEY);
            if(wsFloat != null)
    	        wordSpacing = wsFloat.floatValue();

          if(wordSpacing <= 0)
          {
              cb.showText(s);
          }
          else
          {
              // Text array numbers are thousandths of the font size and negative values move
              // right, so 2 points at size 10 gives -200, placed before each space.
              float gl = (float)(-1 * wordSpacing * 1000.0 / fontSize);
              PdfTextArray pta = new PdfTextArray();
              StringBuffer sb = new StringBuffer();
              // Each space flushes the pending word, then adds the shift and the space itself.
              for(int i = 0; i < s.length(); i++)
              {
                  char c = s.charAt(i);
                  if(c != ' ')
                      sb.append(c);
                  else
                  {
                      if(0 < sb.length())
                      {
                          pta.add(sb.toString());
                          sb.delete(0, sb.length());
                      }
                      pta.add(gl);
                      pta.add(" ");
                      spacingAccumulator += wordSpacing;
                  }
              }
              if(0 < sb.length())
                  pta.add(sb.toString());
              cb.showText(pta);
          }
	    // Character spacing, scaling and rendering mode stay in the PDF state after the text
	    // block, so they go back to defaults before it ends.
	    if(s.length() > 1)
                    cb.setCharacterSpacing(0.0F);
            //revert scale and rendering mode
            if (!TextAttribute.WIDTH_REGULAR.equals(widthFloat))
                cb.setHorizontalScaling(100F);
            if (restoreStroke)
                cb.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL);
            cb.endText();
            // Restoring orig undoes the translate and font transform set for the text matrix.
            setTransform(orig);
            // The line is drawn in user space, asPoints(50, fontSize) below the baseline with that
            // same thickness and the measured width, and the stroke held in originalStroke is set
            // back afterwards.
            if(underline)
            {
                int lineWeightTemp = 50;
                double lineWeightDouble = asPoints(lineWeightTemp, (int)fontSize);
                Stroke tempStroke = originalStroke;
                setStroke(new BasicStroke((float)lineWeightDouble));
                float upY = (float)(y + asPoints(lineWeightTemp, (int)fontSize));
                draw(new java.awt.geom.Line2D.Double(x, upY, totalWidthDouble + x, upY));
                setStroke(tempStroke);
            }
        }
    }


	/**
	 * Sets paint on cb for fill or stroke. Solid colours set the colour and an opacity state from
	 * their alpha; gradients become an axial shading; textures a tiling pattern over the anchor
	 * rectangle; any other paint is rendered into a page-sized raster used as a pattern. Texture
	 * and raster failures fall back to gray.
	 */
	protected void setPaint(boolean invert, double xoffset, double yoffset, boolean fill) {
		readState();
		if (paint instanceof Color) {
			Color color = (Color) paint;
			int alpha = color.getAlpha();
			if (fill) {
				// currentFillGState holds the alpha last applied, so the state changes only when
				// it differs; states are built once per alpha and kept in fillGState.
				if (alpha != currentFillGState) {
					currentFillGState = alpha;
					PdfGState gs = fillGState[alpha];
					if (gs == null) {
						gs = new PdfGState();

						// An alpha of 128 gives opacity 128 / 255, about 0.5.
						gs.setFillOpacity((float) alpha / 255);
						fillGState[alpha] = gs;
					}
					cb.setGState(gs);
				}
				cb.setColorFill(color);
			} else {
				if (alpha != currentStrokeGState) {
					currentStrokeGState = alpha;
					PdfGState gs = strokeGState[alpha];
					if (gs == null) {
						gs = new PdfGState();

						gs.setStrokeOpacity((float) alpha / 255);
						strokeGState[alpha] = gs;
					}
					cb.setGState(gs);
				}
				cb.setColorStroke(color);
			}
		} else if (paint instanceof GradientPaint) {
			GradientPaint gp = (GradientPaint) paint;
			Point2D p1 = gp.getPoint1();
			// getPoint1 and getPoint2 return copies, so transforming them in place leaves the
			// paint unchanged.
			transform.transform(p1, p1);
			Point2D p2 = gp.getPoint2();
			transform.transform(p2, p2);
			Color c1 = gp.getColor1();
			Color c2 = gp.getColor2();
			// After the transform the points are in device space, and normalizeY turns their y
			// values into PDF coordinates.
			PdfShading shading = PdfShading.simpleAxial(cb.getPdfWriter(), (float) p1.getX(), normalizeY((float) p1.getY()), (float) p2.getX(), normalizeY((float) p2.getY()), c1, c2);
			PdfShadingPattern pp = new PdfShadingPattern(shading);
			if (fill) cb.setShadingFill(pp);
			else cb.setShadingStroke(pp);
		} else if (paint instanceof TexturePaint) {
			try {
				TexturePaint texture = (TexturePaint) paint;
				BufferedImage img = texture.getImage();
				Rectangle2D rect = texture.getAnchorRect();
				com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(img, null);
				// The pattern cell is the image's pixel size; the matrix scales it to the anchor
				// rectangle and flips it, so a 16 pixel texture on a 32 by 32 rectangle is drawn
				// twice as large.
				PdfPatternPainter pattern = cb.createPattern(image.getWidth(), image.getHeight());
				AffineTransform flipper = normalizeMatrix();
				flipper.translate(rect.getX(), rect.getY());
				flipper.scale(rect.getWidth() / image.getWidth(), -rect.getHeight() / image.getHeight());
				double[] matrix = new double[6];
				flipper.getMatrix(matrix);
				pattern.setPatternMatrix((float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3], (float) matrix[4], (float) matrix[5]);
				image.setAbsolutePosition(0, 0);
				pattern.addImage(image, true);
				if (fill) cb.setPatternFill(pattern);
				else cb.setPatternStroke(pattern);
			} catch (Exception ex) {
				if (fill) cb.setColorFill(Color.gray);
				else cb.setColorStroke(Color.gray);
			}
		} else {
			try {
				BufferedImage img = null;
				// Paints that are not opaque need an alpha raster; opaque ones use a three-byte
				// one.
				int type = BufferedImage.TYPE_4BYTE_ABGR;
				if (paint.getTransparency() == java.awt.Transparency.OPAQUE) type = BufferedImage.TYPE_3BYTE_BGR;
				// The raster covers the page at one pixel per unit of width and height.
				img = new BufferedImage((int) width, (int) height, type);

				Graphics2D g = (Graphics2D) img.getGraphics();
				// Filling the inverse-transformed raster rectangle under the current transform
				// covers every pixel with the paint as it appears in device space.
				g.transform(transform);
				AffineTransform inverse = transform.createInverse();
				Shape fillRect = inverse.createTransformedShape(new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight()));
				g.setPaint(paint);
				g.fill(fillRect);
				// With invert, the raster is drawn onto itself again through a y mirror shifted by
				// -xoffset and -yoffset, on top of the current transform.
				if (invert) {
					AffineTransform mirrorTransform = new AffineTransform();
					mirrorTransform.scale(1, -1);
					mirrorTransform.translate(-xoffset, -yoffset);

					g.drawImage(img, mirrorTransform, null);
				}
				g.dispose();
				g = null;
				com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(img, null);
				// The pattern cell is the page size, so the raster is placed once from the origin.
				PdfPatternPainter pattern = cb.createPattern(width, height);
				image.setAbsolutePosition(0, 0);
				pattern.addImage(image);
				if (fill) cb.setPatternFill(pattern);
				else cb.setPatternStroke(pattern);
			} catch (Exception ex) {
				if (fill) cb.setColorFill(Color.gray);
				else cb.setColorStroke(Color.gray);
			}
		}
	}

	protected boolean hasTransparency(Image image) {
		// The argument must be a BufferedImage or a ClassCastException is thrown. Only INT_ARGB,
		// INT_ARGB_PRE, 4BYTE_ABGR and 4BYTE_ABGR_PRE images are scanned; any other type counts as
		// having no transparency.
		BufferedImage bufferedImage = ((BufferedImage) image);

		int imageType = bufferedImage.getType();

		if (imageType != BufferedImage.TYPE_INT_ARGB && imageType != BufferedImage.TYPE_INT_ARGB_PRE && imageType != BufferedImage.TYPE_4BYTE_ABGR && imageType != BufferedImage.TYPE_4BYTE_ABGR_PRE) return false;

		// Stops at the first pixel whose alpha is not 255; a fully opaque image reads all width
		// times height pixels.
		for (int y = 0; y < bufferedImage.getHeight(); y++) {
			for (int x = 0; x < bufferedImage.getWidth(); x++) {
				int rgb = bufferedImage.getRGB(x, y);

				// getRGB returns default ARGB, so alpha is the top byte: 0x80FF0000 gives 128.
				int alpha = (rgb >> 24) & 0xff;

				if (alpha != 255) return true;
			}
		}
		return false;
	}

	/**
	 * Copies characters outside 0x0600 to 0x06FF unchanged and hands each unbroken run inside that
	 * range to ArabicLigaturizer.arabic_shape, which writes into outBuffer. outOffset advances by
	 * the count it returns and only that many characters are kept; null or empty input gives an
	 * empty string.
	 */
	public String shapeArabic(String text) {
		if ((null == text) || (0 >= text.length())) return "";

		int inLength = text.length();
		char[] inBuffer = text.toCharArray();

		char[] outBuffer;
		outBuffer = new char[inLength];

		int inOffset = 0;
		int outOffset = 0;

		int lastSourceOffset = 0;
		int sourceOffset = 0;

		// Each pass copies one stretch of other characters, then shapes one run in the range; it
		// returns once the input is used up.
		while (true) {
			while ((inOffset < inLength) && (inBuffer[inOffset] < 0x0600 || inBuffer[inOffset] > 0x6FF)) {
				outBuffer[outOffset] = inBuffer[inOffset];
				inOffset++;
				outOffset++;
			}

			if (inOffset >= inLength) return new String(outBuffer, 0, outOffset);

			lastSourceOffset = inOffset;
			// sourceOffset ends one past the last character of the run.
			sourceOffset = inOffset + 1;

			while (sourceOffset < inLength && inBuffer[sourceOffset] >= 0x0600 && inBuffer[sourceOffset] <= 0x6FF) {
				sourceOffset++;
			}

			// The run length is passed as both the input length and the room given for output.
			outOffset += ArabicLigaturizer.arabic_shape(inBuffer, lastSourceOffset, sourceOffset - lastSourceOffset, outBuffer, outOffset, sourceOffset - lastSourceOffset, 0);

			// continue with the text after this Arabic run
			inOffset = sourceOffset;
		}
	}

	/**
	 * Reverses char by char, so "abc" becomes "cba"; null or empty input gives an empty string.
	 */
	public String reverse(String text) {
		if ((null == text) || (0 >= text.length())) return "";

		int inLength = text.length();
		char[] inBuffer = text.toCharArray();
		char[] outBuffer = new char[inLength];

		int left = inLength - 1;
		int right = 0;

		while (0 <= left) {
			outBuffer[right++] = inBuffer[left--];
		}
		return new String(outBuffer);
	}
}
