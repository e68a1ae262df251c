/*
 * Builds VML group and path shapes from the property lists of legacy drawing records. buildGroup
 * steps up to the property list's parent container and takes the group's box from its client
 * anchor. buildShape walks every property entry of one shape, collecting stroke, fill, rotation,
 * path, coordinate size and adjust values. It then attaches the stroke and the fill, with the
 * document's fill defaults applied. The private helpers decode a string, a fixed-point number and
 * an integer list from property data.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.renririx.ooxml.common.DrawingImage;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientAnchorRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ColorValue;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.IndexedShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeFlagsHigh;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeFlagsLow;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.ooxml.filters.office2003.common.ShapeAttributeUtil;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.vml.GroupShape;
import com.renririx.ooxml.vml.PathShape;
import com.renririx.ooxml.vml.ShapeFill;
import com.renririx.ooxml.vml.VmlStroke;
import com.renririx.ooxml.vml.VmlValues;
import com.renririx.util.ByteUtils;

public class ShapeGroupMapper {

	/**
	 * The list's parent must be an IndexedShapeContainer, or the cast fails.
	 */
	public static GroupShape buildGroup( PropertyListContainer pl ) {

		return buildGroupFromContainer( (IndexedShapeContainer) pl.getParent() );
	}

	private static GroupShape buildGroupFromContainer( IndexedShapeContainer container) {

		GroupShape group = new GroupShape();

		// The container's first child is taken as the property list, and that list's first child
		// as the anchor.
		PropertyListContainer pl = (PropertyListContainer) container.children.get( 0 );
		ClientAnchorRecord anchor = (ClientAnchorRecord) pl.children.get( 0 );
		ArrayList offsets = pl.getProperties();

		String style = null;
		// Only this position comes from the properties; the loop below maps none.
		FramePosition position = ShapeUtils.readShapePosition( offsets );

		for (int i = 0; i < offsets.size(); i++) {

			OffsetEntry entry = (OffsetEntry) offsets.get( i );
			switch (entry.propertyId) {

			// no group properties are mapped
			}
		}

		// The anchor's width and height become the coordinate size and its top-left corner the
		// coordinate origin, so child shapes keep the anchor's own units.
		group.setCoordSizeX( (float) anchor.bounds.getWidth() );
		group.setCoordSizeY( (float) anchor.bounds.getHeight() );
		group.setCoordOriginX( anchor.bounds.getLocation().x );
		group.setCoordOriginY( anchor.bounds.getLocation().y );
		group.setFill( new ShapeFill() );
		group.setStroke( new VmlStroke() );
		group.setPositionHorizontalAlt( position.horizontalType );
		group.setPositionHorizontalRelativeAlt( position.horizontalValue );
		group.setPositionVerticalAlt( position.verticalType );
		group.setPositionVerticalRelativeAlt( position.verticalValue );

		// Position and size are the anchor bounds divided by 20, so a left of 1440 becomes 72.
		group.setLeft( anchor.bounds.getX() / 20d );
		group.setTop( anchor.bounds.getY() / 20d );

		group.setWidth( anchor.bounds.getWidth() / 20d );
		group.setHeight( anchor.bounds.getHeight() / 20d );

		return group;
	}

	static PathShape buildShape( PropertyListContainer pl,
			WordDocumentReader doc, int shapeId ) {

		VmlStroke stroke = new VmlStroke();
		ShapeFill fill = new ShapeFill();

		long coordsX = 0;
		long coordsY = 0;
		String[] adjust = new String[] { "", "", "", "", "", "", "", "" };
		int adCount = 0;
		PathShape shape = new PathShape();
		// The first ShapeRecord child supplies the flip flags and the shape id.
		ShapeRecord firstRec = (ShapeRecord) pl.findChildOfClass( ShapeRecord.class );
		// The result is "x", "y" or "x y" when both flips are set. With neither, no flip is set on
		// the shape.
		String flip = "";
		if (firstRec.flipHorizontal) {

			flip += "x";
		}
		if (firstRec.flipVertical) {

			if (flip.length() == 0) {

				flip += "y";
			} else {

				flip += " y";
			}
		}
		if (flip.length() > 0)
			shape.setFlip( flip );

		ArrayList offsets = pl.getProperties();
		shape.setId( "" + firstRec.shapeId );
		for (int i = 0; i < offsets.size(); i++) {

			OffsetEntry entry = (OffsetEntry) offsets.get( i );
			switch (entry.propertyId) {

			case 4: {

				// The signed high half plus the unsigned low half over 65536 gives degrees, which
				// are floored, and negative results get 360 added. A high half of -91 and a low
				// half of 0x8000 give -90.5, which floors to -91 and is stored as 269.
				byte[] rotation = ByteUtils.toBytes( (int) entry.value );

				// rotation is a 16.16 fixed-point value
				float rot = (float) Math.floor( ByteUtils
						.readShort( rotation, 2 )
						+ ByteUtils.readUnsignedShort( rotation, 0 ) / 65536d );

				if (rot < 0)
					rot += 360;
				shape.setRotation( rot );
				break;
			}

			case 127: {

				ShapeFlagsHigh flags = new ShapeFlagsHigh( entry.value );
				break;
			}
			case 327:

				// Properties 327 to 334 fill adjust slots 0 to 7 in order. adCount only records
				// that at least one of them was seen.
				adjust[0] = "" + ByteUtils.toAdjustValue( entry.value );
				adCount++;
				break;
			case 328:

				adjust[1] = "" + ByteUtils.toAdjustValue( entry.value );
				adCount++;
				break;
			case 329:

				adjust[2] = "" + ByteUtils.toAdjustValue( entry.value );
				adCount++;
				break;
			case 330:

				adjust[3] = "" + ByteUtils.toAdjustValue( entry.value );
				adCount++;
				break;
			case 331:

				adjust[4] = "" + ByteUtils.toAdjustValue( entry.value );
				adCount++;
				break;
			case 332:

				adjust[5] = "" + ByteUtils.toAdjustValue( entry.value );
				adCount++;
				break;
			case 333:

				adjust[6] = "" + ByteUtils.toAdjustValue( entry.value );
				adCount++;
				break;
			case 334:

				adjust[7] = "" + ByteUtils.toAdjustValue( entry.value );
				adCount++;
				break;
			case 899:

				// The path comes from entry.data as a list of integers; see formatIntList.
				shape.setPath( formatIntList( entry ) );
				break;
			case 322:

				// The coordinate size is applied after the loop, and only if both 322 and 323 gave
				// values above zero.
				coordsX = entry.value;
				break;
			case 323:
				coordsY = entry.value;
				break;

			case 459:
				// The value is divided by 12700, so 25400 gives a weight of 2.
				stroke.setWeight( entry.value / 12700f );
				break;

			case 384:
				fill.setType( ShapeAttributeUtil.getLineStyleIndex( (int) entry.value ) );
				break;
			case 385:
				// Setting a fill color also resets the fill type to 0, which overrides any type
				// that property 384 set earlier.
				fill.setColorName( "#" + new ColorValue( (int) entry.value, 0 ).toString() );
				fill.setType( 0 );
				break;
			case 387: // the second color, which may be given relative to the fill color

				// The raw value is set first and replaced only when the alpha byte is 0x10. Then
				// green 1 means darken and green 2 means lighten, by 255 minus blue, parsed
				// against the current fill color. Blue 0x40 with green 1 gives "fill darken(191)".
				fill.setColor2( new ColorValue( (int) entry.value, 0 ).toColor() );

				ColorValue colorVal = new ColorValue( (int) entry.value, 0 );

				switch (colorVal.alpha) {

				case 0x10:
					String val1 = null;
					switch (colorVal.green) {

					case 0x01:
						val1 = "fill darken("
								+ ( 255 - colorVal.blue ) + ")";
						break;
					case 0x02:
						val1 = "fill lighten("
								+ ( 255 - colorVal.blue ) + ")";
						break;
					}
					fill.setColor2( VmlValues.parseColor( val1, fill.getColor() ) );
					break;
				default:
				}
				// The fill color name is rebuilt from the effective color as six hex digits, each
				// channel padded to two places, so red 5, green 255 and blue 0 give "#05ff00".
				Color col = fill.getEffectiveColor();
				fill.setColor( fill.getColor() );
				fill.setColorName( "#"
						+ ( Integer.toHexString( col.getRed() ).length() == 1 ? "0"
								: "" )
						+ Integer.toHexString( col.getRed() )
						+ ( Integer.toHexString( col.getGreen() ).length() == 1 ? "0"
								: "" )
						+ Integer.toHexString( col.getGreen() )
						+ ( Integer.toHexString( col.getBlue() ).length() == 1 ? "0"
								: "" )
						+ Integer.toHexString( col.getBlue() ) );
				break;

			case 386:
				// Both opacity properties scale the raw value by 255/65535.5556, so 32768 gives
				// about 127.5.
				fill.setOpacity( (float) ( 255 * entry.value / 65535.5556 ) );
				break;
			case 388:
				fill.setOpacity( (float) ( 255 * entry.value / 65535.5556 ) );
				break;
			case 448:

				stroke.setStrokeColor( "#" + new ColorValue( (int) entry.value, 0 ).toString() );
				break;
			case 462:
				stroke.setDashStyle( ShapeAttributeUtil
						.getDashStyleName( entry.value ) );
				break;
			case 390:
				// Property 390 is a 1-based index into the children of the drawing's
				// GroupShapeContainer, each read as a BlipStoreEntry, so a value of 1 selects
				// children[0]. With no such container the fill gets no image.
				ShapeRecord2 container = (ShapeRecord2) doc.documentProperties.drawing
						.findChildOfClass( GroupShapeContainer.class );
				if (container != null) {

					BlipStoreEntry e = (BlipStoreEntry) ( (GroupShapeContainer) container ).children.get( (int) entry.value - 1 );
					DrawingImage image = new DrawingImage( e, doc, null, fill, 1000, 1000 );

					fill.setImage( image );

				}
				break;

			case 391:

				fill.setTitle( readUnicodeString( entry.data ) );
				break;

			case 395:

				// decodeFixed16 derives the focus from the raw value.
				fill.setFocus( (float) decodeFixed16( entry.value ) );
				break;

			case 511:

				ShapeFlagsLow flags = new ShapeFlagsLow( entry.value );
				// Properties 511 and 383 both hide the stroke when flag524288 is set and flag8 is
				// clear.
				if (flags.flag524288 && !flags.flag8) {
					stroke.setVisible( false );

				}
				break;

			case 383:

				ShapeFlagsLow text = new ShapeFlagsLow( entry.value );
				if (text.flag524288 && !text.flag8) {

					stroke.setVisible( false );
				}

				if (text.flag65536 && !text.flag1) {
				}
				break;

			case 447:

				ShapeFlagsLow lock = new ShapeFlagsLow( entry.value );
				// The fill is switched off when flag1048576 is set and flag16 is clear.
				if (lock.flag1048576 && !lock.flag16) {

					fill.setOn( false );
				}
				break;

			case 1343:

				ShapeFlagsLow group = new ShapeFlagsLow( entry.value );
				break;

			case 464:
				// Properties 464 to 469 set the end and start arrow heads, widths and lengths
				// through ShapeAttributeUtil name lookups.
				stroke.setEndArrow( ShapeAttributeUtil
						.getArrowEndName( (int) entry.value ) );
				break;

			case 465:
				stroke.setStartArrow( ShapeAttributeUtil
						.getArrowEndName( (int) entry.value ) );
				break;

			case 466:
				stroke.setEndArrowWidth( ShapeAttributeUtil
						.getArrowWidthName( (int) entry.value ) );
				break;

			case 467:
				stroke.setEndArrowLength( ShapeAttributeUtil
						.getArrowLengthName( (int) entry.value ) );
				break;

			case 468:
				stroke.setStartArrowWidth( ShapeAttributeUtil
						.getArrowWidthName( (int) entry.value ) );
				break;

			case 469:
				stroke.setStartArrowLength( ShapeAttributeUtil
						.getArrowLengthName( (int) entry.value ) );
				break;
			}
		}

		if (coordsX > 0 && coordsY > 0) {

			shape.setCoordSizeX( coordsX );
			shape.setCoordSizeY( coordsY );
		}

		// Empty slots between filled ones keep their commas, and trailing empty slots are dropped.
		// Slots "a", "", "c" give "a,,c", and "a", "b" give "a,b". Slot 0 always leads, even when
		// it is empty.
		if (adCount != 0) {

			String str = adjust[0];
			String gap = "";
			for (int i = 1; i < 8; i++) {

				gap += ",";
				if (adjust[i] != null && adjust[i].length() > 0) {
					str += gap + adjust[i];
					gap = "";
				}

			}
			shape.setAdj( str );

		}

		shape.setStroke( stroke );
		// The document's fill defaults are applied to the fill before it is attached to the shape.
		fill.setDefaults( doc.getDefaults().getFillDefaults() );
		shape.setFill( fill );
		return shape;
	}

	/**
	 * @param data
	 *            binary data containing a unicode string
	 */
	private static String readUnicodeString( byte[] data ) {

		// Reads little-endian 16-bit units two bytes at a time until a zero unit or the end of the
		// data. A lone last byte is read with a zero high byte. Bytes 41 00 42 00 00 00 give "AB".
		String ret = "";

		int index = 0;
		while (index < data.length) {

			int ch = ( data[index] & 0xFF )
					| ( index + 1 < data.length ? ( data[index + 1] & 0xFF ) << 8 : 0 );
			if (ch == 0)
				break;

			ret += (char) ch;
			index += 2;

		}

		return ret;
	}

	/**
	 * Splits the low 32 bits into a high and a low 16-bit half. A nonzero high half wins and
	 * returns high minus 65536; otherwise a nonzero low half returns 65536 minus low; otherwise
	 * the result is 0. So 0x00010000 gives -65535 and 0x00008000 gives 32768.
	 */
	private static int decodeFixed16( long offset ) {

		long lower = offset & 0xFF;
		long upper = ( offset & 0xFF00 ) >> 8;

		long offset_1 = ( offset & 0xFF0000 ) >> 16;
		long offset_2 = ( offset & 0xFF000000 ) >> 24;

		int loValue = (int) ( lower + ( upper << 8 ) );
		int hiValue = (int) ( offset_1 + ( offset_2 << 8 ) );
		if (hiValue != 0)
			return hiValue - 65536;
		else if (loValue != 0)
			return 65536 - loValue;

		return 0;
	}

	private static String formatIntList( OffsetEntry entry ) {

		ByteArrayInputStream inputStream = new ByteArrayInputStream( entry.data );
		ArrayList integers = new ArrayList();

		// The first six bytes are skipped. The rest is read as 4-byte integers through
		// ByteUtils.readInt and joined with single spaces.
		inputStream.read( new byte[6], 0, 6 );
		while (inputStream.available() > 0) {

			byte[] value = new byte[4];
			try {
				inputStream.read( value );
			} catch (IOException e) {

			}

			integers.add( new Integer( ByteUtils.readInt( value, 0 ) ) );
		}

		StringBuffer buff = new StringBuffer();

		for (int i = 0; i < integers.size(); i++) {

			buff.append( integers.get( i ).toString() );
			buff.append( " " );
		}

		return buff.toString().trim();

	}
}
