/*
 * Renders a placeable Windows metafile from a stream onto a Graphics2D. render checks the header
 * key and reads the bounding box and units per inch into fields and into RenderState. It then
 * walks the record list twice from the same start position: the first pass handles only
 * background-colour records, and the second dispatches each record code to a state update on
 * RenderState or to a drawing call. After each record the reader skips to the end computed from
 * the record's size, so a handler that reads fewer fields still leaves the reader aligned. Bitmap
 * records are unpacked into BitmapImage data and decoded through the MultiFormatImageDecoder as
 * BMP streams.
 */
package com.renririx.wmf;

import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.MultiFormatImageDecoderFailedException;
import com.renririx.util.images.BitmapImage;
import com.renririx.util.images.RasterImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class WmfRenderer {
	public ParseState reader;

	/**
	 * Header bounding box and units per inch, set by render; drawDibBits reuses them to build a
	 * DeviceContext. outputWidth and outputHeight hold render's target size truncated to int.
	 */
	int left, top, right, bottom, unitsPerInch, outputWidth, outputHeight;
	/**
	 * Holds the object table, the selected pen, brush and font, the colours and modes, and the
	 * window origin and extent that mapX and mapY use.
	 */
	RenderState objects = new RenderState();

	Graphics2D graphics = null;
	Rectangle2D bounds = null;
	InputStream input = null;
	/**
	 * Last background colour, or a fillRect colour that covered most of the output; drawDibBits
	 * receives it as the colour for masked pixels.
	 */
	Color currentColor = null;

	/**
	 * Only wraps the stream in a ParseState; nothing is read until render is called.
	 */
	public WmfRenderer(InputStream pinput, Graphics2D pgraphics, Rectangle2D pbounds) {

		input = pinput;
		reader = new ParseState(pinput);
		graphics = pgraphics;
		bounds = pbounds;
	}

	/**
	 * Converts bounds coordinates to output pixels with y flipped against the bounds height.
	 * Example: bounds 100x100, output 200x200, rectangle x=5 y=10 h=20: top becomes 100-30=70,
	 * then (70-1)*2=138, left becomes 5*2+1=11, and height becomes 40. A width or height of 1 or
	 * less is left unscaled.
	 */
	private void fillRect(float pleft, float ptop, float pwidth, float pheight, Color pcolor) {
		ptop = (int) (bounds.getHeight() - (ptop + pheight));
		pleft = (float) (pleft * (outputWidth / bounds.getWidth())) + 1;
		ptop = (float) ((ptop - 1) * (outputHeight / bounds.getHeight()));

		if (pwidth > 1f)
			pwidth = (float) (pwidth * (outputWidth / bounds.getWidth()));
		if (pheight > 1f)
			pheight = (float) (pheight * (outputHeight / bounds.getHeight()));
		graphics.setColor(pcolor);
		Rectangle2D.Float f = new Rectangle2D.Float(pleft, ptop, pwidth, pheight);
		graphics.fill(f);

		// Only a fill wider and taller than 90% of the output updates currentColor; with a
		// 200-pixel-wide output the scaled width must exceed 180.
		if (pwidth / outputWidth > 0.9 && pheight / outputHeight > 0.9) {
			currentColor = pcolor;
		}

	}

	/**
	 * The header must start with the placeable key, or an Exception is thrown before anything is
	 * drawn. The output size is truncated to int and used later by fillRect and drawText.
	 */
	public void render(MultiFormatImageDecoder pmfid, float pwidth, float pheight) throws IOException, Exception {
		this.outputWidth = (int) pwidth;
		this.outputHeight = (int) pheight;

		// placeable metafile key
		if (reader.readInt() != 0x9AC6CDD7)
			throw new Exception("Not a placeable windows metafile");

		// Discards the word after the key; the next four signed shorts are the bounding box.
		reader.readWord();
		left = reader.readShort();
		top = reader.readShort();
		right = reader.readShort();
		bottom = reader.readShort();

		// get the scale information

		unitsPerInch = reader.readWord();

		// Page size in points is extent divided by units per inch times 72; an extent of 1440 at
		// 1440 units per inch gives 72 points.
		float PointsPerInch = 72F;

		// page size in points

		objects.setPageWidth(((float) (right - left) / unitsPerInch) * PointsPerInch);

		objects.setPageHeight(((float) (bottom - top) / unitsPerInch) * PointsPerInch);

		// The window origin and extent start as the bounding box, so mapX and mapY work before any
		// SETWINDOWORG or SETWINDOWEXT record.
		objects.setWindowOrgX(left);
		objects.setWindowOrgY(top);
		objects.setWindowExtX(right - left);
		objects.setWindowExtY(bottom - top);

		// Skips the rest of the header (an int, a word and 18 bytes), leaving the reader on the
		// first record; that position is saved so the second pass can seek back to it.
		reader.readInt();
		reader.readWord();
		reader.skip(18);

		int loopStartPos = reader.position;

		// FIRST PASS THROUGH THE METAFILE: PAINT THE BACKGROUND

		while (true) { // exits on bad RecSize

			// Each record starts with its size in 16-bit words as an int, followed by a function
			// word. A size below 3 cannot even hold these two fields, so it ends the pass.
			int recordStartPos = reader.getPosition();
			int recordSize = reader.readInt();

			if (recordSize < 3)
				break; // exit on bad RecSize, end of metafile

			switch (reader.readWord()) {

			case 513: // META_SETBKCOLOR
				// Each background-colour record fills the whole bounds, so the last one wins;
				// because this happens in the first pass, every drawing in the second pass lands
				// on top of it.
				objects.setBkColor(reader.readColor());
				graphics.setColor(objects.getBkColor());
				currentColor = objects.getBkColor();
				graphics.setColor(currentColor);
				graphics.fill(bounds);
				break;

			}
			// Moves to the record end: size times 2 bytes minus the bytes already consumed. For a
			// record of 7 words, after reading 6 header bytes, 8 bytes are skipped.
			reader.skip(recordSize * 2 - (reader.getPosition() - recordStartPos));
		}

		// SECOND PASS THROUGH THE METAFILE: PAINT THE PAGE

		reader.seek(loopStartPos);

		while (true) { // exits on bad RecordSize

			int recordStartPosP = reader.getPosition();
			int recordSizeP = reader.readInt();

			if (recordSizeP < 3)
				break; // exit on bad RecordSize

			int recordCode = reader.readWord();

			switch (recordCode) { // function

			case 30: // META_SAVEDC
				objects.saveDC();
				break;

			case 247: // META_CREATEPALETTE
			case 322: // META_DIBCREATEPATTERNBRUSH
			case 1791: // META_CREATEREGION
				// These records add a bare MetafileObject to the object table without reading
				// their parameters.
				objects.addObject(new MetafileObject());
				break;

			case 258: // META_SETBKMODE
				objects.setBkMode(reader.readWord());
				break;

			case 262: // META_SETPOLYFILLMODE
				objects.setPolyFillMode(reader.readWord());
				break;

			case 295: { // META_RESTOREDC
				int savedDC = reader.readShort();
				objects.restoreDC(savedDC);
				break;
			}

			case 301: { // META_SELECTOBJECT
				int objectIndex = reader.readWord();
				objects.selectObject(objectIndex, graphics);
				break;
			}

			case 302: // META_SETTEXTALIGN
				objects.setTextAlign(reader.readWord());
				break;

			case 496: { // META_DELETEOBJECT
				int objectIndex = reader.readWord();
				objects.deleteObject(objectIndex);
				break;
			}

			case 521: // META_SETTEXTCOLOR
				objects.setTextColor(reader.readColor());
				break;

			case 523: { // META_SETWINDOWORG
				// Parameters are read y before x here and in the other point records.
				int y2 = reader.readShort();
				int x2 = reader.readShort();
				objects.setWindowOrgY(y2);
				objects.setWindowOrgX(x2);

				break;
			}

			case 524: { // META_SETWINDOWEXT
				int y2 = reader.readShort();
				int x2 = reader.readShort();
				objects.setWindowExtY(y2);
				objects.setWindowExtX(x2);
				break;
			}

			case 531: { // META_LINETO
				int y2 = reader.readShort();
				int x2 = reader.readShort();
				Point oldPoint = objects.getCurrentPoint();
				// Both ends pass through mapX and mapY. The current point is then moved so the
				// next LINETO continues from here.
				graphics.drawLine((int) objects.mapX(oldPoint.x), (int) objects.mapY(oldPoint.y),
						(int) objects.mapX(x2), (int) objects.mapY(y2));
				objects.setCurrentPoint(new Point(x2, y2));
				break;
			}

			case 532: { // META_MOVETO
				int y2 = reader.readShort();
				Point newPoint = new Point(reader.readShort(), y2);
				objects.setCurrentPoint(newPoint);
				break;
			}

			case 762: { // META_CREATEPENINDIRECT
				// The graphics colour is set from each new pen or brush. POLYLINE and LINETO set
				// no colour of their own, so they draw in whatever colour graphics last holds.
				BrushObject pen = new BrushObject();
				pen.read(reader);
				objects.addObject(pen);
				graphics.setColor(pen.getColor());

				break;
			}

			case 763: { // META_CREATEFONTINDIRECT

				FontObject newFont = new FontObject();

				newFont.read(reader);
				objects.addObject(newFont);

				break;
			}

			case 764: { // META_CREATEBRUSHINDIRECT
				DocumentContext brush = new DocumentContext();
				brush.read(reader);
				objects.addObject(brush);
				graphics.setColor(brush.getColor());
				break;
			}

			case 804: { // META_POLYGON

				// The even-odd path is built only if isDrawSkipped allows it; a skipped record
				// leaves its points unread, and the record-end skip realigns the reader.
				GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

				if (isDrawSkipped(false))
					break;

				// The first point is read even when the count is 0 or 1. The path is then
				// explicitly closed back to that point.
				int pointCount = reader.readWord();
				int firstX = reader.readShort();
				int firstY = reader.readShort();
				path.moveTo(objects.mapX(firstX), objects.mapY(firstY));
				for (int i = 1; i < pointCount; i++) {
					int pointX = reader.readShort();
					int pointY = reader.readShort();
					path.lineTo(objects.mapX(pointX), objects.mapY(pointY));
				}
				path.lineTo(objects.mapX(firstX), objects.mapY(firstY));

				path.closePath();
				// The selected brush fills when isFilled holds; the pen outlines unless its style
				// is 5.
				BrushObject pen = objects.getPen();
				boolean nullPen = pen.getStyle() == 5;
				if (objects.isFilled()) {
					graphics.setColor(objects.getBrush().getColor());
					graphics.fill(path);
				}
				if (!nullPen) {
					graphics.setColor(pen.getColor());
					graphics.draw(path);
				}

				break;
			}

			case 805: { // META_POLYLINE

				// No isDrawSkipped check, fill or close: the open path is stroked in the current
				// graphics colour.
				GeneralPath path = new GeneralPath();

				int pointCount = reader.readWord();
				int firstX = reader.readShort();
				int firstY = reader.readShort();
				path.moveTo(objects.mapX(firstX), objects.mapY(firstY));
				for (int i = 1; i < pointCount; i++) {
					int pointX = reader.readShort();
					int pointY = reader.readShort();
					path.lineTo(objects.mapX(pointX), objects.mapY(pointY));
				}
				graphics.draw(path);

				break;
			}

			case 1046: // META_INTERSECTCLIPRECT
				objects.mapY(reader.readShort());
				objects.mapX(reader.readShort());
				objects.mapY(reader.readShort());
				objects.mapX(reader.readShort());
				break;

			case 1048: // META_ELLIPSE
				if (isDrawSkipped(objects.isFilled()))
					break;
				reader.readShort();
				reader.readShort();
				reader.readShort();
				reader.readShort();
				break;

			case 1051: { // META_RECTANGLE
				if (isDrawSkipped(true))
					break;
				float top = objects.mapY(reader.readShort());
				float left = objects.mapX(reader.readShort());
				float bottom = objects.mapY(reader.readShort());
				float right = objects.mapX(reader.readShort());
				GeneralPath pth = new GeneralPath();
				// right + (left - right) equals left, so the path visits (right,top), (left,top),
				// (left,bottom), (right,bottom) and back to (right,top).
				pth.moveTo(right, top);
				pth.lineTo(right + (left - right), top);
				pth.lineTo(right + (left - right), top + (bottom - top));
				pth.lineTo(right, top + (bottom - top));
				pth.lineTo(right, top);
				pth.closePath();
				BrushObject pen = objects.getPen();
				boolean nullPen = pen.getStyle() == 5;
				if (objects.isFilled()) {
					graphics.setColor(objects.getBrush().getColor());
					graphics.fill(pth);
				}
				if (!nullPen) {
					graphics.setColor(pen.getColor());
					graphics.draw(pth);
				}
				break;
			}

			case 1313: { // META_TEXTOUT

				String someText = "";

				// Reads up to charCount bytes and stops at a zero byte. The text is decoded as
				// Cp1252, falling back to the platform charset.
				int charCount = reader.readWord();

				int _rawTextLength = charCount;

				byte[] b9 = new byte[_rawTextLength];
				int len;

				for (len = 0; len < _rawTextLength; len++) {
					byte bt = (byte) reader.readByte();
					if (bt == 0)
						break;
					b9[len] = bt;
				}

				try {
					someText = new String(b9, 0, len, "Cp1252");
				} catch (UnsupportedEncodingException ex) {
					someText = new String(b9, 0, len);
				}

				// (charCount + 1) & 0xFFFE rounds the string length up to even: with 5 characters
				// and no zero byte, 6 - 5 = 1 padding byte is skipped before the coordinates.
				reader.skip(((charCount + 1) & 0xFFFE) - len);

				// y is read first. The raw record coordinates go to drawText, which scales them
				// itself.
				int y = reader.readShort();
				drawText(reader.readShort(), y, 0, 0, 0, 0, 0, someText);

				break;
			}

			case 1336: { // META_POLYPOLYGON

				GeneralPath path = new GeneralPath();

				if (isDrawSkipped(false))
					break;

				// All polygon counts come first, then each polygon's points. Every sub-polygon is
				// closed to its own first point within one path, which uses GeneralPath's default
				// non-zero winding rule.
				int numOfPolygons = reader.readWord();
				int polyCounts[] = new int[numOfPolygons];
				for (int i = 0; i < polyCounts.length; i++)
					polyCounts[i] = reader.readWord();
				for (int i = 0; i < polyCounts.length; i++) {
					int npoly = polyCounts[i];

					int firstX = reader.readShort();
					int firstY = reader.readShort();
					path.moveTo(objects.mapX(firstX), objects.mapY(firstY));
					for (int j = 1; j < npoly; j++) {
						int pointX = reader.readShort();
						int pointY = reader.readShort();
						path.lineTo(objects.mapX(pointX), objects.mapY(pointY));
					}
					path.lineTo(objects.mapX(firstX), objects.mapY(firstY));
				}

				path.closePath();
				BrushObject pen = objects.getPen();
				boolean nullPen = pen.getStyle() == 5;
				if (objects.isFilled()) {
					graphics.setColor(objects.getBrush().getColor());
					graphics.fill(path);
				}
				if (!nullPen) {
					graphics.setColor(pen.getColor());
					graphics.draw(path);
				}

				break;
			}

			case 1564: { // META_ROUNDRECT
				if (isDrawSkipped(true))
					break;
				// Corner sizes become mapped lengths by subtracting the mapping of 0, which
				// cancels the window origin. Reading them first positions the reader on the
				// rectangle fields.
				float cornerHeight = objects.mapY(0) - objects.mapY(reader.readShort());
				float cornerWidth = objects.mapX(reader.readShort()) - objects.mapX(0);
				float top = objects.mapY(reader.readShort());
				float left = objects.mapX(reader.readShort());
				float bottom = objects.mapY(reader.readShort());
				float right = objects.mapX(reader.readShort());
				GeneralPath pth = new GeneralPath();
				pth.moveTo(right, top);
				pth.lineTo(right + (left - right), top);
				pth.lineTo(right + (left - right), top + (bottom - top));
				pth.lineTo(right, top + (bottom - top));
				pth.lineTo(right, top);
				pth.closePath();
				BrushObject pen = objects.getPen();
				DocumentContext brush = objects.getBrush();
				if (objects.isFilled()) {
					graphics.setColor(brush.getColor());
					graphics.fill(pth);
				}
				if (pen.getStyle() != 5) {
					graphics.setColor(pen.getColor());
					graphics.draw(pth);
				}
				break;
			}

			case 1565: { // META_PATBLT
				// The raster operation is two shorts, low word first. Only a low word of 33 draws
				// anything, and fillRect converts through the bounds rather than through mapX and
				// mapY.
				int ropLow = reader.readShort();
				reader.readShort();
				int height = reader.readShort();
				int width = reader.readShort();
				int y = reader.readShort();
				int x = reader.readShort();
				switch (ropLow) {
				case 33: // low word of PATCOPY
					fillRect(x, y, width, height, objects.brush.getColor());
					break;
				default:
					break;
				}
				break;
			}

			case 2071: { // META_ARC

				if (isDrawSkipped(objects.isFilled()))
					break;

				float arcTop = objects.mapY(reader.readShort());
				float arcLeft = objects.mapX(reader.readShort());
				float arcBottom = objects.mapY(reader.readShort());
				float arcRight = objects.mapX(reader.readShort());
				float yEnd2 = objects.mapY(reader.readShort());
				float xEnd2 = objects.mapX(reader.readShort());
				float yStart2 = objects.mapY(reader.readShort());
				float xStart2 = objects.mapX(reader.readShort());

				float cx = (xEnd2 + xStart2) / 2;
				float cy = (yStart2 + yEnd2) / 2;
				float startAngle = angleDegrees(cx, cy, arcRight, arcBottom);
				float endAngle2 = angleDegrees(cx, cy, arcLeft, arcTop);
				float sweepAngle = endAngle2 - startAngle;
				if (sweepAngle <= 0)
					sweepAngle += 360;

				break;
			}

			case 2074: { // META_PIE

				if (isDrawSkipped(objects.isFilled()))
					break;

				float arcTop = objects.mapY(reader.readShort());
				float arcLeft = objects.mapX(reader.readShort());
				float arcBottom = objects.mapY(reader.readShort());
				float arcRight = objects.mapX(reader.readShort());
				float yEnd2 = objects.mapY(reader.readShort());
				float xEnd2 = objects.mapX(reader.readShort());
				float yStart2 = objects.mapY(reader.readShort());
				float xStart2 = objects.mapX(reader.readShort());
				float cx = (xEnd2 + xStart2) / 2;
				float cy = (yStart2 + yEnd2) / 2;
				float startAngle = angleDegrees(cx, cy, arcRight, arcBottom);
				float endAngle2 = angleDegrees(cx, cy, arcLeft, arcTop);
				float sweepAngle = endAngle2 - startAngle;
				if (sweepAngle <= 0)
					sweepAngle += 360;

				// store Bezier curve parameters
				ArrayList arcCurves = arcToCurves(xStart2, yEnd2, // x1 and y1
						xEnd2, yStart2, // x2 and y2
						startAngle, sweepAngle);

				if (arcCurves.isEmpty())
					break;

				float f[] = (float[]) arcCurves.get(0);

				break;
			}

			case 2096: { // META_CHORD

				if (isDrawSkipped(objects.isFilled()))
					break;

				float arcTop = objects.mapY(reader.readShort());
				float arcLeft = objects.mapX(reader.readShort());
				float arcBottom = objects.mapY(reader.readShort());
				float arcRight = objects.mapX(reader.readShort());
				float yEnd2 = objects.mapY(reader.readShort());
				float xEnd2 = objects.mapX(reader.readShort());
				float yStart2 = objects.mapY(reader.readShort());
				float xStart2 = objects.mapX(reader.readShort());

				float cx = (xEnd2 + xStart2) / 2;
				float cy = (yStart2 + yEnd2) / 2;
				float startAngle = angleDegrees(cx, cy, arcRight, arcBottom);
				float endAngle2 = angleDegrees(cx, cy, arcLeft, arcTop);
				float sweepAngle = endAngle2 - startAngle;

				if (sweepAngle <= 0) {
					sweepAngle += 360;
				}

				ArrayList arcCurves = arcToCurves(xStart2, yEnd2, // x1 and y1
						xEnd2, yStart2, // x2 and y2
						startAngle, sweepAngle);

				if (arcCurves.isEmpty())
					break;

				float f[] = (float[]) arcCurves.get(0);

				break;
			}

			case 2368: // META_DIBBITBLT

				// drawDibBits reads the rest of the record itself, using the size in words.
				drawDibBits(recordSizeP, pmfid, currentColor);

				break;

			case 2610: { // META_EXTTEXTOUT

				String someText1 = "";
				int fuOption = 0, cbCount = 0, rclLeft = 0, rclTop = 0, rclRight = 0, rclBottom = 0;
				byte[] b1;

				// Fields come as y, x, byte count and options. The clip rectangle is present only
				// when a bit of 6 is set in the options.
				int y = reader.readShort();
				int x2 = reader.readShort();
				cbCount = reader.readWord();
				fuOption = reader.readWord();

				rclLeft = rclTop = rclRight = rclBottom = 0;

				// ETO_OPAQUE or ETO_CLIPPED
				if ((fuOption & 6) != 0) {
					rclLeft = reader.readShort();
					rclTop = reader.readShort();
					rclRight = reader.readShort();
					rclBottom = reader.readShort();
				}

				int _rawTextLength1 = cbCount;

				b1 = new byte[_rawTextLength1];

				int len;
				for (len = 0; len < _rawTextLength1; len++) {
					byte bt = (byte) reader.readByte();
					if (bt == 0)
						break;
					b1[len] = bt;
				}

				try {
					someText1 = new String(b1, 0, len, "Cp1252");
				} catch (UnsupportedEncodingException ex) {
					someText1 = new String(b1, 0, len);
				}

				drawText(x2, y, fuOption, rclLeft, rclTop, rclRight, rclBottom, someText1);

				break;
			}

			case 2881: // META_DIBSTRETCHBLT
			case 3907: // META_STRETCHDIB

				// Both records share drawDibRecord, which reads one extra word only for
				// STRETCHDIB.
				drawDibRecord(pmfid, recordSizeP, recordCode, recordStartPosP);

				break;

			} // end record-code switch

			reader.skip(recordSizeP * 2 - (reader.getPosition() - recordStartPosP));

		} // end of do-forever record loop

	}

	/**
	 * Skips the raster int, the extra STRETCHDIB word and four source shorts. It then reads the
	 * destination height and width as mapped lengths, followed by the destination y and x.
	 */
	private void drawDibRecord(MultiFormatImageDecoder pmfid, int recordSizeP, int recordCode,
			int recordStartPosP) throws IOException {
		reader.readInt();

		if (recordCode == 3907) { // META_STRETCHDIB
			reader.readWord();
		}
		reader.readShort();
		reader.readShort();
		reader.readShort();
		reader.readShort();

		float height = objects.mapY(reader.readShort()) - objects.mapY(0);
		float width = objects.mapX(reader.readShort()) - objects.mapX(0);

		float y = objects.mapY(reader.readShort());
		float x = objects.mapX(reader.readShort());

		// Whatever remains of the record is bitmap data. The 14-byte header built by
		// BitmapImage.createFileHeader(fsize) is placed in front so the decoder receives a
		// complete BMP stream.
		int fsize = recordSizeP * 2 - (reader.getPosition() - recordStartPosP);
		try {
			byte[] b = new byte[fsize + 14];
			// prefix the bitmap data with a 14 byte file header
			BitmapImage.createFileHeader(fsize).read(b, 0, 14);
			for (int i = 0; i < fsize; i++) {
				b[i + 14] = (byte) reader.readByte();
			}
			InputStream is = new ByteArrayInputStream(b);

			BufferedImage img = decodeBmp(pmfid, is);

			// The whole source image is scaled into the destination rectangle from (x,y) to
			// (x+width, y+height). Any exception is swallowed, and render's record-end skip
			// realigns the reader.
			graphics.drawImage(img, (int) x, (int) y, (int) (x + width), (int) (y + height), 0, 0,
					img.getWidth(null), img.getHeight(null), null);

		} catch (Exception e) {
		}
	}

	/**
	 * Reads every word of the record after its three header words into shorts, so render's later
	 * skip is zero. Records shorter than 8 words are ignored.
	 */
	private void drawDibBits(int recordSize, MultiFormatImageDecoder pmfid, Color pcolor) throws IOException {

		short buffer[] = new short[recordSize - 3];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = (short) reader.readShort();

		if (buffer.length < 8)
			return;

		int offset = 0;
		int destX;
		int windowExtX;
		int windowExtY;
		int winWidth;
		int winHeight;

		// With offset -2, buffer[6 + offset] is buffer[4]. The destination fields are read from
		// there, and the bitmap header from offset 8.
		offset = -2;

		winWidth = right - left;
		winHeight = bottom - top;

		windowExtX = (int) (((float) winWidth / unitsPerInch) * 72f);
		windowExtY = (int) (((float) winHeight / unitsPerInch) * 72f);

		// Maps header units to points: the window is the bounding box and the viewport is the page
		// size in points. With bounds 0..1440 at 1440 units per inch, x=720 maps to 720*72/1440 =
		// 36.
		DeviceContext dc = new DeviceContext(winWidth, winHeight, left, top);
		dc.setViewportExtX(windowExtX);
		dc.setViewportExtY(windowExtY);

		int destY = dc.mapY(buffer[6 + offset]);
		destX = dc.mapX(buffer[7 + offset]);
		dc.mapY(buffer[8 + offset]);
		int srcWidth = dc.mapX(buffer[9 + offset]);

		// raster operation
		int ro = (buffer[1] << 16) + buffer[0];

		switch (ro) {

		case 8913094: { // SRCAND
			RasterImage d = new BitmapImage();
			decodeDibRecord(offset + 10, buffer, d);

			// skip the 56 bytes before the pixel data
			int pos = 56;

			// Colour bytes are taken from byte 56 onward. Pixels where the decoded mask is 0 get
			// that byte triple; others get pcolor, and stay unset when pcolor is null.
			RasterImage imgData = new BitmapImage(d.getWidth(), d.getHeight());
			int k = 0;

			for (int y = 0; y < d.getHeight(); y++) {
				for (int x = 0; x < d.getWidth(); x++) {
					int r = dibByte(buffer, pos++);
					int g = dibByte(buffer, pos++);
					int bb = dibByte(buffer, pos++);
					k += 3;
					switch (d.getPixel(x, y)) {
					case 0:
						imgData.setPixel(x, d.getHeight() - 1 - y, r, g, bb);
						break;
					default:
						if (pcolor != null) {
							imgData.setPixel(x, d.getHeight() - 1 - y, pcolor.getBlue(), pcolor.getGreen(),
									pcolor.getRed());
						}
						break;
					}
				}
				// k counts the bytes consumed, and each row is padded up to a multiple of 4; a
				// 5-pixel row uses 15 bytes, so 1 padding byte is skipped.
				while (k % 4 > 0) {
					pos++;
					k++;
				}
			}
			if (imgData != null) {
				BufferedImage img = decodeBmp(pmfid, imgData.toInputStream());
				// The y axis is flipped about the bounds height for the draw only; the saved
				// transform is restored so later records are unaffected.
				AffineTransform oldTransform = graphics.getTransform();
				graphics.translate(0, (bottom - top));
				graphics.scale(1, -1);
				graphics.drawImage(img, srcWidth, (bottom - top) / 2, destX, destY, null);
				graphics.setTransform(oldTransform);
			}
			break;
		}
		case 13369376: // SRCCOPY
			RasterImage d = new BitmapImage();
			decodeDibRecord(offset + 10, buffer, d);
			if (d != null) {
				BufferedImage img = decodeBmp(pmfid, d.toInputStream());
				AffineTransform oldTransform = graphics.getTransform();
				graphics.translate(0, (bottom - top));
				graphics.scale(1, -1);
				graphics.drawImage(img, srcWidth, (bottom - top) / 2, destX, destY, null);
				graphics.setTransform(oldTransform);
			}
			break;

		}
	}

	/**
	 * The stream's hashCode is passed as the decoder key. A decoder failure or IOException yields
	 * null.
	 */
	private BufferedImage decodeBmp(MultiFormatImageDecoder pmfid, InputStream is) {
		BufferedImage img = null;
		try {
			img = pmfid.getBufferedImage(is, is.hashCode(), "image/bmp", null);
		} catch (MultiFormatImageDecoderFailedException ex) {
		} catch (IOException ex) {
		}
		return img;
	}

	/**
	 * x and y are scaled from bounds units to output pixels by the same ratios fillRect uses.
	 */
	public void drawText(int x, int y, int etoOption, int rclLeft, int rclTop, int rclRight, int rclBottom,
			String someText) {

		x = (int) ((x) * (outputWidth / bounds.getWidth()));
		y = (int) ((y) * (outputHeight / bounds.getHeight()));
		FontObject newFont = objects.getFont();

		objects.mapX(x);
		objects.mapY(y);

		float angle = objects.mapX(newFont.getEscapement());

		float sinA = (float) Math.sin(angle);
		float cosA = (float) Math.cos(angle);

		newFont.getHeight(objects);

		objects.getTextAlign();
		float xPos = 0, yPos = 0, dx = 10, dy = 10;

		if (objects.getBkMode() == 2) { // OPAQUE
			objects.getBkColor();
		}

		objects.getTextColor();

		// The graphics y axis is flipped about the bounds height for the draw and restored at the
		// end.
		AffineTransform oldTransform = graphics.getTransform();
		graphics.translate(0, bounds.getHeight());
		graphics.scale(1, -1);

		int style = Font.PLAIN;

		// A plain-style Font is built from the selected font's face name and its height rounded to
		// an int, and the text is drawn in the text colour.
		Font xxfont = (new Font(newFont.getFaceName(), style, Math
				.round(newFont.getHeight(objects))));
		graphics.setFont(xxfont);

		graphics.setColor(objects.getTextColor());
		graphics.drawString(someText, x, y);

		if (newFont.isUnderline()) { // underline
		}

		if (newFont.isStrikeout()) { // strikeout
		}

		graphics.setTransform(oldTransform);
	}

	/**
	 * Returns true only when the pen style is 5 and the brush does not paint. A brush paints if
	 * its style is 0, or its style is 2 with background mode 2 (OPAQUE). Example: pen style 5 and
	 * a style-2 brush in mode 1 is skipped.
	 */
	public boolean isDrawSkipped(boolean filled) {

		BrushObject pen = objects.getPen();
		DocumentContext brush = objects.getBrush();
		boolean nullPen = pen.getStyle() == 5;
		int brushStyle = brush.getStyle();
		boolean solidBrush = brushStyle == 0;
		boolean hatchedBrush = brushStyle == 2;
		boolean brushPaints = solidBrush || (hatchedBrush && objects.getBkMode() == 2);

		if (nullPen && !(brushPaints))
			return true;
		return false;
	}

	/**
	 * atan2 is shifted into the range [0, 360): a point directly below the centre at (cx, cy-1)
	 * gives -π/2, which becomes 3π/2, or 270 degrees.
	 */
	static float angleDegrees(float cx, float cy, float x, float y) {

		double angle = Math.atan2(y - cy, x - cx);
		if (angle < 0) {
			angle += 2 * Math.PI;
		}
		return (float) (angle / Math.PI * 180);
	}

	/**
	 * Reads a bitmap header and pixel data from the short buffer at offset into poutAlpha,
	 * returning early and leaving it unfilled on any failed check.
	 */
	private void decodeDibRecord(int offset, short buffer[], RasterImage poutAlpha) {
		if (offset < 0 || buffer.length < offset + 20)
			return;
		short width = buffer[offset + 2];
		short height = buffer[offset + 4];
		// Width and height come from buffer[offset+2] and buffer[offset+4] and must be positive.
		// Width times height times the bit count must fit within the buffer's 16 bits per short.
		if (width <= 0 || height <= 0
				|| (long) width * height * Math.max((int) buffer[offset + 7], 1) > (long) buffer.length * 16)
			return;

		poutAlpha.setSize(width, height);
		int alphaWidth = width;
		int alphaHeight = height;

		int pixelcount = width * height;
		int b1;
		int bitcount = buffer[offset + 7];
		int ncolours = 0;
		// The first header word must equal 0x28 with a zero second word, and buffer[offset+6] must
		// be 1. Bit counts other than 1, 4 or 8 go to createDibImage.
		if (buffer[offset + 0] != 0x28 || buffer[offset + 1] != 0x0)
			return;
		if (buffer[offset + 6] != 1)
			return;

		switch (bitcount) {
		case 1:
			ncolours = 2;
			break;
		case 4:
			ncolours = 16;
			break;
		case 8:
			ncolours = 256;
			break;
		default:
			createDibImage(offset, buffer, width, height, poutAlpha);
			return;
		}

		if (buffer[offset + 8] != 0 || buffer[offset + 9] != 0)
			return;
		// A nonzero count at offset+16 replaces the count implied by the bit depth, but the
		// palette must still fit inside the buffer.
		if (buffer[offset + 16] != 0)
			ncolours = buffer[offset + 16];
		if (ncolours < 0 || offset + 20 + ncolours * 2 > buffer.length)
			return;

		// The table is at least 1 << bitcount long, so any pixel index of that depth is in range
		// even when fewer colours are listed.
		int c[] = new int[Math.max(ncolours, 1 << bitcount)];
		for (int i = 0; i < ncolours; i++) {
			// Each entry is two shorts: the second goes to bits 16 and up, the first supplies bits
			// 0-15 as unsigned bytes. If the second short is in 0..255, subtracting 2^24 sets the
			// top byte to 0xFF, so 0x0012ABCD becomes 0xFF12ABCD.
			c[i] = buffer[offset + 21 + 2 * i] << 16;
			b1 = highByte(buffer[offset + 20 + 2 * i]);
			c[i] += b1 << 8;
			b1 = lowByte(buffer[offset + 20 + 2 * i]);
			c[i] += b1;
			c[i] -= 16777216;
		}

		offset = offset + 20 + ncolours * 2;
		// Words per row are rounded up to an even count; for 4 bits and width 10, ((10+3)/4 + 1) &
		// ~1 = 4 words.
		int rowWords;
		if (bitcount == 1)
			rowWords = ((width + 15) / 16) * 2;
		else if (bitcount == 4)
			rowWords = ((width + 3) / 4 + 1) & ~1;
		else
			rowWords = ((width + 1) / 2 + 1) & ~1;
		if ((long) offset + (long) rowWords * height > buffer.length)
			return;
		int out[] = new int[pixelcount];

		int x = 0;
		int y = 0;
		int word;

		switch (bitcount) {
		case 1:
			word = 0;
			for (y = height - 1; y >= 0; y--) {

				for (x = 0; x < width; x += 16) {
					word++;
					int i = buffer[word - 1 + offset];
					if (i < 0)
						i += 65536;
					// Bytes are swapped so the first stored byte is tested from bit 0x8000 down. A
					// 0 bit gives opaque black, a 1 bit opaque white; the palette is ignored.
					i = (i >> 8) | (i << 8);
					for (int xx = 0; (xx + x) < width && xx < 16; xx++) {
						out[y * width + x + xx] = (i & 0x8000) == 0 ? 0xff000000 : 0xffffffff;
						i <<= 1;
					}
				}
				// After each row an odd word count is rounded up, keeping every row on a 4-byte
				// boundary.
				if (word % 2 != 0)
					word++;
			}
			poutAlpha.setSize(alphaWidth, alphaHeight);
			for (x = 0; x < alphaWidth; x++) {
				for (y = 0; y < alphaHeight; y++) {
					// out is filled from the last row upward and copied with rows flipped again,
					// so the first row in the buffer lands in row 0 of poutAlpha.
					int v = out[x + y * alphaWidth];
					poutAlpha.setPixel(x, alphaHeight - 1 - y, v & 0xff, (v & 0xff00) >> 8, (v & 0xff0000) >> 16);
				}
			}
			break;

		case 4:
			word = 0;
			int v = 0;

			for (y = height - 1; y >= 0; y--) {
				for (x = 0; x < width; x++) {
					// Four pixels per word: both nibbles of the low byte, high nibble first, then
					// both nibbles of the high byte.
					switch (x % 4) {
					case 0:
						word++;
						v = (lowByte(buffer[word - 1 + offset])) >>> 4;
						break;
					case 1:
						v = (lowByte(buffer[word - 1 + offset])) & 15;
						break;
					case 2:
						v = (highByte(buffer[word - 1 + offset])) >>> 4;
						break;
					case 3:
						v = (highByte(buffer[word - 1 + offset])) & 15;
						break;
					}
					out[y * width + x] = c[v];
				}
				if (word % 2 != 0)
					word++;
			}
			break;

		case 8:
			word = 0;
			v = 0;
			for (y = height - 1; y >= 0; y--) {
				for (x = 0; x < width; x++) {
					switch (x % 2) {
					case 0:
						word++;
						v = lowByte(buffer[word - 1 + offset]);
						break;
					case 1:
						v = highByte(buffer[word - 1 + offset]);
						break;
					}
					out[y * width + x] = c[v];
				}
				if (word % 2 != 0)
					word++;
			}
			break;

		}
		if (bitcount != 1) {
			for (x = 0; x < alphaWidth; x++) {
				for (y = 0; y < alphaHeight; y++) {
					int v = out[x + y * alphaWidth];
					poutAlpha.setPixel(x, alphaHeight - 1 - y, v & 0xff, (v & 0xff00) >> 8, (v & 0xff0000) >> 16);
				}
			}
		}
	}

	private Image createDibImage(int offset, short buffer[], int width, int height,
			RasterImage poutAlpha) {
		Image img = null;
		try {
			byte pixbuf[] = new byte[width * (height + 1) * 3];
			int pixPtr = 0;
			for (int i = 28; i < buffer.length; i++) {
				pixbuf[pixPtr++] = (byte) (buffer[i] & 255);
				pixbuf[pixPtr++] = (byte) ((buffer[i] >> 8) & 255);
			}

			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			img = bi;
			pixPtr = 0;
			for (int ha = (height - 1); ha > -1; ha--) {
				for (int i = 0; i < width; i++) {
					int b1 = pixbuf[pixPtr++] & 255;
					int b2 = pixbuf[pixPtr++] & 255;
					int b3 = pixbuf[pixPtr++] & 255;
					bi.setRGB(i, ha, (b1 + (b2 << 8) + (b3 << 16)));
					poutAlpha.setPixel(i, ha, b1, b2, b3);
				}
				while ((pixPtr % 4) > 0)
					pixPtr++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return img;
	}

	/**
	 * Returns the upper 8 bits of a 16-bit value as 0..255. Non-positive inputs go through the
	 * complement: -2 (0xFFFE) gives ~(-2)=1, 1>>>8=0, -1-0=-1, and -1+256=255.
	 */
	private int highByte(int intData) {
		byte bData;
		if (intData > 0) {
			bData = (byte) (intData / 256);
		} else
			bData = (byte) (-1 - (byte) (~intData >>> 8));

		if (bData < 0) {
			return bData + 256;
		}
		return bData;

	}

	/**
	 * Byte pos in the short array: even positions take the low byte and odd positions the high
	 * byte, so pos 5 is buffer[2] >> 8. Positions past the end read as 0.
	 */
	private int dibByte(short buffer[], int pos) {
		if (pos / 2 >= buffer.length)
			return 0;
		return (buffer[pos / 2] >> ((pos % 2) * 8)) & 255;
	}

	/**
	 * Returns the lower 8 bits as 0..255. For -2, ~(-2) & 255 = 1, -1-1 = -2, and -2+256 = 254;
	 * for 0 the complement path also gives 0.
	 */
	private int lowByte(int intData) {
		byte bData;
		if (intData > 0) {
			bData = (byte) (intData % 256);
		} else
			bData = (byte) (-1 - (byte) (~intData & 255));

		if (bData < 0) {
			return bData + 256;
		}
		return bData;
	}

	/**
	 * Approximates an elliptic arc with cubic Bezier segments of at most 90 degrees each. Each
	 * list entry holds 8 floats: start point, two control points, end point.
	 */
	public static ArrayList arcToCurves(float x1, float y1, // Starting point
			float x2, float y2, // Ending point
			float startAngle, float sweepAngle) {

		// The corners are swapped so that x1 <= x2 and y1 >= y2. The semi-axis b therefore comes
		// out zero or negative, and points are placed at q2 - b*sin.
		float a, b, q1, q2;

		// brief initialization of needed parameters
		if (x1 > x2) {
			a = x1;
			x1 = x2;
			x2 = a;
		}
		if (y2 > y1) {
			a = y1;
			y1 = y2;
			y2 = a;
		}

		// center of arc
		q1 = (x1 + x2) / 2;
		q2 = (y1 + y2) / 2;

		// axis dimensions
		a = (x2 - x1) / 2;
		b = (y2 - y1) / 2;

		int pointCount;
		float theta;

		// A larger sweep is split into equal parts: 200 degrees gives ceil(200/90) = 3 segments of
		// about 66.7 degrees.
		if (Math.abs(sweepAngle) <= 90f) {
			theta = sweepAngle;
			pointCount = 1;
		} else {
			pointCount = (int) Math.ceil(Math.abs(sweepAngle) / 90f);
			theta = sweepAngle / pointCount;
		}

		float halfTheta = (float) (theta * Math.PI / 360);
		// halfTheta is half the segment angle in radians (theta*π/360). For 90 degrees,
		// 4/3*(1-cos(π/4))/sin(π/4) ≈ 0.5523 times the semi-axes.
		float bcp = (float) Math.abs(4.0 / 3 * (1 - Math.cos(halfTheta)) / Math.sin(halfTheta));
		float sinAngle, cosAngle, angle;
		ArrayList bezierArray = new ArrayList();

		// compute start and end bezier control points and end points for each
		// curve
		for (int i = 0; i < pointCount; i++) {
			// start angle for this point
			angle = (float) ((startAngle + i * theta) * Math.PI / 180);
			// end angle for this point
			float angle2 = (float) ((startAngle + (i + 1) * theta) * Math.PI / 180);
			cosAngle = (float) Math.cos(angle);
			float cosAngle2 = (float) Math.cos(angle2);
			sinAngle = (float) Math.sin(angle);
			float sinAngle2 = (float) Math.sin(angle2);

			float x, y, newx, newy, a1, b1;

			// compute bezier control points
			if (theta > 0) {
				// start bezier control point
				x = q1 + a * cosAngle;
				// The control points are offset along the tangent, and the theta > 0 and theta < 0
				// branches mirror the offset direction.
				y = q2 - b * sinAngle;
				newx = q1 + a * (cosAngle - bcp * sinAngle);
				newy = q2 - b * (sinAngle + bcp * cosAngle);
				a1 = q1 + a * (cosAngle2 + bcp * sinAngle2);
				b1 = q2 - b * (sinAngle2 - bcp * cosAngle2);

				bezierArray.add(new float[] { x, y, newx, newy, a1, b1, q1 + a * cosAngle2, q2 - b * sinAngle2 });

			} else {
				x = q1 + a * cosAngle;
				y = q2 - b * sinAngle;
				newx = q1 + a * (cosAngle + bcp * sinAngle);
				newy = q2 - b * (sinAngle - bcp * cosAngle);
				a1 = q1 + a * (cosAngle2 - bcp * sinAngle2);
				b1 = q2 - b * (sinAngle2 + bcp * cosAngle2);

				bezierArray.add(new float[] { x, y, newx, newy, a1, b1, q1 + a * cosAngle2, q2 - b * sinAngle2 });
			}
		} // end for

		return bezierArray;
	}

	/**
	 * Maps window coordinates to viewport coordinates for bitmap placement. The mapping is linear,
	 * scaling by viewport extent over window extent with integer arithmetic.
	 */
	class DeviceContext implements Cloneable {

		public Color textColor = Color.black;
		public Color backgroundColor = Color.white;

		public int textAlign = 0;
		public int bkMode = 0;
		public short windowExtX = 1;
		public short windowExtY = 1;
		public short windowOrgX = 0;
		public short windowOrgY = 0;
		public int mapMode = 0;

		private int viewportExtY;
		private int viewportExtX;

		/** Creates a new instance of DeviceContext */
		DeviceContext(int winWidth, int winHeight, int x, int y) {
			viewportExtX = winWidth;
			windowExtX = (short) (winWidth);
			viewportExtY = winHeight;
			windowExtY = (short) (winHeight);
			windowOrgX = (short) x;
			windowOrgY = (short) y;
		}

		void setViewportExtX(int windowExtX) {
			viewportExtX = windowExtX;
		}

		void setViewportExtY(int windowExtY) {
			viewportExtY = windowExtY;
		}

		/**
		 * Integer division truncates toward zero: (y - org) * viewportExt / windowExt with org 0,
		 * viewport 72 and window 1440 maps 100 to 7200/1440 = 5.
		 */
		int mapY(short y) {
			return (y - windowOrgY) * viewportExtY / windowExtY;
		}

		int mapX(short x) {
			return (x - windowOrgX) * viewportExtX / windowExtX;
		}

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}

	}

}
