/*
 * Serves a picture shape from a binary presentation. Each call walks from the presentation's
 * document container to the first drawing and its group shape container, picks the child at the
 * 1-based shapeIndex and resolves its record through the locator by offset. openStream returns the
 * record's bytes and getLength returns only the type code, both setting resourceId. close drops
 * the records cached from the last lookup.
 */
package com.renririx.ooxml.common;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.BinaryRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.DecompressedPicture;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.DrawingContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.ooxml.filters.office2003.ppt.RecordLocator;
import com.renririx.ooxml.filters.office2003.ppt.SlideDrawingRecord;
import com.renririx.ooxml.ppt.PresentationContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PptPictureSource extends ImageSource
{
	RecordLocator pptShape;
	long shapeIndex;
	BinaryRecord blip;
	DecompressedPicture vmlBlip;
	PresentationContext slide;
	
	public PptPictureSource(RecordLocator shape, long index, PresentationContext slide)
	{
		this.pptShape = shape;
		this.shapeIndex = index;
		this.slide = slide;
	}
	
	/**
	 * @see com.renririx.ooxml.common.ImageSource#openStream()
	 */
	@Override
	public InputStream openStream()
	{
		// Only the first drawing of the slide drawing record is searched.
		SlideDrawingRecord dgCont = (SlideDrawingRecord)slide.getPresentation().documentContainer.findChildOfClass(SlideDrawingRecord.class);
		DrawingContainer drawing = (DrawingContainer)dgCont.drawings.get(0);
		GroupShapeContainer groupShapeContainer = (GroupShapeContainer)drawing.findChildOfClass(GroupShapeContainer.class);
		// shapeIndex counts from 1: with three children, index 4 returns null and index 3 reads
		// children.get(2).
		if(groupShapeContainer.children.size() < shapeIndex)
			return null;
		BlipStoreEntry blipStoreEntry = (BlipStoreEntry)groupShapeContainer.children.get((int)(shapeIndex-1));
		
		
		Long foffset = new Long(blipStoreEntry.offset);
		// The entry offset is boxed as a Long because the locator looks records up by that key.
		ShapeRecord2 obj = pptShape.findRecord(foffset);
		if(obj instanceof BinaryRecord)
		{
			blip = (BinaryRecord)obj;

			// Instances other than 5, 6, 8 and 9 leave resourceId unchanged, but the payload is
			// still returned.
			switch(blipStoreEntry.instance)
			{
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
			return new ByteArrayInputStream(blip.payload);
		}
		else if(obj instanceof DecompressedPicture)
		{
			vmlBlip = (DecompressedPicture)obj;
			InputStream ins = null;
			// Instance 2 is inflated with code 1; instance 3 is rebuilt as WMF with code 2. Any
			// other instance falls through to null.
			switch(blipStoreEntry.instance)
			{
			case 2:
				this.resourceId = 1;
				ins = new ByteArrayInputStream(vmlBlip.inflateData());
				return ins;
			case 3:
				this.resourceId = 2;
				
				// rendered at a fixed size of 300x300
				byte[] wmf = vmlBlip.buildWmfData(300,300);
				// A null WMF result yields a null stream instead of an empty one.
				return wmf == null ? null : new ByteArrayInputStream(wmf);
			default:
				// do nothing
			}
		}
		return null;
	}

	/**
	 * @see com.renririx.ooxml.common.ImageSource#close()
	 */
	@Override
	public void close()
	{
		// Lookups repeat on every call, so clearing these does not stop a later openStream.
		blip = null;
		vmlBlip = null;
	}
	
	/**
	 * @see com.renririx.ooxml.common.ImageSource#getKey()
	 */
	@Override
	public String getKey()
	{
		// The key is shapeIndex in decimal, so index 3 gives "3".
		return Long.toString(this.shapeIndex);
	}
	
	
	
	 /**
	 * @see com.renririx.ooxml.common.ImageSource#getLength()
	 */
	@Override
	public int getLength()
	   {
	   	// Same walk as openStream, without building a stream. A missing shape, another record
	   	// class or an unlisted instance of a compressed picture gives -1.
	   	SlideDrawingRecord dgCont = (SlideDrawingRecord)slide.getPresentation().documentContainer.findChildOfClass(SlideDrawingRecord.class);
			DrawingContainer drawing = (DrawingContainer)dgCont.drawings.get(0);
			GroupShapeContainer container = (GroupShapeContainer)drawing.findChildOfClass(GroupShapeContainer.class);
			if(container.children.size() < shapeIndex)
				return -1;
			BlipStoreEntry blipStoreEntry = (BlipStoreEntry)container.children.get( (int)(shapeIndex-1));
			
			
			Long foffset = new Long(blipStoreEntry.offset);
			ShapeRecord2 obj = pptShape.findRecord(foffset);
			if(obj instanceof BinaryRecord)
			{
				blip = (BinaryRecord)obj;

				switch(blipStoreEntry.instance)
				{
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
				
				// A binary record with an unlisted instance returns the code left by an earlier
				// call.
				return this.resourceId;
			}
			else if(obj instanceof DecompressedPicture)
			{
				vmlBlip = (DecompressedPicture)obj;
				switch(blipStoreEntry.instance)
				{
				case 2:
					this.resourceId = 1;
					return this.resourceId;
				case 3:
					this.resourceId = 2;
					return this.resourceId;
				default:
					// do nothing
				}
			}
			return -1;
	   }
 }
