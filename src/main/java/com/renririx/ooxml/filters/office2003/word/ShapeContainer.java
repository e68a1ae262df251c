/*
 * Reads the drawing data of a Word binary file, starting at fib.drawingOffset. It reads one
 * drawing container, then entries of one type byte plus one container, until drawingOffset plus
 * drawingSize is reached. While reading, each child of type 0xF003 or 0xF004 is given its position
 * in its entry container as index. findShapeById searches these entries for the property list
 * whose shape record has a given id. getFillDefaults builds a fill from property 385 of the
 * drawing container's property table.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ChildContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.DrawingContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.IndexedShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyTable;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;

public class ShapeContainer {
 	/**
 	 * Both drawing and shapes stay null when drawingSize is zero or negative.
 	 */
 	public DrawingContainer drawing;
 	public ArrayList shapes;	

 	public ShapeContainer(FileInformationBlock fib, StreamReader reader)
 	{
		LittleEndianReader ler = new LittleEndianReader(reader);
		reader.seek(fib.drawingOffset, 0);
		
		if(fib.drawingSize > 0)
		{
			// Absolute stream position where the entries stop.
			int end = fib.drawingOffset + fib.drawingSize;
			drawing = (DrawingContainer) ShapeRecord2.readRecord(ler);
			shapes = new ArrayList();
			while(ler.getPosition() < end)
			{
				DrawingRecordEntry entry = new DrawingRecordEntry();
				// Each entry begins with one type byte, then its container.
				entry.recordType = ler.readByte();
				entry.container = (ChildContainer)ShapeRecord2.readRecord(ler);

				for(int i=0;i<((RecordContainer)entry.container).children.size();i++)
				{
					ShapeRecord2 child = (ShapeRecord2)((RecordContainer)entry.container).children.get(i);
					// The casts below require 0xF003 records to be IndexedShapeContainer and
					// 0xF004 records PropertyListContainer.
					if(child.recordType == 0xF003)
					{
						IndexedShapeContainer indexedContainer = (IndexedShapeContainer)((RecordContainer)entry.container).children.get(i);
						// index is the child's position in its entry container, counting from 0.
						indexedContainer.index = i;
						((RecordContainer)entry.container).children.set(i, indexedContainer);
					}
					else if(child.recordType == 0xF004)
					{
						PropertyListContainer propertyContainer = (PropertyListContainer)((RecordContainer)entry.container).children.get(i);
						propertyContainer.index = i;
						((RecordContainer)entry.container).children.set(i, propertyContainer);
					}
				}
				shapes.add(entry);
			}
		}
 	}
 	
 	/**
 	 * @return the default fill of the drawing group (its fill color), or null when it gives none
 	 */
 	public com.renririx.ooxml.vml.ShapeFill getFillDefaults()
 	{
 		if(drawing == null)
 			return null;
 		PropertyTable options = (PropertyTable)drawing.findChildOfClass(PropertyTable.class);
 		// A result of -1 is taken to mean property 385 is absent, so no fill is built.
 		int color = com.renririx.ooxml.filters.office2003.common.ShapeAttributeUtil.getPropertyValue(385, options);
 		if(color == -1)
 			return null;
 		com.renririx.ooxml.vml.ShapeFill fill = new com.renririx.ooxml.vml.ShapeFill();
 		fill.setColor(new com.renririx.ooxml.filters.office2003.OfficeDrawing.ColorValue(color, 0).toColor());
 		return fill;
 	}

 	/**
 	 * Returns the first property list, across entries in order, whose shape record has shapeId, or
 	 * null when none matches or nothing was read.
 	 */
 	public final PropertyListContainer findShapeById(int shapeId)
 	{
 		PropertyListContainer result = null;
 		for(int i=0;shapes != null && i<shapes.size();i++)
 		{
 			DrawingRecordEntry container = (DrawingRecordEntry)shapes.get(i);
 			// Only the first IndexedShapeContainer of each entry is searched.
 			RecordContainer c = (IndexedShapeContainer)container.container.findChildOfClass(IndexedShapeContainer.class);
 			if(c != null)
 			{
 				// Starts at 1, so the container's first child is never compared.
 				for(int j=1;j<c.children.size();j++)
 				{
 					ShapeRecord2 child = (ShapeRecord2)c.children.get(j);
 					if(child.recordType == 0xf003)
 					{
 						// In a 0xF003 group, the first child is the property list and the shape
 						// record is that list's second child.
 						PropertyListContainer propCont = (PropertyListContainer)((RecordContainer)(IndexedShapeContainer)child).children.get(0);
 						ShapeRecord propRecord = (ShapeRecord)((RecordContainer)propCont).children.get(1);
 						if(propRecord.shapeId == shapeId)
 						{
 							result = propCont;
 							// This break leaves only the inner loop; the check after that loop
 							// stops the outer one.
 							break;
 						}
 					}
 				    else if (child.recordType == 0xF004)
 				    {
 						PropertyListContainer propCont = (PropertyListContainer)child;
 						// A bare 0xF004 list holds its shape record as the first child instead.
 						ShapeRecord propRecord = (ShapeRecord)((RecordContainer)propCont).children.get(0);
 						if(propRecord.shapeId == shapeId)
 						{
 							result = propCont;
 							break;
 						}
 				    }
 				}
 				if(result != null)
 					break;
 			}
 		}
 		return result;
 	}
}
