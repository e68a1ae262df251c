/*
 * Reads the title, subject and author from a summary information stream into DocumentProperties
 * and into the conversion context. After a fixed header, a code page and a count, it reads one
 * id/offset pair per property. readPropertyEntry jumps to each property's data and then returns to
 * the saved position, so the pairs can be read one after another.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.wml.DocumentProperties;
import com.renririx.structuredstorage.reader.StreamReader;
import com.renririx.util.ByteUtils;
import com.renririx.util.TextUtils;

public class SummaryInfoMapper {

	/**
	 * read document summary information
	 * 
	 * @return summary information
	 */
	public static DocumentProperties readSummaryInformation(
			StreamReader stream, ConversionContext context ) {
		
		DocumentProperties properties = new DocumentProperties();
		
		// readPropertyEntry adds 52 to each offset, which equals these 48 bytes plus the 4
		// code-page bytes.
		byte[] summaryData = new byte[48];
		stream.read(summaryData);
		
		byte[] codePage = new byte[4];
		stream.read(codePage);
		// number of properties
		byte[] numberOfProperties=new byte[4];
		stream.read(numberOfProperties);
		
		int streamCount = ByteUtils.readInt(numberOfProperties, 0);
		for (int i = 0; i < streamCount; i++) {
			
			// property id and offset
			byte[] buffer=new byte[8];
			stream.read(buffer);
			
			String value=readPropertyEntry(properties, stream, ByteUtils.readInt(buffer, 0),ByteUtils.readInt(buffer, 4),context);
			
		}
		
		
		return properties;
	}

	private static String readPropertyEntry(DocumentProperties properties, StreamReader stream,int id,
			int offset, ConversionContext context) {
		
		int streamBlockLength = 0;
		long currentPosition = stream.getPosition();
		switch (id) {

		case 12:
			stream.seek( offset + 52, 0 );
			byte[] streamDescription = new byte[8];
			stream.read( streamDescription );
			break;

		default:
			break;

		}

		String returnValue = null;
		// The first four bytes at the property's data are read here; for the string properties
		// they hold the byte count.
		stream.seek( offset + 52,
				0 );
		byte[] data = new byte[4];
		stream.read( data );

		switch (id) {

		case 1:

			int value = ByteUtils.readInt(data,0);
			break;

		case 2:
			// Ids 2, 3 and 4 are strings, stored as title, subject and creator and under the
			// context keys "title", "subject" and "author". A count of zero skips the property.
			byte[] title = readStringBytes(stream, data);
			if (title == null)
				break;
			properties.setTitle(TextUtils
					.bytesToString(title));
			context.putStringProperty("title", TextUtils.bytesToString(title));
			break;

		case 3:
			byte[] subject = readStringBytes(stream, data);
			if (subject == null)
				break;
			properties.setSubject(TextUtils
					.bytesToString(subject));
			context.putStringProperty("subject", TextUtils.bytesToString(subject));
			break;

		case 4:
			byte[] auther = readStringBytes(stream, data);
			if (auther == null)
				break;
			properties.setCreator(TextUtils
					.bytesToString(auther));
			context.putStringProperty("author", TextUtils.bytesToString(auther));			
			break;

		default:
			break;

		}

		// Restores the position saved on entry so the caller reads the next id/offset pair.
		stream.seek( currentPosition, 0 );
		return returnValue;
	}

	private static byte[] readStringBytes(StreamReader stream, byte[] data) {

		// Reads one byte less than the stored count, so a count of 6 reads 5 bytes. A count of 0
		// gives -1, which returns null.
		long length = ByteUtils.readInt(data, 0) - 1L;
		if (length < 0 || length > Integer.MAX_VALUE)
			return null;
		byte[] bytes = new byte[(int) length];
		stream.read(bytes);
		return bytes;
	}
}
