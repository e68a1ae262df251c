package com.renririx.ooxml.dmlrenderer;

import com.renririx.util.ImageCache;
import com.renririx.util.api.MultiFormatImageDecoder;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.hemf.draw.HemfGraphics;
import org.apache.poi.hemf.record.emf.HemfRecord;
import org.apache.poi.hemf.record.emf.HemfRecordType;
import org.apache.poi.hemf.usermodel.HemfPicture;

/**
 * Draws an enhanced metafile (EMF) picture; the records are read and played by POI's EMF reader.
 */
public class EmfImageRenderer {
	private HemfPicture picture = null;
	private final ImageCache log;

	public EmfImageRenderer(InputStream in, MultiFormatImageDecoder decoder, ImageCache log) {
		this.log = log;
		try {
			picture = new HemfPicture(in);
			picture.getHeader();
		} catch (RuntimeException e) {
			picture = null;
			if (log != null)
				log.log(1, "EMF picture could not be read: " + e);
		}
	}

	/** The size of the picture in points; 0 by 0 when it could not be read. */
	public Dimension2D getSize() {
		if (picture == null)
			return new java.awt.Dimension(0, 0);
		return picture.getSize();
	}

	/** Draws the picture into 0,0,width,height; returns 0 when drawn and 4 when not. */
	public int paint(Graphics2D g, float height, float width) {
		if (picture == null)
			return 4;
		try {
			// A picture that has drawing records of its own is played from them alone: the EMF+
			// records that a dual picture carries as well are not drawn at the picture's scale.
			boolean plain = false;
			for (Iterator it = picture.iterator(); it.hasNext() && !plain;) {
				HemfRecordType type = ((HemfRecord) it.next()).getEmfRecordType();
				plain = type != HemfRecordType.header && type != HemfRecordType.comment && type != HemfRecordType.eof;
			}
			if (!plain) {
				picture.draw(g, new Rectangle2D.Float(0, 0, width, height));
				return 0;
			}
			Rectangle2D bounds = picture.getHeader().getBoundsRectangle();
			AffineTransform saved = g.getTransform();
			g.scale(width / bounds.getWidth(), height / bounds.getHeight());
			g.translate(-bounds.getX(), -bounds.getY());
			HemfGraphics graphics = new HemfGraphics(g, bounds);
			graphics.setRenderState(HemfGraphics.EmfRenderState.EMF_ONLY);
			for (Iterator it = picture.iterator(); it.hasNext();)
				graphics.draw((HemfRecord) it.next());
			g.setTransform(saved);
			return 0;
		} catch (RuntimeException e) {
			if (log != null)
				log.log(1, "EMF picture could not be drawn: " + e);
			return 4;
		}
	}
}
