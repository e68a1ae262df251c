/*
 * Skips two bytes, reads one nested record through ShapeRecord2.readRecord, and keeps it in
 * whichever field matches its type.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.BinaryRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.DecompressedPicture;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class InteractiveInfoContainer extends ShapeRecord2 {
	public BinaryRecord binaryRecord;
	public DecompressedPicture picture;

	public InteractiveInfoContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		 stream.readByte(); // 0
		 stream.readByte(); // 1
		 // A record of any other type is dropped and both fields stay null; the two checks are
		 // exclusive, so at most one field is set.
		 ShapeRecord2 record = ShapeRecord2.readRecord(stream); //2
		 if(record instanceof BinaryRecord){
			 binaryRecord=(BinaryRecord) record;
		 } else if(record instanceof DecompressedPicture){
			 picture=(DecompressedPicture) record;
		 }
	}

}
