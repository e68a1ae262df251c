/*
 * Turns one picture entry from a Word binary drawing store into an image byte stream and reports
 * its image type code through resourceId. The record is read from the document stream at the
 * entry's offset on first use and kept in blip. openStream picks a decoding path by the entry's
 * instance value: compressed pictures are inflated or rebuilt as WMF, plain records return their
 * payload, and instance 7 builds a bitmap. getLength sets and returns the same type code without
 * reading data.
 */
package com.renririx.ooxml.common;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.BinaryRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.DecompressedPicture;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.vml.ShapeFill;
import com.renririx.util.images.BitmapImage;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Represents inline images that are stored in binary format (e.g. in doc file)
 *
 */
public class DrawingImage extends ImageSource
{
	WordDocumentReader document;
	BlipStoreEntry shape;
	ShapeRecord2 blip;
	int width;
	int height;
	ShapeFill fillColors;
	String name;

	/**
	 * blip may be null, in which case openStream reads it later; the key is the entry offset in
	 * decimal, so offset 1024 gives "1024".
	 */
	public DrawingImage(BlipStoreEntry shape, WordDocumentReader document, ShapeRecord2 blip, ShapeFill fillColors, int width, int height)
	{
		this.document = document;
		this.shape = shape;
		this.blip = blip;
		this.width = width;
		this.height = height;
		this.fillColors = fillColors;
		this.name = "" + shape.offset;
	}
	
	/**
	 * @see com.renririx.ooxml.common.ImageSource#getKey()
	 */
	@Override
	public String getKey()
	{
		return name;
	}
	
	/**
	 * @see com.renririx.ooxml.common.ImageSource#openStream()
	 */
	@Override
	public InputStream openStream()
	{
		byte[] bytes = null;
		
		// map the blip instance to the image type
		switch(shape.instance)
		{
			case 2:
				this.resourceId = 1;
				break;
			case 3:
				this.resourceId = 2;
				break;
			case 5:
				this.resourceId = 8;
				break;
			case 6:
				this.resourceId = 6;
				break;
		    case 8:
		    	this.resourceId = 3;
		    	break;
		    case 9:
		    	this.resourceId = 7;
		    	break;
		}
		
		// The record read here is kept in blip, so later calls skip the seek and read.
		if(blip == null)
		{
			document.wordDocumentStream.seek(shape.offset,0);
			blip = ShapeRecord2.readRecord(document.wordDocumentStream);
		}

		switch(shape.instance)
		{
		case 2:
		case 3:
		{
			// A picture that is not drawable is rebuilt as WMF at the stored width and height with
			// code 2; otherwise its data is inflated with code 1.
			DecompressedPicture pict = (DecompressedPicture)blip;
			InputStream ins = null;
			if(!pict.isDrawable())
			{
				bytes = pict.buildWmfData(width,height);
				this.resourceId = 2;
			}
			else
			{
				bytes = pict.inflateData();
				this.resourceId = 1;
			}
			
		}break;
		case 5:
		case 6:
		case 8:
		case 9:
	    	// If the record is not a BinaryRecord, bytes stays null and the method returns null.
	    	if(blip != null && blip instanceof BinaryRecord)
	    		bytes = ((BinaryRecord)blip).payload;
	    	break;
	    case 7:
	    	BinaryRecord bitmap = (BinaryRecord)blip;
	    	InputStream ins = null;
	    	
	    	Color color1 = null;
	    	Color color2 = null;

			// Without fill colours, set bits are drawn white and clear bits black.
			if (fillColors == null) {
				color1 = Color.WHITE;
				color2 = Color.BLACK;
			} else {
				color1 = fillColors.getColor();
				color2 = fillColors.getColor2();
			}
			
			// an 80 byte payload is read as an 8x8 one-bit pattern
	    	if(80 == bitmap.payload.length)
	    	{
	    		int offset = 54;
	    		BitmapImage bit = new BitmapImage(8,8);
	    		// The loop reads every fourth byte from 76 down to 48, one per column x from 0 to
	    		// 7, and bit bt lands at row 7 - bt; a byte 0x01 at index 76 colours only (0, 7)
	    		// with color1.
	    		for (int i=76, x=0; i>=48; i-=4, x++)
	    		{
	    			int y=7;
	    			// This maps signed bytes to 0 to 255, so -1 becomes 255.
	    			int dat = bitmap.payload[i] < 0?256+bitmap.payload[i]:bitmap.payload[i];
	    			
	    			for (int bt=0; bt<8; bt++)
	    			{
	    				int data = (dat & (1 << bt)) >> bt;
	    				if (1==data)
	    					bit.setPixel(x,y,color1);
	    				else
	    					bit.setPixel(x,y,color2);
	    				y--;
	    				offset+=3;
	    			}
	    		}
	    		this.resourceId = 5;
	    		bytes = bit.toByteArray();
	    	}
	    	else
	    	{
	    		// need to make a bitmap header to surround the data
				this.resourceId = 5;
				// The payload is copied after 14 leading bytes, whose first two are 'B' and 'M';
				// two more are set below and the rest stay zero.
				byte[] header = new byte[bitmap.payload.length + 14];
				for (int i=0; i<bitmap.payload.length; i++)
				{
					header[14+i] = bitmap.payload[i];
				}
				header[0] = (byte)'B';
				header[1] = (byte)'M';
				header[2] = (byte)'B';
				header[10] = (byte)'>';
				bytes = header;
	    	}
	    	break;
		default:
	    	break;
		}
		
		if(null!=bytes)
		{
			return new ByteArrayInputStream(bytes);
		}
	    else
	    	return null;
	}
	
	/**
	 * @see com.renririx.ooxml.common.ImageSource#close()
	 */
	@Override
	public void close()
	{

	}
	
	/**
	 * @see com.renririx.ooxml.common.ImageSource#getLength()
	 */
	@Override
	public int getLength()
	{
		// This mirrors the first mapping in openStream; for instance 7 and any other instance it
		// returns whatever resourceId already holds.
		switch(shape.instance)
		{
			case 2:
				this.resourceId = 1;
				break;
			case 3:
				this.resourceId = 2;
				break;
			case 5:
				this.resourceId = 8;
				break;
			case 6:
				this.resourceId = 6;
				break;
		    case 8:
		    	this.resourceId = 3;
		    	break;
		    case 9:
		    	this.resourceId = 7;
		    	break;
		    	
		}

		return this.resourceId;
	}
}
